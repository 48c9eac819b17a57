// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

/** Email and password credentials. */
public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(PROVIDER_ID, email, password);
    }
}
