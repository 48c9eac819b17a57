/*
 * Runs Google, Facebook and Apple sign-in, and the easy sign-up that follows for users the backend
 * lacks. Accounts and provider links are seeded in StandInAccountStore and are registered at the
 * backend only when a credential is given. Provider screens are answered by handing a result
 * intent back to the activity that asked, through Robolectric's receiveResult. A registered user
 * lands in MainActivity with a saved session; a new user lands in SignUpEasyActivity, and a
 * session is saved only once that screen's sign-up succeeds.
 */
package co.pelvibex.PelviBex.signin;

import static co.pelvibex.PelviBex.signin.EmailSignInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.main.MainActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Social sign-in: the Google and Facebook SDKs' own screens can't run here, so the test hands
 * the app the result intent that screen returns (Google's GoogleSignInAccount with its ID token,
 * Facebook's login result with its access token); Apple goes through the Firebase Auth stand-in's
 * OAuthProvider sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetServer() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /** A Firebase account linked to the provider with that token, registered at the backend when asked. */
    private static void linked(String email, String name, String providerId, String token, AuthCredential registerWith) throws Exception {
        // A null password makes an account with no email password; its returned uid ties the
        // provider link to it.
        String uid = StandInAccountStore.addAccount(email, null, name, true);
        // The same token string serves below as the provider credential or as the token in the
        // provider's result.
        StandInAccountStore.linkProvider(uid, providerId, token);
        // Without a credential the account stays unknown to the backend, so the app sends it to
        // easy sign-up.
        if (registerWith == null) return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing in with the provider credential yields the ID token the backend signup needs;
        // the helper signs out again afterwards.
        auth.signInWithCredential(registerWith).getResult();
        PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
        JSONObject signUp = rest.buildPayload().put("platform", "android")
                .put("idToken", auth.getCurrentUser().getIdToken(false).getResult().getToken())
                .put("names", new JSONObject().put("fullname", name));
        assertTrue(rest.isAvailable(rest.post("https://api.signup-service.example/v2/firebase/signup", null, signUp, null, false, true), 200));
        auth.signOut();
    }

    /** Answers the Google sign-in screen the app started, as that screen does on success. */
    private static void answerGoogle(Activity host, String idToken, String email) throws Exception {
        // The request the sign-in click recorded; a result can be delivered only against it.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("the app starts Google's sign-in screen", asked);
        // Carries the ID token the seeded link was given and an expiry one hour ahead in epoch
        // seconds: a clock of 1,000,000,000 ms gives 1,000,000 + 3600 = 1,003,600.
        JSONObject json = new JSONObject().put("id", "g-" + email).put("tokenId", idToken).put("email", email)
                .put("obfuscatedIdentifier", "obf-" + email).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new org.json.JSONArray().put("email").put("profile").put("openid"));
        // The JSON text goes to zaa, and its result is put under the googleSignInAccount extra.
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
        // Passing the original request intent lets the result reach the request code the app used.
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Answers Facebook's login screen the app started, as its LoginFragment does on success. */
    private static void answerFacebook(Activity host, String accessToken) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("the app starts Facebook's login screen", asked);
        // The app's own login request is read back from the started intent, because the result is
        // built against it.
        Parcelable request = asked.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token's application id is the app's facebook_app_id resource, and its permissions
        // are public_profile and email.
        AccessToken token = new AccessToken(accessToken, host.getString(R.string.facebook_app_id), "fb-user-1",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The result factory is not public, so it is looked up by reflection and invoked as a
        // static method with a null receiver.
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method tokenResult = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /**
     * A registered Google user signs in from the sign-in screen and reaches Main with the session;
     * a new Facebook user, from the sign-up screen, goes to the easy sign-up, which registers
     * them and opens Main.
     */
    @Test
    public void googleMemberSignsInAndNewFacebookUserSignsUpEasily() throws Exception {
        // Linked and registered, so Google sign-in finds a backend user.
        linked("gina@pelvibex.example", "Gina Lee", "google.com", "google-id-token-gina",
                GoogleAuthProvider.getCredential("google-id-token-gina", null));
        SignInMainActivity signIn = Robolectric.buildActivity(SignInMainActivity.class,
                new Intent(app, SignInMainActivity.class).putExtra("index", 2)).setup().get();
        signIn.findViewById(R.id.googleSignInBtn).performClick();
        answerGoogle(signIn, "google-id-token-gina", "gina@pelvibex.example");
        // Only that Main was started matters here; the session values are then read from Setting.
        started(MainActivity.class);
        assertEquals("google.com", Setting.getString("providerId"));
        assertNotNull(Setting.getString("accessToken"));
        assertEquals("gina@pelvibex.example", Key.INSTANCE.getUserInfo().getString("email"));

        // Removing the token lets the next checks show that the Facebook path alone saves no
        // session before easy sign-up finishes.
        Setting.remove("accessToken");
        // A Facebook account that is left unregistered at the backend.
        linked("fiona@pelvibex.example", "Fiona Kim", "facebook.com", "fb-access-token-fiona", null);
        // The same sign-in screen is reused; its signUpTxt link opens SignUpMainActivity.
        signIn.findViewById(R.id.signUpTxt).performClick();
        SignUpMainActivity signUp = Robolectric.buildActivity(SignUpMainActivity.class, started(SignUpMainActivity.class)).setup().get();
        signUp.findViewById(R.id.facebookSignUpBtn).performClick();
        answerFacebook(signUp, "fb-access-token-fiona");
        Intent easyIntent = started(SignUpEasyActivity.class);
        assertNull(Setting.getString("accessToken"));

        SignUpEasyActivity easy = Robolectric.buildActivity(SignUpEasyActivity.class, easyIntent).setup().get();
        // Name and email arrive prefilled from the linked account.
        assertEquals("Fiona Kim", ((EditText) easy.findViewById(R.id.nameEdit)).getText().toString());
        assertEquals("fiona@pelvibex.example", ((EditText) easy.findViewById(R.id.emailEdit)).getText().toString());
        // Only the three required terms are ticked, so the user is saved with acceptMarketing
        // false.
        easy.findViewById(R.id.termCheck0).performClick();
        easy.findViewById(R.id.termCheck1).performClick();
        easy.findViewById(R.id.termCheck2).performClick();
        assertTrue(easy.findViewById(R.id.signUpBtn).isEnabled());
        // The label is compared through Key so that it matches the active language.
        assertEquals(Key.INSTANCE.getString(R.string.sign_up), ((TextView) easy.findViewById(R.id.signUpBtn)).getText().toString());
        easy.findViewById(R.id.signUpBtn).performClick();
        started(MainActivity.class);
        assertEquals("facebook.com", Setting.getString("providerId"));
        assertNotNull(Setting.getString("accessToken"));
        assertEquals("Fiona Kim", Key.INSTANCE.getUserInfo().getString("fullname"));
        assertFalse(Key.INSTANCE.getUserInfo().getBoolean("acceptMarketing"));
    }

    /**
     * Failed steps open nothing and leave the buttons usable: a cancelled Google screen, an Apple
     * sign-in Firebase refuses (no account linked). Then a new Apple user: the easy sign-up checks
     * the name and the required terms, and with marketing consent shows the popup before Main.
     */
    @Test
    public void failedProviderStepsAndEasySignUpRules() throws Exception {
        SignInMainActivity signIn = Robolectric.buildActivity(SignInMainActivity.class,
                new Intent(app, SignInMainActivity.class)).setup().get();
        signIn.findViewById(R.id.googleSignInBtn).performClick();
        // The Google request is taken first, then every other recorded start is cleared, so the
        // null check below sees only what happens afterwards.
        ShadowActivity.IntentForResult google = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        // A cancelled result must neither sign in nor open a screen.
        shadowOf(signIn).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent());
        signIn.findViewById(R.id.appleSignInBtn).performClick();
        // Idling the main looper runs the refused Apple attempt to its end before checking that
        // nothing started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Once an Apple account is linked, the same button succeeds and goes to easy sign-up,
        // since the backend has no user for it.
        linked("andy@pelvibex.example", "Andy Cho", "apple.com", "apple-andy", null);
        signIn.findViewById(R.id.appleSignInBtn).performClick();
        SignUpEasyActivity easy = Robolectric.buildActivity(SignUpEasyActivity.class, started(SignUpEasyActivity.class)).setup().get();
        assertEquals("apple.com", easy.getIntent().getStringExtra("providerId"));
        // allTermsCheck ticks every term, marketing included, so the name alone then decides the
        // button.
        easy.findViewById(R.id.allTermsCheck).performClick();
        ((EditText) easy.findViewById(R.id.nameEdit)).setText("A");
        assertFalse(easy.findViewById(R.id.signUpBtn).isEnabled());
        ((EditText) easy.findViewById(R.id.nameEdit)).setText("Andy Cho");
        assertTrue(easy.findViewById(R.id.signUpBtn).isEnabled());
        // Unticking a required term turns the button off, and ticking it again restores it.
        easy.findViewById(R.id.termCheck1).performClick();
        assertFalse(easy.findViewById(R.id.signUpBtn).isEnabled());
        easy.findViewById(R.id.termCheck1).performClick();
        easy.findViewById(R.id.signUpBtn).performClick();

        // With marketing consent the popup comes before Main, and the session is already saved
        // while it shows.
        Idle.until("the marketing popup", () -> EmailSignInTest.popupTitle(easy) != null);
        assertNotNull(Setting.getString("accessToken"));
        for (androidx.fragment.app.Fragment f : easy.getSupportFragmentManager().getFragments()) {
            if (f instanceof co.pelvibex.PelviBex.popup.ConfirmPopUp) f.requireView().findViewById(R.id.confirmBtn).performClick();
        }
        started(MainActivity.class);
        assertTrue(Key.INSTANCE.getUserInfo().getBoolean("acceptMarketing"));
        assertTrue(Setting.getBoolean("agreement_receive_marketing", false));
    }
}
