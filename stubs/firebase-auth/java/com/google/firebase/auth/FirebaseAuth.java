// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * In-process sign-in against {@link StandInAccountStore}: every call answers with an already
 * completed Task (listeners run on the main thread); failures are the FirebaseAuth*Exception
 * types the callers catch. The signed-in user lasts for the process.
 */
public class FirebaseAuth {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signedIn(match(credential), credential.provider);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(weakPassword());
        }
        synchronized (StandInAccountStore.class) {
            if (StandInAccountStore.byEmail(email) != null) {
                return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            return signedIn(StandInAccountStore.create(email, password), EmailAuthProvider.PROVIDER_ID);
        }
    }

    /**
     * Signs in with a web provider (no browser is opened): the account linked to
     * provider.getProviderId() whose token or email is the login_hint custom parameter, else the
     * only account linked to that provider.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        StandInAccountStore.Account account = StandInAccountStore.byProvider(provider.providerId,
                provider.customParameters.get("login_hint"));
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "No account is linked to " + provider.providerId + "."));
        }
        return signedIn(account, provider.providerId);
    }

    /** No provider sign-in is ever left pending here. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        List<String> methods = new ArrayList<>();
        StandInAccountStore.Account account = StandInAccountStore.byEmail(email);
        if (account != null) {
            if (account.password != null) methods.add(EmailAuthProvider.PROVIDER_ID);
            methods.addAll(account.providers.keySet());
        }
        return Tasks.forResult(new SignInMethodQueryResult(methods));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (StandInAccountStore.byEmail(email) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        StandInAccountStore.recordEmail("reset", email);
        return Tasks.forResult(null);
    }

    /** The account a credential names, or the exception a failed sign-in gives. */
    static StandInAccountStore.Account match(AuthCredential credential) throws FirebaseAuthException {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            StandInAccountStore.Account account = StandInAccountStore.byEmail(credential.email);
            if (account == null) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier.");
            }
            if (account.password == null || !account.password.equals(credential.secret)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.");
            }
            return account;
        }
        StandInAccountStore.Account account = credential.secret == null ? null
                : StandInAccountStore.byProvider(credential.provider, credential.secret);
        if (account == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential matches no account.");
        }
        return account;
    }

    static FirebaseAuthInvalidCredentialsException weakPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private Task<AuthResult> signedIn(StandInAccountStore.Account account, String provider) {
        final FirebaseUser user = new FirebaseUser(account, provider);
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public String toString() {
                return "AuthResult{" + user + "}";
            }
        });
    }
}
