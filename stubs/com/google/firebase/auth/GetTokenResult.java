// Stand-in for Firebase Authentication (not served here): in-memory, no network.
package com.google.firebase.auth;

/** An ID token of the signed-in user. */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
