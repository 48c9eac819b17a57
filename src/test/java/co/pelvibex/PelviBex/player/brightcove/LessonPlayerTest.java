/*
 * Drives the landscape lesson player for a member who has bought the all-access product. It covers
 * opening a class lesson, the play controls, the caption and speed settings, moving on to the next
 * lesson, the lesson list, the hand-off to the vertical player and back, and the play logs. In the
 * vertical player, the script is checked for the marked current line and for highlights and memos
 * that are saved, deleted and kept across recreation. A third test checks the timing of the watch
 * history and resume point, the last lesson's next button, the caption language fallback, and
 * saves and deletes the server refuses. Server state is read back through Member's preference,
 * note and log queries.
 */
package co.pelvibex.PelviBex.player.brightcove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.share.SharingActivity;
import co.pelvibex.PelviBex.widget.ScriptTextView;
import android.view.View;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.master_class.MasterClassActivity;
import co.pelvibex.PelviBex.master_class.Member;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.view.BaseVideoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/** The landscape lesson player, opened from a class's lessons by a paid member, on the Brightcove stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LessonPlayerTest {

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
     * Advances the main looper clock by the given milliseconds, so video time and delayed work
     * move on without real waiting.
     */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the type of each preference document; repeated types collapse to one entry, so
     * callers check which kinds exist, not how many.
     */
    static Set<String> types(JSONArray preferences) throws Exception {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < preferences.length(); i++) out.add(preferences.getJSONObject(i).getString("type"));
        return out;
    }

    /** The paid member's class (SVCDoc_CLASS_4, all access) with its lesson at the given row opened in the landscape player. */
    static ActivityController<LessonPlayerLandscapeActivity> openLesson(String email, int row) throws Exception {
        // The receipt is posted after launch, so the wait on isAvailableClass keeps the lesson
        // click from landing before the class opens up. Row 0 opens SVCDoc_LESSON_4_2 and row 1
        // opens SVCDoc_LESSON_4_3, as the tests assert. The controller is returned so a test can
        // pause, resume or destroy the player.
        Launch.signUp(email);
        MainActivity main = Member.startFromLauncher(true);
        Member.postReceipt("SVCDoc_PRODUCT_ALL");
        MasterClassActivity mc = Member.openClassFromHome(main);
        Idle.until("all access", mc::isAvailableClass);
        Member.showLessons(mc, 2).getChildAt(row).performClick();
        // The player is built from the intent the row click recorded, since Robolectric does not
        // start it.
        ActivityController<LessonPlayerLandscapeActivity> c = Robolectric.buildActivity(LessonPlayerLandscapeActivity.class,
                Member.started(LessonPlayerLandscapeActivity.class)).setup();
        Idle.until("the lesson plays", () -> c.get().brightcoveVideoView.isPlaying());
        return c;
    }

    @Test
    public void aLessonPlaysWithSkipsCaptionsSpeedLessonListNextLessonHistoryAndResumePoint() throws Exception {
        // With continuous playback on, reaching the end loads the next lesson without waiting for
        // a tap.
        Setting.putBoolean("continuous_playback_setting", true);
        ActivityController<LessonPlayerLandscapeActivity> c = openLesson("player@pelvibex.example", 0);
        LessonPlayerLandscapeActivity player = c.get();
        BaseVideoView video = player.brightcoveVideoView;
        assertEquals("SVCDoc_LESSON_4_2", player.getCurDoc().getString("id"));
        assertEquals(372000, video.getDuration());

        // pause, the 10-second skips, play
        video.findViewById(R.id.pauseBtn).performClick();
        run(100);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, video.findViewById(R.id.playBtn).getVisibility());
        // The position is read while paused, so the skips can be checked exactly: forward gives at
        // + 10000 and rewind brings it back to at.
        int at = video.getCurrentPosition();
        video.findViewById(R.id.forwardBtn).performClick();
        run(100);
        assertEquals(at + 10000, video.getCurrentPosition());
        video.findViewById(R.id.rewindBtn).performClick();
        run(100);
        assertEquals(at, video.getCurrentPosition());
        video.findViewById(R.id.playBtn).performClick();
        run(100);
        assertTrue(video.isPlaying());

        // after 10 s of playback: the watch history and the resume point
        run(12000);
        Idle.until("LESSONPLAYED and PAUSED saved", () -> {
            try { return types(Member.preferences("SVCDoc_LESSON_4_2")).containsAll(Set.of("LESSONPLAYED", "PAUSED")); }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // the settings sheet: captions in Japanese, speed 1.5x
        player.findViewById(R.id.titleRightBtn2).performClick();
        run(500);
        player.findViewById(R.id.subtitleBtn).performClick();
        run(500);
        assertEquals(4, player.getCaptionList().size()); // "not used", ko, en, ja
        // Row 3 of that list is Japanese, which is saved as ja-jp and marked checked in the
        // caption list.
        Member.list(player.getWindow().getDecorView(), R.id.subtitleList).getChildAt(3).performClick();
        run(500);
        assertEquals("ja-jp", Setting.getString("player_caption_language"));
        assertTrue(player.getCaptionList().get(3).getBoolean("checked"));
        player.findViewById(R.id.titleRightBtn2).performClick();
        run(500);
        player.findViewById(R.id.speedBtn).performClick();
        run(500);
        // The speed sheet reuses the subtitleList view; its row 3 must give a speed of 1.5, read
        // from ExoPlayer's playback parameters with no tolerance.
        Member.list(player.getWindow().getDecorView(), R.id.subtitleList).getChildAt(3).performClick();
        run(500);
        assertEquals(1.5f, ((ExoPlayerVideoDisplayComponent) video.getVideoDisplay()).getExoPlayer().getPlaybackParameters().speed, 0f);

        // near the end the resume point goes; at the end the next lesson comes by itself (continuous playback)
        video.seekTo(video.getDuration() - 2000);
        run(3000);
        Idle.until("PAUSED removed", () -> {
            try { return !types(Member.preferences("SVCDoc_LESSON_4_2")).contains("PAUSED"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("SVCDoc_LESSON_4_3", player.getCurDoc().getString("id"));
        Idle.until("the next lesson plays", () -> video.isPlaying() && video.getDuration() == 432000);
        run(12000);
        Idle.until("LESSONPLAYED saved for the next lesson", () -> {
            try { return types(Member.preferences("SVCDoc_LESSON_4_3")).contains("LESSONPLAYED"); }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // the lesson list: watch later on lesson 2, then back to it
        video.findViewById(R.id.lessonListBtn).performClick();
        run(500);
        // Row 0 of the lesson list is lesson 4_2, the one that watch later is saved for.
        View row = Member.list(player.getWindow().getDecorView(), R.id.playList).getChildAt(0);
        row.findViewById(R.id.checkBtn).performClick();
        Idle.until("SEELATER saved", () -> {
            try { return types(Member.preferences("SVCDoc_LESSON_4_2")).contains("SEELATER"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        // Tapping that same row plays it, so the index goes back to 0.
        Member.list(player.getWindow().getDecorView(), R.id.playList).getChildAt(0).performClick();
        run(500);
        assertEquals(0, player.getIndex());
        Idle.until("lesson 2 plays again", () -> video.isPlaying() && video.getDuration() == 372000);

        // to the vertical player and back with the position (5000)
        run(4000);
        player.findViewById(R.id.titleRightBtn1).performClick();
        Intent vertical = Member.started(LessonPlayerVerticalActivity.class);
        assertEquals(video.getCurrentPosition(), vertical.getIntExtra("play_position", -1));
        // The landscape player is paused as it would be under the new activity, and it is resumed
        // after the vertical player's back button.
        c.pause();
        LessonPlayerVerticalActivity v = Robolectric.buildActivity(LessonPlayerVerticalActivity.class, vertical).setup().get();
        Idle.until("the vertical player plays", () -> v.brightcoveVideoView.isPlaying());
        run(3000);
        int back = v.brightcoveVideoView.getCurrentPosition();
        // The vertical player carried on from the handed position, so after 3 s its position is
        // greater.
        assertTrue(back > vertical.getIntExtra("play_position", -1));
        v.findViewById(R.id.titleLeftBtn1).performClick();
        c.resume();
        run(100);
        assertFalse(player.isFinishing());
        assertTrue(video.isPlaying());
        // The resumed landscape player must be at least where the vertical player was, which shows
        // it took the position handed back and not the one it paused at.
        assertTrue(video.getCurrentPosition() >= back);

        // the play logs
        c.pause().stop().destroy();
        JSONArray logs = new JSONObject(Member.get("https://api.example/v2/buckets/SVCBucket_702720250142720/logs").getString("resStr")).getJSONArray("logs");
        Set<String> subtypes = new HashSet<>();
        for (int i = 0; i < logs.length(); i++) subtypes.add(logs.getJSONObject(i).getString("subtype"));
        // The failure message is the set itself, showing which subtypes did arrive.
        assertTrue(subtypes.toString(), subtypes.containsAll(Set.of("PLAY", "PAUSE", "STOP")));
    }

    /**
     * Returns the member's own highlight and memo documents as the server holds them, read fresh
     * on each call.
     */
    static JSONArray notes() throws Exception {
        return new JSONObject(Member.get("https://api.example/v2/buckets/SVCBucket_notes/docs?types=HIGHLIGHT,MEMO&for=me")
                .getString("resStr")).getJSONArray("docs");
    }

    /** The member lifts a finger from the script: the fragment reads the selection (or the tap) there. */
    static void touchUp(ScriptTextView text, int start, int end) {
        Selection.setSelection((Spannable) text.getText(), start, end);
        // The touch listener is called directly through the shadow with an ACTION_UP at (1, 1).
        // The selection set first is what it reads, and a start equal to the end stands for a tap.
        shadowOf(text).getOnTouchListener().onTouch(text, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        run(100);
    }

    @Test
    public void theVerticalPlayerShowsTheScriptAndSavesHighlightsAndMemosAsNotes() throws Exception {
        ActivityController<LessonPlayerLandscapeActivity> c = openLesson("script@pelvibex.example", 0);
        c.get().findViewById(R.id.titleRightBtn1).performClick();
        Intent vi = Member.started(LessonPlayerVerticalActivity.class);
        c.pause();
        ActivityController<LessonPlayerVerticalActivity> vc = Robolectric.buildActivity(LessonPlayerVerticalActivity.class, vi).setup();
        LessonPlayerVerticalActivity v = vc.get();
        ScriptFragment script = (ScriptFragment) v.getSupportFragmentManager().findFragmentById(R.id.scriptContainer);
        ScriptTextView text = v.findViewById(R.id.scriptTxt);

        // the script from the DASH manifest's caption tracks (English), the current line marked
        Idle.until("the script", () -> text.getText().toString().contains("Breathe in slowly"));
        Idle.until("the vertical player plays", () -> v.brightcoveVideoView.isPlaying());
        // If the player is at 2500 ms, this runs 4500 ms to reach 7000; max keeps the run at zero
        // when playback is already past that point.
        run(Math.max(0, 7000 - v.brightcoveVideoView.getCurrentPosition())); // into the second line (5 s to 10 s)
        Spanned shown = (Spanned) text.getText();
        ForegroundColorSpan[] marked = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        // Exactly one span is marked, and it starts where the second line starts.
        assertEquals(1, marked.length);
        assertEquals(shown.toString().indexOf("Breathe in slowly"), shown.getSpanStart(marked[0]));

        // a touch on the script pauses playback
        v.findViewById(R.id.playerStopTouchView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(100);
        assertFalse(v.brightcoveVideoView.isPlaying());

        // a selection gives Highlight, Memo or Share; sharing opens the note card, the others are saved as notes
        touchUp(text, 0, 6);
        ViewGroup menu = (ViewGroup) script.scriptPopup.getContentView();
        assertTrue(script.scriptPopup.isShowing());
        // The three entries come in the order Highlight, Memo, Share, which the clicks below use
        // as indexes 0, 1 and 2.
        assertEquals(3, menu.getChildCount());
        menu.getChildAt(2).performClick();
        Intent share = Member.started(SharingActivity.class);
        // The share card gets the six selected characters as its title and the playing lesson's
        // document.
        assertEquals(text.getText().subSequence(0, 6).toString(), share.getBundleExtra("child").getString("title"));
        assertEquals("SVCDoc_LESSON_4_2", share.getBundleExtra("doc").getString("id"));
        // A new touch brings the menu up again for the next action.
        touchUp(text, 0, 6);
        menu.getChildAt(0).performClick();
        Idle.until("the highlight saved", () -> script.getUserNoteItems().size() == 1);
        touchUp(text, 7, 12);
        menu.getChildAt(1).performClick();
        run(500);
        EditText memo = v.findViewById(R.id.memoEdit);
        // Each x is one byte, so 1001 of them exceed the limit by one and the field keeps 1000.
        memo.setText("x".repeat(1001));
        assertEquals(1000, memo.length()); // a memo holds at most 1000 bytes
        memo.setText("remember the breath");
        v.findViewById(R.id.saveBtn).performClick();
        Idle.until("the memo saved", () -> script.getUserNoteItems().size() == 2);
        JSONArray saved = notes();
        assertEquals(2, saved.length());
        Set<String> kinds = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject note = saved.getJSONObject(i);
            kinds.add(note.getString("type"));
            // Both notes hang on the lesson document that was playing.
            assertEquals("SVCDoc_LESSON_4_2", note.getString("parentId"));
        }
        assertEquals(Set.of("HIGHLIGHT", "MEMO"), kinds);

        // tapping the saved highlight offers its edit and delete; delete removes it at the server
        touchUp(text, 2, 2);
        assertEquals(2, menu.getChildCount());
        menu.getChildAt(1).performClick();
        Idle.until("the highlight deleted", () -> script.getUserNoteItems().size() == 1);
        // Only the memo is left, at the server as well as in the script.
        assertEquals("MEMO", notes().getJSONObject(0).getString("type"));
        assertEquals(1, notes().length());

        // a memo being written outlasts the player's recreation and is still saved
        touchUp(text, 13, 18);
        menu.getChildAt(1).performClick();
        run(500);
        ((EditText) v.findViewById(R.id.memoEdit)).setText("after a restart");
        // recreate rebuilds the activity and its fragments; the memo text must come back, and the
        // save button must still work afterwards.
        vc.recreate();
        ScriptTextView restored = vc.get().findViewById(R.id.scriptTxt);
        Idle.until("the script again", () -> restored.getText().toString().contains("Breathe in slowly"));
        assertEquals("after a restart", ((EditText) vc.get().findViewById(R.id.memoEdit)).getText().toString());
        vc.get().findViewById(R.id.saveBtn).performClick();
        run(3000);
        // The memo left after the delete, plus the memo saved after recreation, makes two.
        assertEquals(2, notes().length());
    }

    /**
     * Returns the first preference document of the given type for the lesson, or null when there
     * is none.
     */
    static JSONObject preference(String docId, String type) throws Exception {
        JSONArray all = Member.preferences(docId);
        for (int i = 0; i < all.length(); i++) if (type.equals(all.getJSONObject(i).getString("type"))) return all.getJSONObject(i);
        return null;
    }

    /**
     * The rules the players rest on: history and resume point only after 10 s and the resume point
     * at most every 10 s (the stand-in's clock); at the last lesson "next" stays there; the script's
     * caption language falls back to the last one chosen; a note that the server refuses to save or
     * delete leaves the script as it was.
     */
    @Test
    public void historyAndResumeTimingTheLastLessonCaptionFallbackAndNoteFailures() throws Exception {
        // With continuous playback off, the next-play overlay waits at the end for a tap.
        Setting.putBoolean("continuous_playback_setting", false);
        // A last caption language is set with none chosen, so the vertical player's script must
        // fall back to it.
        Setting.putString("player_last_caption_language", "ja");
        ActivityController<LessonPlayerLandscapeActivity> c = openLesson("rules@pelvibex.example", 1);
        LessonPlayerLandscapeActivity player = c.get();
        BaseVideoView video = player.brightcoveVideoView;
        assertEquals("SVCDoc_LESSON_4_3", player.getCurDoc().getString("id"));

        // Runs to about 8 s of playback, still under the 10 s rule. The real 300 ms sleep gives
        // any request that went out time to reach the server before the test asserts that nothing
        // was saved.
        run(Math.max(0, 8000 - video.getCurrentPosition()));
        Thread.sleep(300);
        assertEquals(0, Member.preferences("SVCDoc_LESSON_4_3").length());
        // Four more seconds make about 12 s, past the 10 s rule, so the history and the resume
        // point appear.
        run(4000);
        Idle.until("history and resume point", () -> {
            try { return preference("SVCDoc_LESSON_4_3", "PAUSED") != null && preference("SVCDoc_LESSON_4_3", "LESSONPLAYED") != null; }
            catch (Exception e) { throw new AssertionError(e); }
        });
        int first = preference("SVCDoc_LESSON_4_3", "PAUSED").getJSONObject("userData").getInt("lastPosition");
        // Five seconds after the first save is inside the 10 s spacing, so lastPosition must not
        // change.
        run(5000);
        Thread.sleep(300);
        assertEquals(first, preference("SVCDoc_LESSON_4_3", "PAUSED").getJSONObject("userData").getInt("lastPosition"));
        // Six more seconds make 11 s since the first save, so the resume point moves on.
        run(6000);
        Idle.until("the resume point moves on", () -> {
            try { return preference("SVCDoc_LESSON_4_3", "PAUSED").getJSONObject("userData").getInt("lastPosition") > first; }
            catch (Exception e) { throw new AssertionError(e); }
        });

        // the last lesson ends: the overlay waits (no continuous playback); its "next" stays on the last lesson
        video.seekTo(video.getDuration() - 2000);
        run(3000);
        View overlay = player.findViewById(R.id.nextPlayFloatingLayer);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Lesson 4_3 is the last one, so the overlay's play button hides the overlay and the index
        // stays at 1.
        overlay.findViewById(R.id.playBtn).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("SVCDoc_LESSON_4_3", player.getCurDoc().getString("id"));
        assertEquals(1, player.getIndex());

        // the vertical player's script: no caption chosen, so the last one (Japanese)
        video.start();
        Idle.until("playing again", video::isPlaying);
        player.findViewById(R.id.titleRightBtn1).performClick();
        Intent vi = Member.started(LessonPlayerVerticalActivity.class);
        c.pause();
        LessonPlayerVerticalActivity v = Robolectric.buildActivity(LessonPlayerVerticalActivity.class, vi).setup().get();
        ScriptFragment script = (ScriptFragment) v.getSupportFragmentManager().findFragmentById(R.id.scriptContainer);
        ScriptTextView text = v.findViewById(R.id.scriptTxt);
        Idle.until("the Japanese script", () -> text.getText().toString().contains("ゆっくり息を吸ってください"));

        // a save the server refuses (no session): a message, no note
        String token = Setting.getString("accessToken");
        // The server refuses this access token; the real token is kept and put back before the
        // next save.
        Setting.putString("accessToken", "expired-token");
        touchUp(text, 0, 3);
        ((ViewGroup) script.scriptPopup.getContentView()).getChildAt(0).performClick();
        Idle.until("the refusal shown", () -> ShadowToast.getLatestToast() != null);
        // The refused save adds nothing to the script's notes.
        assertEquals(0, script.getUserNoteItems().size());
        // a delete the server refuses: the note stays
        Setting.putString("accessToken", token);
        touchUp(text, 0, 3);
        ((ViewGroup) script.scriptPopup.getContentView()).getChildAt(0).performClick();
        Idle.until("the highlight saved", () -> script.getUserNoteItems().size() == 1);
        // The earlier refusal's toast is cleared, so the wait below sees only the delete's
        // message.
        ShadowToast.reset();
        Setting.putString("accessToken", "expired-token");
        // A tap at 1 lands inside the highlight from 0 to 3, so entry 1 is delete.
        touchUp(text, 1, 1);
        ((ViewGroup) script.scriptPopup.getContentView()).getChildAt(1).performClick();
        Idle.until("the refusal shown", () -> ShadowToast.getLatestToast() != null);
        assertEquals(1, script.getUserNoteItems().size());
        Setting.putString("accessToken", token);
        // The server still holds that one highlight.
        assertEquals(1, notes().length());
    }
}
