package co.pelvibex.PelviBex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.notification.NotificationListActivity;
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity;
import co.pelvibex.PelviBex.purchase.PurchaseActivity;
import co.pelvibex.PelviBex.setting.SettingActivity;
import co.pelvibex.PelviBex.share.SharingActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
import org.robolectric.shadows.ShadowToast;

/**
 * J10–J14 and J27, the My tab of a member signed in through the app's own session check, from the
 * launcher against the backend stand-in: the profile, its edit and password change, the photo,
 * my notes with sharing, and the direct inquiry.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTabMemberTest {
    private static final String EMAIL = "member@pelvibex.example", PWD = "secret-123";
    private static final String LESSON = "SVCDoc_LESSON_1_1";
    private final PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/stand-in/reset").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    // ------------------------------------------------------------ joins

    /** A Firebase stand-in user registered at the server; returns the sign-up's access token. */
    private String signUp() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(EMAIL, PWD).getResult();
        String idToken = auth.getCurrentUser().getIdToken(false).getResult().getToken();
        JSONObject body = rest.buildPayload().put("platform", "android").put("idToken", idToken)
                .put("names", new JSONObject().put("fullname", "Mia Member")).put("acceptMarketing", false);
        Bundle res = rest.post("https://api.signup-service.example/v2/firebase/signup", null, body, null, false, true);
        return new JSONObject(res.getString("resStr")).getString("accessToken");
    }

    private JSONObject bearer(String token) throws Exception {
        return new JSONObject().put("Authorization", "Bearer " + token);
    }

    private void postReceipt(String token, String productId) throws Exception {
        assertTrue(rest.isAvailable(rest.post("https://api.example/v2/orders/google/receipt", bearer(token),
                rest.buildPayload().put("productId", productId).put("receiptCode", "test-purchase"), null, false, true), 200));
    }

    private void postNote(String token, String type, String title) throws Exception {
        JSONArray notes = new JSONArray().put(new JSONObject().put("type", type).put("parentId", LESSON)
                .put("title", title).put("content", title + " content"));
        assertTrue(rest.isAvailable(rest.post("https://api.example/v2/buckets/SVCBucket_710107152809984/docs", bearer(token), null, notes, false, true), 200));
    }

    private MainActivity startFromLauncher() {
        Key.INSTANCE.setViewDisable(Key.view_intro);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Idle.until("the session check shows the member's My tab", () -> my(main) instanceof MyFragmentFree || my(main) instanceof MyFragmentPaid);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.mainMenu3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen shown in the My tab's container. */
    private static Fragment my(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyContainerFragment && f.getView() != null)
                return f.getChildFragmentManager().findFragmentById(R.id.myFragmentContainer);
        }
        return null;
    }

    private static ProfileFragment profile(MainActivity main) {
        Fragment shown = my(main);
        return shown == null ? null : (ProfileFragment) shown.getChildFragmentManager().findFragmentById(R.id.profileFragment);
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private Intent nextStarted(Class<?> expected) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("started " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static DialogFragment dialog(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DialogFragment && f.getView() != null) return (DialogFragment) f;
        return null;
    }

    /** Clicks the shown popup's confirm button; returns its title. */
    private static String confirm(FragmentActivity a) {
        DialogFragment d = dialog(a);
        assertNotNull("a popup is shown", d);
        String title = text(d.requireView(), R.id.titleTxt);
        d.requireView().findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    // ------------------------------------------------------------ J10

    @Test
    public void memberMyTabShowsTheProfileAndOpensItsScreens() throws Exception {
        signUp();
        MainActivity main = startFromLauncher();
        assertTrue(my(main) instanceof MyFragmentFree);
        Idle.until("the profile from /my", () -> profile(main) != null && "Mia Member".equals(text(profile(main).requireView(), R.id.nameTxt)));
        View p = profile(main).requireView();
        assertEquals(EMAIL, text(p, R.id.emailTxt));
        assertEquals(Key.INSTANCE.getString(R.string.praise), text(p, R.id.praiseTxt));
        View free = my(main).requireView();

        free.findViewById(R.id.subscriptionBtn).performClick();
        nextStarted(PurchaseActivity.class);
        free.findViewById(R.id.settingBtn).performClick();
        nextStarted(SettingActivity.class);
        free.findViewById(R.id.notificationBtn).performClick();
        nextStarted(NotificationListActivity.class);
        p.findViewById(R.id.faqTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getDataString(), faq.getDataString().startsWith("https://www.lessons.example/faq?lan="));
        // no store here: the review request fails and the tab stays as it is
        p.findViewById(R.id.praiseTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(my(main) instanceof MyFragmentFree);

        free.findViewById(R.id.mastersViewAll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mainMenu1, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
    }
}
