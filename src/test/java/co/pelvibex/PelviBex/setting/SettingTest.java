/*
 * Drives SettingActivity as it is reached from a signed-up member's My tab. It checks the version
 * text, the browser intent each link button fires, the marketing switch reaching the server, the
 * playback switch's stored flag, and logout through its confirm popup. Server reset and Firebase
 * sign-out are handed to a PurchaseTest instance, so each test starts from the same backend and
 * auth state. Effects on the server side are checked by reading /my directly with the saved access
 * token.
 */
package co.pelvibex.PelviBex.setting;

import static co.pelvibex.PelviBex.home.Launch.shownIn;
import static co.pelvibex.PelviBex.home.Launch.signUp;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.startFromLauncher;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.my.MyFragmentFree;
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp;
import co.pelvibex.PelviBex.purchase.PurchaseTest;
import com.google.firebase.auth.FirebaseAuth;
import com.zenronex.library.util.Setting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings as the member's My tab opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * The app's own requestor, used here to query the server directly, outside any screen.
     */
    private static final PelviBexRestRequestor REST = PelviBexRestRequestor.INSTANCE;
    /**
     * Used only for its setup and teardown helpers; holding an instance does not run its tests.
     */
    private final PurchaseTest base = new PurchaseTest();

    @Before
    public void resetServer() throws Exception {
        base.resetServer();
    }

    @After
    public void signOutFirebase() {
        base.signOutFirebase();
    }

    /**
     * Sends a GET with a bearer header built from the token; the reply Bundle is read through its
     * resStr entry and passed to isAvailable for the status check.
     */
    private static Bundle my(String accessToken) throws Exception {
        return REST.get("https://api.example/v2/my", new JSONObject().put("Authorization", "Bearer " + accessToken), null, false, true);
    }

    /**
     * Each call takes the next activity that the application started, so the buttons must be
     * checked one click at a time. Every link has to fire an ACTION_VIEW intent, and its data
     * string is the URL returned.
     */
    private static String opened(int button, SettingActivity setting) {
        setting.findViewById(button).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /**
     * The version shown; the pages and social links open the browser with the URLs the code
     * builds (Remote Config's web host); the marketing switch reaches the server, the
     * continuous-playback switch is stored; logout signs out at the server and in Firebase,
     * clears the stored session and goes back to the main screen, signed out.
     */
    @Test
    public void memberSettingsOpenPagesStoreSwitchesAndLogOut() throws Exception {
        signUp("settings@pelvibex.example");
        MainActivity main = startFromLauncher();
        main.findViewById(R.id.mainMenu3).performClick();
        Idle.until("the my tab", () -> shownIn(main, R.id.myFragmentContainer) instanceof MyFragmentFree);
        shownIn(main, R.id.myFragmentContainer).requireView().findViewById(R.id.settingBtn).performClick();
        // The settingBtn click only records an intent; building the activity from that intent
        // gives it the same extras the app sent.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();

        assertTrue(((TextView) setting.findViewById(R.id.versionTxt)).getText().toString().contains("2.1.7"));
        // The three pages share one web host and differ only by path; each carries the current
        // language in its lan parameter.
        assertEquals("https://www.lessons.example/termsofservice?lan=en", opened(R.id.usageBtn, setting));
        assertEquals("https://www.lessons.example/privacy?lan=en", opened(R.id.privacyBtn, setting));
        assertEquals("https://www.lessons.example/opensource?lan=en", opened(R.id.openSourceBtn, setting));
        assertEquals("https://www.facebook.com/sample.page", opened(R.id.facebookBtn, setting));
        assertEquals("https://www.youtube.com/samplechannel", opened(R.id.youtubeBtn, setting));

        // Read before logout clears it, so the same token can be sent afterwards to prove that the
        // server ended the session.
        String token = Setting.getString("accessToken");
        setting.findViewById(R.id.eventNotificationSwitch).performClick();
        // The switch's request completes asynchronously, so the server's answer is polled; a
        // failing request is rethrown as an AssertionError, which the lambda can throw without a
        // throws clause.
        Idle.until("marketing consent at the server", () -> {
            try {
                return new JSONObject(my(token).getString("resStr")).getJSONObject("my").getBoolean("acceptMarketing");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        setting.findViewById(R.id.continuousPlaybackSwitch).performClick();
        // Unlike the marketing switch, playback is only stored on the device, so it is read back
        // at once without waiting.
        assertTrue(Setting.getBoolean("continuous_playback_setting"));

        setting.findViewById(R.id.logoutBtn).performClick();
        // Logout first shows a ConfirmCancelPopUp; nothing is cleared until confirmBtn is clicked.
        Idle.until("asked first", () -> popUp(setting) != null);
        assertEquals("Cancel", ((TextView) popUp(setting).requireView().findViewById(R.id.cancelBtn)).getText().toString());
        popUp(setting).requireView().findViewById(R.id.confirmBtn).performClick();
        Idle.until("signed out", () -> Setting.getString("accessToken") == null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The -1 default tells a missing key apart from the stored none type.
        assertEquals(Key.SIGN_IN_TYPE_NONE, Setting.getInt("signInType", -1));
        assertNull(Key.INSTANCE.getUserInfo());
        // The old token is sent again; a non-200 reply shows that the server also dropped the
        // session.
        assertFalse(REST.isAvailable(my(token), 200)); // the server ended the session
        Intent back = started(MainActivity.class);
        // The flag is checked by masking, because other flags may be set alongside it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(setting.isFinishing());
    }

    /**
     * Same lookup as in LanguageTest: the first ConfirmCancelPopUp with a created view, or null.
     */
    private static ConfirmCancelPopUp popUp(SettingActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ConfirmCancelPopUp && f.getView() != null) return (ConfirmCancelPopUp) f;
        return null;
    }
}
