/*
 * Drives the test and template screens through Robolectric: each test builds an activity, taps a
 * control and checks that the screen is finishing. The first test follows the intent that
 * MainActivity's cover-image tap records, then rebuilds the target screen from that same intent,
 * so the screen gets whatever extras the tap put in. The player test runs in a fixed order: it
 * signs a member up, runs the launcher flow and waits for the private player config before
 * building the player. It then waits for playback and checks the video id. The session and account
 * store are cleared before the close tap.
 */
package co.pelvibex.PelviBex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.purchase.PurchaseTest;
import com.brightcove.player.view.BaseVideoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.template.PelviBexTemplateActivity;
import co.pelvibex.PelviBex.template.PelviBexTemplateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test and template screens, each opened as the app or the manifest opens it, and closed. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    /**
     * The shared application, whose shadow records every activity start that the screens ask for.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainsTestCoverOpensTheSharedElementScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.testCoverImg).performClick();
        // getNextStartedActivity takes the intent the click recorded; if the tap started nothing
        // it returns null, and the next line fails with a NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SharedElementTransitionTActivity.class.getName(), next.getComponent().getClassName());

        // The screen is built from the recorded intent rather than a fresh one, so it opens
        // exactly as the tap would open it.
        Activity screen = Robolectric.buildActivity(SharedElementTransitionTActivity.class, next).setup().get();
        screen.findViewById(R.id.iv_title_right).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void templateScreenAndFragmentOpen() {
        PelviBexTemplateActivity screen = Robolectric.buildActivity(PelviBexTemplateActivity.class).setup().get();
        // commitNow runs the fragment's creation at once, so any failure there shows up here,
        // before the tap.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PelviBexTemplateFragment()).commitNow();

        screen.findViewById(R.id.title_btn_left).performClick();
        assertTrue(screen.isFinishing());
    }

    /** With a member's session (the private player config), the test player plays the video the stand-in's Playback API answers. */
    @Test
    public void brightcoveTestPlayerPlaysItsVideoAndCloses() throws Exception {
        Launch.signUp("player@pelvibex.example");
        PurchaseTest.startFromLauncher();
        // The player is built only once accountId_private is non-null, so it starts with the
        // private config already in Setting.
        Idle.until("the private player config", () -> Setting.getString("accountId_private") != null);
        Activity player = Robolectric.buildActivity(BrightcovePlayer.class).setup().get();
        BaseVideoView view = player.findViewById(R.id.brightcove_video_view);
        // Playback starts asynchronously, so the id is read only after isPlaying turns true.
        Idle.until("the video found and playing", view::isPlaying);
        assertEquals("6164149885001", view.getCurrentVideo().getId());
        // The session ends while the player is still open, so the close tap below runs with no
        // signed-in member.
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
        View close = player.findViewById(R.id.titleLeftBtn0);
        close.performClick();
        assertTrue(player.isFinishing());
    }
}
