/*
 * Checks the home tab for three kinds of member by launching MainActivity the way the launcher
 * does and asserting on the views of whichever home fragment the home container then shows. Each
 * test resets the server first and signs out afterwards, so the server's seed data and a
 * signed-out start hold for every test. Waits go through Idle.until, because the lists fill from
 * server responses that arrive asynchronously. Activity launches are checked through
 * Launch.started, which consumes recorded start intents in order. The paid test prepares its own
 * server state (receipt and preferences) before launching.
 */
package co.pelvibex.PelviBex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.master_class.MasterClassActivity;
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerLandscapeActivity;
import co.pelvibex.PelviBex.purchase.PurchaseActivity;
import co.pelvibex.PelviBex.signin.SignInMainActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tab as MainActivity hosts it for a signed-out, a free and a paid member, with the server's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Before
    public void reset() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOut() {
        // Clearing both the Firebase user and the stored accounts after each test keeps a member
        // signed up in one test from starting the next test signed in.
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /**
     * Returns -1 while a list has no adapter, so a wait comparing against a real count keeps
     * polling instead of throwing.
     */
    private static int count(View root, int listId) {
        RecyclerView.Adapter<?> a = ((RecyclerView) root.findViewById(listId)).getAdapter();
        return a == null ? -1 : a.getItemCount();
    }

    /**
     * Runs the main-looper tasks that are already due, without moving the looper's clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-out home's lists, the promotion played on scroll and in full screen, the buttons and the language switch. */
    @Test
    public void signedOutHome() throws Exception {
        MainActivity main = Launch.startFromLauncher();
        Idle.until("the signed-out home", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragment);
        View home = Launch.shownIn(main, R.id.homeFragmentContainer).requireView();
        // The wait holds until all four lists have loaded. Three teasers, four editor picks and
        // two coming-soon items are exact seed counts, while the master list only needs to be
        // non-empty.
        Idle.until("teasers, masters, editor picks, coming soon", () -> count(home, R.id.teaserList) == 3
                && count(home, R.id.editorPickList) == 4 && count(home, R.id.comingSoonList) == 2
                && count(home, R.id.mastersList) > 0);
        TextView promotionTitle = home.findViewById(R.id.promotionTitleTxt);
        Idle.until("the promotion from the server", () -> promotionTitle.getText() != null && promotionTitle.getText().length() > 0);

        // scrolled to the promotion, its player plays
        NestedScrollView scroll = home.findViewById(R.id.scrollView);
        View promotion = home.findViewById(R.id.promotionContainer);
        Player promotionPlayer = ((PlayerView) promotion.findViewById(R.id.promotionPlayerView)).getPlayer();
        // Scrolling the view so that the promotion's top edge is in view, then idling, lets the
        // home react to the scroll; play-when-ready being true is how the started playback is
        // observed.
        scroll.scrollTo(0, promotion.getTop());
        idle();
        assertTrue(promotionPlayer.getPlayWhenReady());

        // full screen and back: the position and the volume come back
        promotion.findViewById(R.id.fullScreenBtn).performClick();
        Intent full = Launch.started(ExoPlayerLandscapeActivity.class);
        assertTrue(full.getStringExtra("url").contains("/v2/docs/SVCDoc_PROMO_1/files/video_promo_1"));
        // Robolectric only records startActivity, so the landscape screen is built by hand from
        // the recorded intent to play the full-screen side of the round trip.
        ExoPlayerLandscapeActivity landscape = Robolectric.buildActivity(ExoPlayerLandscapeActivity.class, full).setup().get();
        PlayerView landscapeView = landscape.findViewById(R.id.playerView);
        // Seeking to 7000 ms and unmuting in full screen are the changes that the back button must
        // carry to the home's player, which the asserts below compare exactly.
        landscapeView.getPlayer().seekTo(7000);
        ((CheckBox) landscapeView.findViewById(R.id.muteBtn)).setChecked(false);
        landscape.findViewById(R.id.backBtn).performClick();
        idle();
        assertEquals(7000, promotionPlayer.getCurrentPosition());
        assertFalse(((CheckBox) promotion.findViewById(R.id.muteBtn)).isChecked());

        // Start and the sign-in button open the sign-in screen, the latter with the teaser's cover
        home.findViewById(R.id.startBtn).performClick();
        // Each started call consumes one recorded intent, so the Start click's intent must be
        // taken here; left in place, it would be what the next check reads.
        Launch.started(SignInMainActivity.class);
        home.findViewById(R.id.topSignInBtn).performClick();
        // Only the scheme of the url extra is checked, so any https cover address passes.
        assertTrue(Launch.started(SignInMainActivity.class).getStringExtra("url").startsWith("https://"));

        // a banner opens the browser with its link in the app's language
        ViewPager2 banner = home.findViewById(R.id.bannerTopContainer).findViewById(R.id.bannerPager);
        ((RecyclerView) banner.getChildAt(0)).getChildAt(0).performClick();
        Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected link ends with l= followed by whatever language the setting holds at this
        // point, so the check holds in any starting language.
        assertEquals("https://www.pelvibex.example/event/top?l=" + Setting.getString("language"), browser.getDataString());

        // the language buttons re-text the screen
        TextView signIn = home.findViewById(R.id.topSignInBtn);
        // Language codes stored by the buttons differ from the button ids: kr for krBtn and jp for
        // jaBtn, as the asserts below show.
        home.findViewById(R.id.krBtn).performClick();
        idle();
        assertEquals("kr", Setting.getString("language"));
        String korean = signIn.getText().toString();
        // Key.INSTANCE.getString is expected to give the text in the language just chosen.
        // Matching it after each switch, together with the inequality below, shows that the button
        // was re-texted and not merely left unchanged.
        assertEquals(Key.INSTANCE.getString(R.string.sign_in), korean);
        home.findViewById(R.id.jaBtn).performClick();
        idle();
        assertEquals("jp", Setting.getString("language"));
        assertNotEquals(korean, signIn.getText().toString());
        assertEquals(Key.INSTANCE.getString(R.string.sign_in), signIn.getText().toString());
    }

    /** The free member's home: the master teaser opens its class, Top 10, how-about-these, the price cards, Subscribe. */
    @Test
    public void freeMemberHome() throws Exception {
        // Signing up before launch leaves a Firebase user signed in, and without a receipt the
        // home container is expected to show HomeFragmentFree.
        Launch.signUp("free@pelvibex.example");
        MainActivity main = Launch.startFromLauncher();
        Idle.until("the free home", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentFree);
        View home = Launch.shownIn(main, R.id.homeFragmentContainer).requireView();
        // Top 10 must hold exactly ten lessons, with four editor picks, four how-about-these items
        // and two coming-soon items.
        Idle.until("top 10, editor picks, how about these, coming soon", () -> count(home, R.id.top10LessonsList) == 10
                && count(home, R.id.editorPickList) == 4 && count(home, R.id.howAboutTheseList) == 4 && count(home, R.id.comingSoonList) == 2);
        TextView promotionTitle = home.findViewById(R.id.promotionContainer).findViewById(R.id.promotionTitleTxt);
        Idle.until("the promotion", () -> promotionTitle.getText() != null && promotionTitle.getText().length() > 0);
        // The first price card's text must be filled from the server before the Subscribe button
        // is tried.
        assertTrue(((TextView) home.findViewById(R.id.priceDesc0).findViewById(R.id.priceTxt)).getText().length() > 0);

        // how about these: the list's first class opens its class
        ((RecyclerView) home.findViewById(R.id.howAboutTheseList)).getChildAt(0).performClick();
        assertEquals("SVCDoc_CLASS_2", Launch.started(MasterClassActivity.class).getStringExtra("id"));
        // the master teaser's "watch class" opens the class it plays
        Idle.until("the master teaser's class", () -> ((TextView) home.findViewById(R.id.masterTeaserContainer).findViewById(R.id.classNameTxt)).getText().length() > 0);
        // The category line must be a hashtag: # followed by word characters only, such as
        // #Breathing.
        assertTrue(((TextView) home.findViewById(R.id.masterTeaserContainer).findViewById(R.id.categoryNameTxt)).getText().toString().matches("#\\w+"));
        TextView watchClass = home.findViewById(R.id.masterTeaserContainer).findViewById(R.id.watchClassTxt);
        assertEquals(Key.INSTANCE.getString(R.string.watch_class), watchClass.getText().toString());
        watchClass.performClick();
        // Only the id prefix is checked, so any class id passes here, unlike the exact id expected
        // from the how-about-these list above.
        assertTrue(Launch.started(MasterClassActivity.class).getStringExtra("id").startsWith("SVCDoc_CLASS_"));
        home.findViewById(R.id.subscriptionBtn).performClick();
        Launch.started(PurchaseActivity.class);
    }

    /**
     * The paid member's home (the test's own receipt): continue watching newest first, Top 10
     * without the lessons that have an unchecked preference, watch later and its unset.
     */
    @Test
    public void paidMemberHome() throws Exception {
        // The returned access token is needed for the receipt, the preferences and the session
        // setting below.
        String token = Launch.signUp("paid@pelvibex.example");
        Launch.postReceipt(token);
        // One paused payload is reused for both lessons: a last position of 60000 ms, a progress
        // of 0.25 and the android platform.
        JSONObject paused = new JSONObject().put("lastPosition", 60000).put("progress", 0.25).put("platform", "android");
        Launch.setPreference(token, "SVCDoc_LESSON_1_1", Key.PAUSED, paused);
        // Five milliseconds between the two paused preferences gives them distinct creation times,
        // so LESSON_2_2 is the newer one and must lead the continue-watching list, which the title
        // check below tests by looking for a 2.
        Thread.sleep(5); // two creation times apart
        Launch.setPreference(token, "SVCDoc_LESSON_2_2", Key.PAUSED, paused);
        // A SEELATER preference with checked true is what puts LESSON_3_1 in watch later, giving
        // that list the single item expected below.
        Launch.setPreference(token, "SVCDoc_LESSON_3_1", "SEELATER", new JSONObject().put("checked", true));

        // the session stored on an earlier run, as MainActivity's first resume reads it for the member's lists
        Setting.putString("accessToken", token);
        MainActivity main = Launch.startFromLauncher();
        Idle.until("the paid home", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentPaid);
        View home = Launch.shownIn(main, R.id.homeFragmentContainer).requireView();
        Idle.until("continue watching", () -> count(home, R.id.watchingContinueList) == 2);
        // Ten Top 10 lessons less the two with paused preferences leaves the eight expected here.
        Idle.until("top 10 less the paused lessons", () -> count(home, R.id.top10LessonsList) == 8);
        Idle.until("watch later, editor picks, coming soon", () -> count(home, R.id.watchingLaterList) == 1
                && count(home, R.id.editorPickList) == 4 && count(home, R.id.comingSoonList) == 2);
        RecyclerView continueList = home.findViewById(R.id.watchingContinueList);
        TextView newest = continueList.getChildAt(0).findViewById(R.id.lessonTitleTxt);
        assertTrue(newest.getText().toString(), newest.getText().toString().contains("2"));

        // unset: the lesson leaves the list and the server
        View watchLater = home.findViewById(R.id.watchingLaterContainer);
        ((RecyclerView) home.findViewById(R.id.watchingLaterList)).getChildAt(0).findViewById(R.id.checkBtn).performClick();
        Idle.until("the unset", () -> count(home, R.id.watchingLaterList) == 0);
        assertEquals(View.GONE, watchLater.getVisibility());
        assertEquals(0, Launch.preferences(token, "SVCDoc_LESSON_3_1").length());
    }
}
