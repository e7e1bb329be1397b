/* Stand-in for the generated Endpoints model com.server.api.client.model.CallRequest (not available). */
package com.server.api.client.model;

/** A match request. */
public class CallRequest {
    private String token, accountName, userId, deviceId, clientType, signature;
    private Integer version;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    /**
     * Here accountName and version have only setters, while generated Endpoints models give each
     * field a getter as well.
     */
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public void setVersion(Integer version) { this.version = version; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
