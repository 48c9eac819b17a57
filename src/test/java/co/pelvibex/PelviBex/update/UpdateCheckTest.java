package co.pelvibex.PelviBex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/**
 * The update check MainActivity starts once Remote Config's fetch calls back (no Firebase backend
 * here, so the defaults count): UpdateManager asks the served Play Core for the update only when
 * the app's version (2.1.7) is under min_version; with no store, Play Core fails (-9) and no flow starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /** MainActivity with this min_version (null: the shipped defaults): was Play Core asked after the fetch? */
    private static boolean updateAsked(String minVersion) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        MyRemoteConfig.INSTANCE.getMinVersion();   // its own defaults land first, then the test's
        Idle.until("shipped defaults", () -> !config.getString("android_min_version").isEmpty());
        Task<Void> defaults = minVersion == null ? config.setDefaultsAsync(R.xml.remote_config_defaults)
                : config.setDefaultsAsync(Collections.singletonMap("android_min_version", "{\"must_update\":true,"
                        + "\"min_version\":\"" + minVersion + "\",\"web_host\":\"https://www.lessons.example\"}"));
        Idle.until("defaults set", defaults::isComplete);
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        Idle.until("fetch answered", () -> !ShadowLog.getLogsForTag("MyRemoteConfig").isEmpty());
        List<LogItem> logs = ShadowLog.getLogs();
        int fetched = logs.indexOf(ShadowLog.getLogsForTag("MyRemoteConfig").get(0));
        boolean asked = false;
        for (LogItem log : logs.subList(fetched, logs.size())) {
            asked |= "PlayCore".equals(log.tag) && log.msg.endsWith("onError(-9)");
        }
        assertNull("no update flow without a store", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return asked;
    }

    @Test
    public void theShippedDefaultsAskForNoUpdate() {
        assertEquals(false, updateAsked(null));
    }

    @Test
    public void updateIsOfferedOnlyWhenTheAppIsUnderMinVersion() {
        assertEquals("at", false, updateAsked("2.1.7"));
        assertEquals("under", true, updateAsked("2.1.10"));
        assertEquals("over", false, updateAsked("2.1.6"));
    }
}
