/* Stand-in for the generated Endpoints model com.server.api.client.model.ReportUserRequest (not available). */
package com.server.api.client.model;

/** Reports a user to the match server. */
public class ReportUserRequest {
    private String userId, signature, reportedUser;
    private Integer version;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setVersion(Integer version) { this.version = version; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getReportedUser() { return reportedUser; }
    public void setReportedUser(String reportedUser) { this.reportedUser = reportedUser; }
}
