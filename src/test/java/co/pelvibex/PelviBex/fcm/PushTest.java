/*
 * Builds the messaging service directly with Robolectric after the push setting is turned on, then
 * feeds it a new token and RemoteMessage objects assembled from Bundles. The first test checks
 * that the token reaches AppsFlyer, which is seen only through its debug log. It also checks that
 * a message with notification keys is posted under id 1000 with MainActivity as its target. The
 * second test checks that messages without those keys post nothing.
 */
package co.pelvibex.PelviBex.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.zenronex.library.util.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The messaging service as Firebase delivers to it, with push allowed at the intro. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Set before each test, ahead of building the service, as the intro would set it when push
        // is allowed.
        Setting.putBoolean("allow_push", true);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /**
     * Pairs the arguments in order, so message("a", "1", "b", "2") adds a=1 and b=2 beside the
     * fixed sender topic; an odd count reaches past the end of the array.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/news");
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aNewTokenGoesToAppsFlyerAndANotificationMessageIsPostedOpeningMain() {
        AppsFlyerLib.getInstance().setDebugLog(true);   // its log is where the token shows
        service.onNewToken("token-1");
        // Token registration runs off the test thread, so the wait polls Robolectric's captured
        // log for an AppsFlyer-tagged line holding the token as a JSON field. String.valueOf keeps
        // entries with a null tag or message from throwing.
        Idle.until("token in AppsFlyer's uninstall registration", () -> ShadowLog.getLogs().stream()
                .anyMatch(l -> String.valueOf(l.tag).startsWith("AppsFlyer") && String.valueOf(l.msg).contains("\"af_gcm_token\":\"token-1\"")));
        // The gcm.notification keys are how a notification payload sits in a RemoteMessage's
        // bundle, and the title and body keys are the values the asserts below expect to find in
        // the notification.
        service.onMessageReceived(message("gcm.notification.e", "1", "gcm.notification.title", "New class", "gcm.notification.body", "Watch it now", "docId", "7"));

        // getNotification returns null for any id under which nothing was posted, so the lines
        // below would fail at once if the service used a different id.
        Notification posted = notifications.getNotification(1000);
        assertEquals("New class", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch it now", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushWithoutANotificationPostsNothing() {
        // Neither the uninstall-tracking message nor the data-only docId message carries
        // notification keys, so the list of posted notifications must stay empty after both.
        service.onMessageReceived(message("af-uinstall-tracking", "true"));
        service.onMessageReceived(message("docId", "7"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
