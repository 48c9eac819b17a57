/*
 * Starts the app as the launcher does and checks how the launch screen routes: after a fixed delay
 * it finishes and starts either the intro on a first run or MainActivity once the intro was seen,
 * storing the app and caption language settings chosen from the default locale. The static helpers
 * idle, launch and classOf are shared with IntroActivityTest, which uses launch to get the intent
 * that opens the intro. Time is moved by idling the main looper rather than by waiting. Each test
 * restores the default locale it found.
 */
package co.pelvibex.PelviBex.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.main.MainActivity;
import com.zenronex.library.util.Setting;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start from the launcher, as a tap on its icon. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    static void idle(long millis) {
        // idleFor moves the paused main looper's clock forward by that many milliseconds, running
        // tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the manifest's launcher with the launcher intent; returns the activity it opens. */
    static Intent launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the package manager, so the manifest decides which
        // activity starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(launcher);
        long started = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(cls, launcher).setup().get();
        // Idles to 1 ms short of 1500 ms after start: started at 1000 with uptime 1020 after
        // setup, it idles 1000+1499-1020 = 479 ms to 2499, and nothing may have started yet.
        idle(started + 1499 - SystemClock.uptimeMillis());
        assertNull("routes only after the splash delay", shadowOf(app).getNextStartedActivity());
        // One more millisecond reaches 1500, where the splash finishes and starts the next screen,
        // pinning the delay from both sides.
        idle(1);
        assertTrue(splash.isFinishing());
        // The next started activity is the one the splash chose.
        return shadowOf(app).getNextStartedActivity();
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunOpensIntroWithLanguagesFromTheDevice() {
        // device language, app language, caption language, first intro title in the app language
        String[][] cases = {
            {"en", "en", "en-us", "Learn from the masters"},
            {"ja", "jp", "ja-jp", "マスターから学ぶ"},
            {"es", "en", "es-es", "Learn from the masters"},   // unlisted, a caption code exists
            {"fr", "en", "en-us", "Learn from the masters"},   // unlisted, no caption code
        };
        // Each case only launches and never creates the intro activity, and every case expects the
        // intro again with language values chosen from the new locale.
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            Intent next = launch();
            assertEquals(IntroActivity.class, classOf(next));
            // The device language is the message, naming the failing case.
            assertEquals(c[0], c[1], Setting.getString("language"));
            assertEquals(c[0], c[2], Setting.getString("player_caption_language"));
            assertEquals(c[0], c[2], Setting.getString("player_last_caption_language"));
            // Titles follow the app language, so a Spanish device gets English titles while its
            // captions are es-es.
            assertEquals(c[0], c[3], Key.INSTANCE.getStringArray(R.array.intro_title)[0]);
            assertTrue(Setting.getBoolean("continuous_playback_setting"));
        }
    }

    @Test
    public void leavingWithinTheDelayOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(launcher);
        // The splash is destroyed before its delay ends; idling the full 1500 ms afterwards starts
        // nothing.
        Robolectric.buildActivity(cls, launcher).setup().pause().stop().destroy();
        idle(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterTheIntroWasSeenItOpensMainAndKeepsTheLanguage() {
        Locale.setDefault(Locale.ENGLISH);
        // Creating the intro from the launch intent marks it as seen.
        Robolectric.buildActivity(IntroActivity.class, launch()).setup();
        // Clears intents queued so far, which would otherwise break the null check inside the next
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Locale.setDefault(Locale.JAPANESE);
        // With the locale now Japanese, the second launch opens main and the stored English values
        // stay unchanged.
        assertEquals(MainActivity.class, classOf(launch()));
        assertEquals("en", Setting.getString("language"));
        assertEquals("en-us", Setting.getString("player_caption_language"));
    }
}
