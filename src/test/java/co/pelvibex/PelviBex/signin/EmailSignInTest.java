/*
 * Runs email sign-in, password reset and their failure paths starting from SignInMainActivity.
 * Accounts are seeded in StandInAccountStore and, when needed, registered at the backend through
 * the same signup request the app makes. Its static helpers are shared with the other sign-in
 * tests: started finds the next intent the app launched for a class, popupTitle reads the shown
 * ConfirmPopUp's title, and string reads text through Key. Each click is followed by building the
 * next activity from the intent the app recorded, so every screen sees the extras the app passed.
 */
package co.pelvibex.PelviBex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.popup.ConfirmPopUp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import com.zenronex.library.util.TextUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Email sign-in and password retrieval, from the sign-in screen the intro opens, against the
 * Firebase Auth stand-in and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetServer() throws Exception {
        // Each test begins from an empty backend; the Firebase side is emptied after each test in
        // signOutFirebase.
        Launch.resetServer();
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        // Clearing the store also empties sentEmails, which the tests read from index 0.
        StandInAccountStore.clear();
    }

    /** A verified Firebase account, registered at the backend when asked. */
    static void account(String email, String pwd, boolean verified, boolean registered) throws Exception {
        StandInAccountStore.addAccount(email, pwd, "Mina Park", verified);
        // An unregistered account stops here, leaving a Firebase user the backend has never seen,
        // which the sign-in flow sends on to easy sign-up.
        if (!registered) return;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // getResult is called at once, which works only when the task has already completed;
        // sign-in is needed here just to obtain an ID token.
        auth.signInWithEmailAndPassword(email, pwd).getResult();
        PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
        JSONObject signUp = rest.buildPayload().put("platform", "android")
                .put("idToken", auth.getCurrentUser().getIdToken(false).getResult().getToken())
                .put("names", new JSONObject().put("fullname", "Mina Park"));
        // The backend signup must answer 200, or the test stops before any screen runs.
        assertTrue(rest.isAvailable(rest.post("https://api.signup-service.example/v2/firebase/signup", null, signUp, null, false, true), 200));
        // Signing out again leaves Firebase with no current user, so the screens under test start
        // signed out.
        auth.signOut();
    }

    /** The backend's user for this Firebase email account: /firebase/auth answers 1010 with it. */
    static JSONObject registeredUser(String email, String pwd) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Firebase is left signed in after this helper; the @After sign-out clears it.
        auth.signInWithEmailAndPassword(email, pwd).getResult();
        PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
        JSONObject body = rest.buildPayload().put("platform", "android")
                .put("idToken", auth.getCurrentUser().getIdToken(false).getResult().getToken());
        android.os.Bundle res = rest.post("https://apiv2.service.example/v2/firebase/auth", null, body, null, false, true);
        // Asserting 1010 instead of 200 tells a registered user apart from a new one, which this
        // endpoint answers with 200.
        assertTrue(rest.isAvailable(res, 1010));
        // The user object sits inside the JSON text under resStr, not in the Bundle itself.
        return new JSONObject(res.getString("resStr")).getJSONObject("user");
    }

    /** The next activity the app starts of that class (others started meanwhile are passed over). */
    static Intent started(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda store the match, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        Idle.until("the app starts " + cls.getSimpleName(), () -> {
            // Drains the started intents until one of the class turns up; intents of other classes
            // are consumed and cannot be seen by later calls. The loop stops once a match is
            // stored, leaving any later intents queued.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                // The component is null for implicit intents such as browser views, so those are
                // skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The title of the ConfirmPopUp the activity shows, or null. */
    static String popupTitle(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A ConfirmPopUp whose view has not been created yet counts as not shown.
            if (f instanceof ConfirmPopUp && f.getView() != null) {
                return ((TextView) f.requireView().findViewById(R.id.titleTxt)).getText().toString();
            }
        }
        return null;
    }

    static String string(int id) {
        // Expected texts are read through Key, the same object LanguageTest checks against the
        // language setting.
        return Key.INSTANCE.getString(id);
    }

    private SignInEmailActivity openEmailSignIn() {
        SignInMainActivity main = Robolectric.buildActivity(SignInMainActivity.class,
                new Intent(app, SignInMainActivity.class).putExtra("index", 0)).setup().get();
        main.findViewById(R.id.emailSignInBtn).performClick();
        // The click only records the intent; started picks it out and the screen is built from it.
        return Robolectric.buildActivity(SignInEmailActivity.class, started(SignInEmailActivity.class)).setup().get();
    }

    private static void signIn(SignInEmailActivity screen, String email, String pwd) {
        ((EditText) screen.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) screen.findViewById(R.id.pwdEdit)).setText(pwd);
        // Checked before clicking, so input the screen rejects fails here instead of as a later
        // timeout.
        assertTrue(screen.findViewById(R.id.signInBtn).isEnabled());
        screen.findViewById(R.id.signInBtn).performClick();
    }

    @Test
    public void registeredMemberSignsInWithEmailAndRetrievesThePassword() throws Exception {
        account("mina@pelvibex.example", "secret12!", true, true);
        SignInEmailActivity screen = openEmailSignIn();

        signIn(screen, "mina@pelvibex.example", "secret12!");
        Intent main = started(MainActivity.class);
        // CLEAR_TASK on the intent shows that Main replaces the sign-in screens rather than
        // stacking on them.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotNull(Setting.getString("accessToken"));
        // The provider of an email sign-in is stored as password.
        assertEquals("password", Setting.getString("providerId"));
        assertEquals("mina@pelvibex.example", Key.INSTANCE.getUserInfo().getString("email"));

        // forgot password: the reset email goes to the address typed
        SignInEmailActivity again = openEmailSignIn();
        again.findViewById(R.id.forgotPwdTxt).performClick();
        PwdRetrieveActivity retrieve = Robolectric.buildActivity(PwdRetrieveActivity.class, started(PwdRetrieveActivity.class)).setup().get();
        ((EditText) retrieve.findViewById(R.id.emailEdit)).setText("mina@pelvibex.example");
        retrieve.findViewById(R.id.sendBtn).performClick();
        Idle.until("the reset popup", () -> string(R.string.check_email).equals(popupTitle(retrieve)));
        // Each sentEmails entry is a kind and an address joined by a colon; index 0 is the first
        // mail sent since the store was cleared.
        assertEquals("reset:mina@pelvibex.example", StandInAccountStore.sentEmails().get(0));
    }

    /**
     * Wrong password, unknown email and unverified email each give their popup and no session; a
     * verified user the backend does not know (code 200) goes on to the easy sign-up; the
     * retrieval of an unknown email sends nothing.
     */
    @Test
    public void failedSignInsGiveTheirMessagesAndANewUserGoesToSignUp() throws Exception {
        // Three cases: verified and registered, unverified and unregistered, and verified but
        // unknown to the backend.
        account("mina@pelvibex.example", "secret12!", true, true);
        account("late@pelvibex.example", "secret12!", false, false);
        account("new@pelvibex.example", "secret12!", true, false);

        SignInEmailActivity wrong = openEmailSignIn();
        signIn(wrong, "mina@pelvibex.example", "wrong-pwd1");
        // Wrong password and unknown email both expect the check_email_or_pwd title.
        Idle.until("wrong password", () -> string(R.string.check_email_or_pwd).equals(popupTitle(wrong)));

        SignInEmailActivity unknown = openEmailSignIn();
        signIn(unknown, "nobody@pelvibex.example", "secret12!");
        Idle.until("unknown email", () -> string(R.string.check_email_or_pwd).equals(popupTitle(unknown)));

        SignInEmailActivity unverified = openEmailSignIn();
        signIn(unverified, "late@pelvibex.example", "secret12!");
        // The expected title is built as the screen builds it: {email} is replaced in the HTML
        // template, then fromHtml yields the plain text the TextView holds.
        String sent = TextUtil.fromHtml(string(R.string.email_confirm_title).replace("{email}", "late@pelvibex.example")).toString();
        Idle.until("unverified email", () -> sent.equals(popupTitle(unverified)));
        // None of the three failures saves a session.
        assertNull(Setting.getString("accessToken"));

        SignInEmailActivity newcomer = openEmailSignIn();
        signIn(newcomer, "new@pelvibex.example", "secret12!");
        // Easy sign-up receives the provider, the email and a Firebase ID token, since the backend
        // has no user for this account yet.
        Intent easy = started(SignUpEasyActivity.class);
        assertEquals("password", easy.getStringExtra("providerId"));
        assertEquals("new@pelvibex.example", easy.getStringExtra("email"));
        assertNotNull(easy.getStringExtra("idToken"));
        assertNull(Setting.getString("accessToken"));

        // The newcomer's screen is reused only to reach password retrieval.
        newcomer.findViewById(R.id.forgotPwdTxt).performClick();
        PwdRetrieveActivity retrieve = Robolectric.buildActivity(PwdRetrieveActivity.class, started(PwdRetrieveActivity.class)).setup().get();
        ((EditText) retrieve.findViewById(R.id.emailEdit)).setText("nobody@pelvibex.example");
        retrieve.findViewById(R.id.sendBtn).performClick();
        Idle.until("not subscribed", () -> string(R.string.email_not_subscribed).equals(popupTitle(retrieve)));
        // An address with no account gets the not-subscribed popup and no reset mail.
        assertTrue(StandInAccountStore.sentEmails().isEmpty());
    }
}
