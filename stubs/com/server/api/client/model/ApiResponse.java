/* Stand-in for the generated Endpoints model com.server.api.client.model.ApiResponse (not available). */
package com.server.api.client.model;

/** The match server's answer: status (SUCCESS, WAIT, SUSPENDED, INVALID), message and, on SUCCESS, the peer. */
public class ApiResponse {
    private String status, message, peerId, peerName, peerDetails, callToken, callData, sessionId;

    public String getStatus() { return status; }
    /**
     * Setters here return void, while generated Endpoints models return the model itself so that
     * calls can chain.
     */
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getPeerId() { return peerId; }
    public void setPeerId(String peerId) { this.peerId = peerId; }
    public String getPeerName() { return peerName; }
    public void setPeerName(String peerName) { this.peerName = peerName; }
    public String getPeerDetails() { return peerDetails; }
    public void setPeerDetails(String peerDetails) { this.peerDetails = peerDetails; }
    public String getCallToken() { return callToken; }
    public void setCallToken(String callToken) { this.callToken = callToken; }
    public String getCallData() { return callData; }
    public void setCallData(String callData) { this.callData = callData; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
}
