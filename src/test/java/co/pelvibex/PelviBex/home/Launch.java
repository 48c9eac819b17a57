/*
 * Holds helpers shared by the tab tests, which talk to the test server over HTTP through the app's
 * own REST requestor and launch activities with Robolectric. A test usually calls resetServer
 * first, then optionally signUp followed by postReceipt or setPreference with the returned token,
 * then startFromLauncher. shownIn, tab and started then inspect what the app shows or launches.
 * Each server helper asserts a 200 response, so a failed call stops the test at that step.
 */
package co.pelvibex.PelviBex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start for the tab tests: server reset, a member registered at the server, MainActivity from the launcher. */
public final class Launch {
    /**
     * All server calls go through the app's shared requestor instance, so they use the same
     * request handling the app uses.
     */
    static final PelviBexRestRequestor REST = PelviBexRestRequestor.INSTANCE;

    public static void resetServer() throws Exception {
        // A bare POST with no body; any status other than 200 fails the test before the connection
        // is released.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/stand-in/reset").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Signs up a Firebase stand-in user and registers it at the server; returns the server's access token. */
    public static String signUp(String email) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The result is read at once, so the account is expected to exist by the time the call
        // returns; the current user and its id token are read right after.
        auth.createUserWithEmailAndPassword(email, "secret-123").getResult();
        String idToken = auth.getCurrentUser().getIdToken(false).getResult().getToken();
        JSONObject body = REST.buildPayload().put("platform", "android").put("idToken", idToken)
                .put("names", new JSONObject().put("fullname", "Tab Tester")).put("acceptMarketing", false);
        // The response comes back as a Bundle, whose body sits under resStr; isAvailable with 200
        // is the status check.
        Bundle res = REST.post("https://api.signup-service.example/v2/firebase/signup", null, body, null, false, true);
        assertTrue(REST.isAvailable(res, 200));
        // The accessToken field of the JSON reply is the token that the other helpers put into a
        // Bearer header.
        return new JSONObject(res.getString("resStr")).getString("accessToken");
    }

    /**
     * Builds the header object for the calls below, e.g. token abc gives Authorization: Bearer
     * abc.
     */
    static JSONObject bearer(String token) throws Exception {
        return new JSONObject().put("Authorization", "Bearer " + token);
    }

    /** The test's own receipt: the member becomes paid. */
    public static void postReceipt(String token) throws Exception {
        assertTrue(REST.isAvailable(REST.post("https://api.example/v2/orders/google/receipt", bearer(token),
                REST.buildPayload().put("productId", "SVCDoc_PRODUCT_ALL").put("receiptCode", "test-purchase"), null, false, true), 200));
    }

    /** Sets one preference of a doc as the app posts it. */
    public static void setPreference(String token, String docId, String type, JSONObject userData) throws Exception {
        JSONArray body = new JSONArray().put(new JSONObject().put("type", type).put("userData", userData));
        // The body is a JSON array holding one entry with type and userData, so each call sets
        // exactly one preference of the doc.
        assertTrue(REST.isAvailable(REST.post("https://api.service.example/v2/docs/" + docId + "/preferences", bearer(token), null, body, false, true), 200));
    }

    /** Ends the session of a token at the server. */
    public static void signOutAtServer(String token) throws Exception {
        assertTrue(REST.isAvailable(REST.post("https://api.example/v2/firebase/signout", bearer(token), null, null, false, true), 200));
    }

    /** The caller's preferences of a doc on the server. */
    public static JSONArray preferences(String token, String docId) throws Exception {
        Bundle res = REST.get("https://api.service.example/v2/docs/" + docId + "/preferences", bearer(token), null, false, true);
        // The reply's preferences array; after an unset, HomeTabTest expects it to be empty.
        return new JSONObject(res.getString("resStr")).getJSONArray("preferences");
    }

    public static MainActivity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The intro view is disabled before launch, so the splash is expected to go straight to
        // MainActivity, as the asserts below require.
        Key.INSTANCE.setViewDisable(Key.view_intro);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Advances the main looper by three seconds of looper time, so that the splash's posted
        // and delayed work can run and record its next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the splash's own recorded intent, so it receives whatever
        // extras and flags the splash set.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The fragment a tab shows in one of its containers. */
    public static Fragment shownIn(MainActivity main, int containerId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Tab fragments whose view is not created yet are skipped. The first container match
            // wins, and null is returned when none match, which keeps an instanceof wait polling.
            if (f.getView() == null) continue;
            Fragment shown = f.getChildFragmentManager().findFragmentById(containerId);
            if (shown != null) return shown;
        }
        return null;
    }

    /** The tab fragment of a class MainActivity hosts. */
    public static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        // Only MainActivity's top-level fragments are searched; the first instance of the class is
        // returned, or null if there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The next activity the app started, of the given class. */
    public static Intent started(Class<?> type) {
        // Consumes the next recorded start; none, or a start of another class, fails with a
        // message naming the class that was expected.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("started " + type.getSimpleName(), i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }
}
