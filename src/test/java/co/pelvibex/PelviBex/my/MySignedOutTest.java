/*
 * Drives the signed-out My tab from the launcher. A member is first registered at the server
 * through a Firebase Google sign-in and then signed out, so the app starts with no user;
 * SplashActivity is built from a launcher intent and MainActivity from the intent it starts. The
 * test then checks the intro pager against its radio indicator, the email sign-in button, and a
 * Google sign-in result that signs the member in and restarts MainActivity. Each test begins with
 * a server reset and ends by signing Firebase out and clearing StandInAccountStore, so no account
 * or session carries into the next test.
 */
package co.pelvibex.PelviBex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.signin.SignInEmailActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The My tab signed out: the intro pager with its indicator, and its sign-in buttons. */
@RunWith(RobolectricTestRunner.class)
public class MySignedOutTest {
    /**
     * Robolectric's application; its shadow holds the queue of started activities that started
     * drains.
     */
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

    /**
     * Only MainActivity is checked for, through started, so any other intent the splash starts
     * first is skipped instead of failing the test.
     */
    private MainActivity startFromLauncher() {
        // Marks the intro as seen, as after an earlier start, so the splash moves on toward
        // MainActivity.
        Key.INSTANCE.setViewDisable(Key.view_intro);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances the main looper's clock by three seconds, so work the splash posts with a delay
        // of up to that long runs before the started intent is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
    }

    /**
     * Drains the started-activity queue until an intent for cls turns up; intents for other
     * classes, and those with no component, are taken off the queue and dropped. The one-element
     * array carries the match out of the lambda, which can only capture effectively final
     * variables, and each poll by Idle.until resumes draining where the last one stopped.
     */
    private Intent started(Class<?> cls) {
        Intent[] found = new Intent[1];
        Idle.until("the app starts " + cls.getSimpleName(), () -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns null until the My screen is both attached under a MyContainerFragment that has its
     * view and resumed, so Idle.until can poll it while MainActivity is still building its
     * content.
     */
    private static MyFragment myFragment(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyContainerFragment && f.getView() != null) {
                Fragment shown = f.getChildFragmentManager().findFragmentById(R.id.myFragmentContainer);
                if (shown instanceof MyFragment && shown.isResumed()) return (MyFragment) shown;
            }
        }
        return null;
    }

    @Test
    public void myTabSignedOutShowsTheIntroPagesAndSignsInWithGoogle() throws Exception {
        // The account is linked to Google under the same id token that the Google result at the
        // end carries, so both sign-ins refer to one user.
        String uid = StandInAccountStore.addAccount("gina@pelvibex.example", null, "Gina Lee", true);
        StandInAccountStore.linkProvider(uid, "google.com", "google-id-token-gina");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token-gina", null)).getResult();
        PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
        // Registers the member at the server with the Firebase id token; anything but 200 fails
        // the test before the app starts. Signing out afterwards leaves the app with no user at
        // launch.
        assertTrue(rest.isAvailable(rest.post("https://api.signup-service.example/v2/firebase/signup", null,
                rest.buildPayload().put("platform", "android").put("names", new JSONObject().put("fullname", "Gina Lee"))
                        .put("idToken", auth.getCurrentUser().getIdToken(false).getResult().getToken()), null, false, true), 200));
        auth.signOut();

        MainActivity main = startFromLauncher();
        // the show-tab broadcast is heard once the session check (no user) has built the content
        Idle.until("the signed-out My screen", () -> {
            // Sent again on every poll: LocalBroadcastManager delivers only to receivers
            // registered at send time, so an early broadcast would otherwise be lost.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Key.INSTANCE.getACTION_SHOW_TAB()).putExtra("id", R.id.mainMenu3));
            return myFragment(main) != null;
        });
        assertEquals(R.id.mainMenu3, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        MyFragment my = myFragment(main);

        // the intro pages and one indicator button per page; the indicator moves the pager
        ViewPager2 pager = my.requireView().findViewById(R.id.introPager);
        RadioGroup indicator = my.requireView().findViewById(R.id.pagerIndicator);
        String[] titles = Key.INSTANCE.getStringArray(R.array.intro_title);
        // Three intro pages and three indicator buttons, with the first button checked on open.
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(3, indicator.getChildCount());
        assertTrue(((RadioButton) indicator.getChildAt(0)).isChecked());
        // Clicking the third button and idling must move the pager to index 2 and check that
        // button.
        indicator.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(((RadioButton) indicator.getChildAt(2)).isChecked());
        // ViewPager2 keeps its pages in an inner RecyclerView as its first child; the holder for
        // position 2 exists because that page is now current.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(2);
        assertEquals(titles[2], ((TextView) page.itemView.findViewById(R.id.titleTxt)).getText().toString());

        // email sign-in opens its screen
        TextView email = my.requireView().findViewById(R.id.emailSignInBtn);
        assertEquals(Key.INSTANCE.getString(R.string.sign_in), email.getText().toString());
        email.performClick();
        assertNotNull(started(SignInEmailActivity.class));

        // Google: the app starts Google's screen; its result signs the member in and reopens Main
        assertEquals(Key.INSTANCE.getString(R.string.sign_in_google), ((TextView) my.requireView().findViewById(R.id.googleSignInBtn)).getText().toString());
        my.requireView().findViewById(R.id.googleSignInBtn).performClick();
        // The Google button starts an activity for a result; the test answers it with RESULT_OK
        // and an account whose expiry is one hour ahead of now in seconds (now / 1000 + 3600).
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        JSONObject account = new JSONObject().put("id", "g-gina").put("tokenId", "google-id-token-gina")
                .put("email", "gina@pelvibex.example").put("obfuscatedIdentifier", "obf-gina")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email").put("openid"));
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString())));
        // The answered result must restart MainActivity and store google.com as the provider
        // together with the member's email.
        assertNotNull(started(MainActivity.class));
        assertEquals("google.com", Setting.getString("providerId"));
        assertEquals("gina@pelvibex.example", Key.INSTANCE.getUserInfo().getString("email"));
    }
}
