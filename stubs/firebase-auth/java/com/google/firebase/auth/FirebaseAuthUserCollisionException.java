// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

/** Failure: the email is already in use. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
