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
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.template.PelviBexTemplateActivity;
import co.pelvibex.PelviBex.template.PelviBexTemplateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J29: the test and template screens, each opened as the app or the manifest opens it, and closed. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainsTestCoverOpensTheSharedElementScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.testCoverImg).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SharedElementTransitionTActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SharedElementTransitionTActivity.class, next).setup().get();
        screen.findViewById(R.id.iv_title_right).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void templateScreenAndFragmentOpen() {
        PelviBexTemplateActivity screen = Robolectric.buildActivity(PelviBexTemplateActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PelviBexTemplateFragment()).commitNow();

        screen.findViewById(R.id.title_btn_left).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void brightcoveTestPlayerOpensAndCloses() {
        Activity player = Robolectric.buildActivity(BrightcovePlayer.class).setup().get();
        assertNotNull(player.findViewById(R.id.brightcove_video_view));
        View close = player.findViewById(R.id.titleLeftBtn0);
        close.performClick();
        assertTrue(player.isFinishing());
    }
}
