/*
 * Stand-in for the generated Cloud Endpoints client com.server.api.client.ApiClient and the match
 * server behind it (not available). The server is static and in-process: it pairs waiting users
 * (the first gets WAIT, the next gets SUCCESS with the first as peer, and the waiting user's app
 * gets the calling SDK's REMOTE_FOUND event), takes users out of the pool on disconnect, suspends a
 * user's next request after a report, answers a request without a token with no content (null) and
 * refuses a request whose signature is not HMAC-SHA256 of its user id under KEY (URL-safe Base64
 * without padding, as the app signs) with status "INVALID". No network.
 */
package com.server.api.client;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.server.api.client.model.ApiResponse;
import com.server.api.client.model.CallRequest;
import com.server.api.client.model.DisconnectRequest;
import com.server.api.client.model.ReportUserRequest;
import com.threebytes.callapi.CallService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Client of the match server. */
public class ApiClient {

    /** Builds a client; transport, JSON factory and initializer are not used in-process. */
    public static class Builder {
        private String applicationName;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public ApiClient build() {
            return new ApiClient(applicationName);
        }
    }

    /** A prepared server request; execute() sends it. */
    public interface Request {
        ApiResponse execute() throws IOException;
    }

    private final String applicationName;

    ApiClient(String applicationName) {
        this.applicationName = applicationName;
    }

    public Request requestMatch(final CallRequest request) {
        return new Request() {
            public ApiResponse execute() {
                return match(request);
            }
        };
    }

    public Request disconnect(final DisconnectRequest request) {
        return new Request() {
            public ApiResponse execute() {
                return leave(request);
            }
        };
    }

    public Request reportUser(final ReportUserRequest request) {
        return new Request() {
            public ApiResponse execute() {
                return report(request);
            }
        };
    }

    // ---- the match server ----

    /** The server's signing key; the database stand-in's "flurry_app_id" holds it for the app. */
    public static final String KEY = "stand-in-match-key";

    /** Waiting users by id, oldest first. */
    private static final Map<String, CallRequest> waiting = new LinkedHashMap<>();

    private static synchronized ApiResponse match(CallRequest request) {
        if (request.getToken() == null) {
            return null;
        }
        if (!signed(request.getUserId(), request.getSignature())) {
            return response("INVALID", "Invalid signature.");
        }
        String id = request.getUserId();
        CallService.User me = CallService.findUser(id);
        if (me != null && CallService.takeReport(me)) {
            waiting.remove(id);
            return response("SUSPENDED", "Your account has been suspended after a report. Please try after some time.");
        }
        CallRequest peerRequest = null;
        for (Iterator<CallRequest> it = waiting.values().iterator(); it.hasNext(); ) {
            CallRequest r = it.next();
            if (r.getUserId() != null && !r.getUserId().equals(id)) {
                peerRequest = r;
                it.remove();
                break;
            }
        }
        if (peerRequest == null) {
            waiting.put(id, request);
            return response("WAIT", "Waiting for a partner.");
        }
        waiting.remove(id);
        String peerId = peerRequest.getUserId();
        CallService.User peer = CallService.findUser(peerId);
        ApiResponse res = response("SUCCESS", "Matched.");
        res.setPeerId(peerId);
        res.setPeerName(peer != null ? peer.name : null);
        res.setPeerDetails(peer != null ? peer.deviceDetails : null);
        res.setCallToken(UUID.randomUUID().toString());
        res.setCallData(peerRequest.getClientType());
        res.setSessionId(UUID.randomUUID().toString());
        CallService.sendEvent(peer != null ? peer.id : peerId, "REMOTE_FOUND", null);
        return res;
    }

    private static synchronized ApiResponse leave(DisconnectRequest request) {
        if (!signed(request.getUserId(), request.getSignature())) {
            return response("INVALID", "Invalid signature.");
        }
        waiting.remove(request.getUserId());
        return response("SUCCESS", null);
    }

    private static ApiResponse report(ReportUserRequest request) {
        if (!signed(request.getUserId(), request.getSignature())) {
            return response("INVALID", "Invalid signature.");
        }
        CallService.getDefaultInstance().reportUser(request.getReportedUser(), null);
        return response("SUCCESS", null);
    }

    /** Whether signature is HMAC-SHA256 of userId under KEY. */
    private static boolean signed(String userId, String signature) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ApiResponse response(String status, String message) {
        ApiResponse res = new ApiResponse();
        res.setStatus(status);
        res.setMessage(message);
        return res;
    }
}
