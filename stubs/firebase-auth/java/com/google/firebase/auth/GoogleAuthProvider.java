// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

/** Google credentials: the Google ID token names the account (see {@link StandInAccountStore}). */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, null, idToken != null ? idToken : accessToken);
    }
}
