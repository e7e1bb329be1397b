/* Stand-in for the generated Endpoints model com.server.api.client.model.DisconnectRequest (not available). */
package com.server.api.client.model;

/** Leaves the match pool. */
public class DisconnectRequest {
    private String userId, signature;
    private Integer version;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setVersion(Integer version) { this.version = version; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
