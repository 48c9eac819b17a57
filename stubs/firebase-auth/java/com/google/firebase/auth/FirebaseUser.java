// A stand-in for the Firebase Auth SDK (not the real SDK): written from this project's callers.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user, read live from its account in {@link StandInAccountStore}. Changing the
 * password needs a sign-in or reauthenticate within the last {@value #RECENT_LOGIN_MS} ms
 * (SystemClock.elapsedRealtime).
 */
public class FirebaseUser implements UserInfo {
    static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    final StandInAccountStore.Account account;
    private final String signInProvider;
    private long lastSignIn;
    private String token;

    FirebaseUser(StandInAccountStore.Account account, String signInProvider) {
        this.account = account;
        this.signInProvider = signInProvider;
        this.lastSignIn = SystemClock.elapsedRealtime();
    }

    @Override
    public String getUid() {
        return account.uid;
    }

    /** Always "firebase"; the providers are in {@link #getProviderData()}. */
    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return account.displayName;
    }

    @Override
    public String getEmail() {
        return account.email;
    }

    @Override
    public Uri getPhotoUrl() {
        return account.photoUrl == null ? null : Uri.parse(account.photoUrl);
    }

    public boolean isEmailVerified() {
        return account.emailVerified;
    }

    /** "firebase" first, then the provider signed in with, then the account's other providers. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(new Profile("firebase", account.uid));
        data.add(new Profile(signInProvider, providerUid(signInProvider)));
        if (account.password != null && !EmailAuthProvider.PROVIDER_ID.equals(signInProvider)) {
            data.add(new Profile(EmailAuthProvider.PROVIDER_ID, account.email));
        }
        for (String provider : account.providers.keySet()) {
            if (!provider.equals(signInProvider)) data.add(new Profile(provider, providerUid(provider)));
        }
        return data;
    }

    /** A fresh token when forceRefresh or none was made yet, else the last one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || token == null) {
            token = StandInAccountStore.idToken(account, signInProvider);
        }
        return Tasks.forResult(new GetTokenResult(token));
    }

    public Task<Void> sendEmailVerification() {
        StandInAccountStore.recordEmail("verify", account.email);
        return Tasks.forResult(null);
    }

    /** Passes only with this account's email and password (or its own provider token). */
    public Task<Void> reauthenticate(AuthCredential credential) {
        StandInAccountStore.Account match;
        try {
            match = FirebaseAuth.match(credential);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        if (match != account) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                    "The credential does not belong to the signed-in user."));
        }
        lastSignIn = SystemClock.elapsedRealtime();
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        if (SystemClock.elapsedRealtime() - lastSignIn > RECENT_LOGIN_MS) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation requires a recent sign-in."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(FirebaseAuth.weakPassword());
        }
        account.password = password;
        return Tasks.forResult(null);
    }

    private String providerUid(String provider) {
        if (EmailAuthProvider.PROVIDER_ID.equals(provider)) return account.email;
        String token = account.providers.get(provider);
        return token != null ? token : account.uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + account.uid + ", " + account.email + "}";
    }

    private final class Profile implements UserInfo {
        private final String providerId;
        private final String uid;

        Profile(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getDisplayName() {
            return account.displayName;
        }

        @Override
        public String getEmail() {
            return account.email;
        }

        @Override
        public Uri getPhotoUrl() {
            return FirebaseUser.this.getPhotoUrl();
        }
    }
}
