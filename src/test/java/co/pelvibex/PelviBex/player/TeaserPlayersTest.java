/*
 * Starts the app as a member, waits for the teaser carousel's Brightcove player to play and opens
 * it full screen. There it checks mute and unmute on the music stream, and that shrinking hands
 * the full-screen position back to the carousel. It then opens the coming-soon list's ExoPlayer
 * full screen and checks that going back hands the volume to the list's mute box. Static helpers
 * find views by class, read private fields by reflection, advance the main looper clock and lay
 * views out so that their rows attach.
 */
package co.pelvibex.PelviBex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.master_class.Member;
import co.pelvibex.PelviBex.player.brightcove.TeaserPlayerLandscapeActivity;
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView;
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerLandscapeActivity;
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerVerticalRecyclerView;
import com.brightcove.player.view.BaseVideoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The teaser carousel's full-screen player (mute, shrink) and the coming-soon list's (ExoPlayerLandscapeActivity) hand their position back (4000). */
@RunWith(RobolectricTestRunner.class)
public class TeaserPlayersTest {

    @Before
    public void reset() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /**
     * A depth-first search that checks the view itself before its children and returns the first
     * match, or null when no view in the tree has that class.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException here.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Moves the main looper's clock forward by the given milliseconds and runs the tasks that fall
     * due, so playback and delayed callbacks advance without real waiting.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Robolectric draws nothing: a list is laid out here the way the screen would, so its rows attach. */
    static <T extends View> T laidOut(View root, Class<T> type) {
        T v = find(root, type);
        if (v == null) return null;
        // Exact measure specs give a 1080 by 600 pixel box, and layout then places the view at the
        // origin of that box.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 600);
        return v;
    }

    @Test
    public void theTeaserAndComingSoonFullScreenPlayersHandBackTheirPosition() throws Exception {
        MainActivity main = Member.startFromLauncher(false);
        View root = main.getWindow().getDecorView();

        // the teaser carousel: full screen, mute, shrink returning 4000 with the position
        Idle.until("the teaser carousel plays", () -> {
            // The carousel is laid out again on every check, so rows the adapter binds later also
            // attach.
            BrightcovePlayerHorizontalRecyclerView c = laidOut(root, BrightcovePlayerHorizontalRecyclerView.class);
            try { return c != null && ((BaseVideoView) field(c, "brightcoveVideoView")).isPlaying(); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        BrightcovePlayerHorizontalRecyclerView carousel = find(root, BrightcovePlayerHorizontalRecyclerView.class);
        BaseVideoView inView = (BaseVideoView) field(carousel, "brightcoveVideoView");
        // This is the id of the teaser in view, which the full-screen intent must carry.
        String playing = inView.getCurrentVideo().getId();
        inView.findViewById(R.id.fullScreenBtn).performClick();
        Intent full = Member.started(TeaserPlayerLandscapeActivity.class);
        assertEquals(playing, full.getStringExtra("videoId")); // the teaser in view
        TeaserPlayerLandscapeActivity teaser = Robolectric.buildActivity(TeaserPlayerLandscapeActivity.class, full).setup().get();
        Idle.until("the teaser plays full screen", () -> teaser.brightcoveVideoView.isPlaying());
        AudioManager audio = (AudioManager) teaser.getSystemService(Context.AUDIO_SERVICE);
        // A volume of 7 gives unmute something to restore: mute must drop the stream to 0, and the
        // second click must bring back 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        teaser.brightcoveVideoView.findViewById(R.id.muteBtn).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        teaser.brightcoveVideoView.findViewById(R.id.muteBtn).performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Three seconds of playback give the full-screen player its own position to hand back.
        run(3000);
        int position = teaser.brightcoveVideoView.getCurrentPosition();
        teaser.brightcoveVideoView.findViewById(R.id.shrinkBtn).performClick();
        // Ten milliseconds let the finish and its result reach the carousel before the checks.
        run(10);
        assertTrue(teaser.isFinishing());
        // The carousel's private curPlayPosition must equal the position read just before the
        // shrink.
        assertEquals(position, field(carousel, "curPlayPosition"));

        // the coming-soon list: full screen in ExoPlayerLandscapeActivity, back returns 4000 with position and volume
        Idle.until("the coming-soon list's player", () -> {
            ExoPlayerVerticalRecyclerView l = laidOut(root, ExoPlayerVerticalRecyclerView.class);
            try { return l != null && field(l, "curViewHolder") != null; }
            catch (Exception e) { throw new AssertionError(e); }
        });
        ExoPlayerVerticalRecyclerView list = find(root, ExoPlayerVerticalRecyclerView.class);
        ((View) field(list, "playerView")).findViewById(R.id.fullScreenBtn).performClick();
        Intent exoIntent = Member.started(ExoPlayerLandscapeActivity.class);
        assertNotNull(exoIntent.getBundleExtra("doc"));
        ExoPlayerLandscapeActivity exo = Robolectric.buildActivity(ExoPlayerLandscapeActivity.class, exoIntent).setup().get();
        run(1000);
        // The full-screen player's volume after one second is the value the back button hands to
        // the list.
        float volume = ((com.google.android.exoplayer2.SimpleExoPlayer) field(exo, "player")).getVolume();
        android.widget.CheckBox mute = ((View) field(list, "playerView")).findViewById(R.id.muteBtn);
        // The box is set to the opposite of what the returned volume implies (a volume of 0 leaves
        // it unchecked), so only the returned volume can flip it and make the last assertion pass.
        mute.setChecked(volume != 0f);
        exo.findViewById(R.id.backBtn).performClick();
        run(10);
        assertTrue(exo.isFinishing());
        assertEquals(volume == 0f, mute.isChecked()); // the list took the returned volume
    }
}
