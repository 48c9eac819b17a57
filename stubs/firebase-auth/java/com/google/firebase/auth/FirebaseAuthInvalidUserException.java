// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

/** Failure: no such user, or the user does not match. */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
