// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

/** The result of a sign-in: the signed-in user. */
public interface AuthResult {
    FirebaseUser getUser();
}
