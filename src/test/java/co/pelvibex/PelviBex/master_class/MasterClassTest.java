/*
 * Runs a signed-in member from the launcher into a master class and through its overview, FAQ,
 * lessons, purchase and player, with Member helpers doing the shared navigation and server reads
 * and Launch resetting server data before each test. The flow depends on order: a resume point is
 * posted before the class opens so a lesson shows progress, and a receipt is posted before
 * onNewIntent so the reload sees the purchase. The second test builds PurchaseHistory objects
 * straight from receipt Bundles through the class's own apply method and checks which classes each
 * mix of receipts opens.
 */
package co.pelvibex.PelviBex.master_class;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.livedata.PurchaseHistory;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.player.brightcove.LessonPlayerLandscapeActivity;
import co.pelvibex.PelviBex.player.brightcove.WatchContinueSetPost;
import co.pelvibex.PelviBex.purchase.PurchaseActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import java.util.ArrayList;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A master class opened from the home tab, its overview with FAQ and its lessons with watch-later, player or purchase. */
@RunWith(RobolectricTestRunner.class)
public class MasterClassTest {

    @Before
    public void reset() throws Exception {
        // Resets server data so receipts and preferences written by one test do not reach the
        // next.
        Launch.resetServer();
    }

    @After
    public void signOut() {
        // Signs out and clears stored accounts so each test signs up afresh.
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    @Test
    public void aClassFromTheHomeTabShowsItsOverviewAndLessonsAndOpensPurchaseThenThePlayer() throws Exception {
        // The account is registered at the server before the app starts, so the shell's session
        // check finds it.
        Launch.signUp("class@pelvibex.example");
        MainActivity main = Member.startFromLauncher(true);
        // a resume point on lesson 3, posted the way the player posts it
        new WatchContinueSetPost("SVCDoc_LESSON_4_3", 60000, 0.5f).run();

        MasterClassActivity mc = Member.openClassFromHome(main);
        // The class opened from home is identified by its id extra.
        assertEquals("SVCDoc_CLASS_4", mc.getIntent().getStringExtra("id"));
        assertEquals("Pelvic Balance", ((TextView) mc.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("SVCDoc_MASTER_2", mc.getMaster().getString("id"));

        // Overview: master name and job, the overview page, the top four FAQs, view more in the browser
        View root = mc.getWindow().getDecorView();
        assertEquals("Jun Lee", ((TextView) mc.findViewById(R.id.masterNameTxt)).getText().toString());
        assertEquals("Pilates teacher", ((TextView) mc.findViewById(R.id.masterJobTxt)).getText().toString());
        // The overview page URL is built from the class id and the language, en here.
        assertEquals("https://www.lessons.example/ov/SVCDoc_CLASS_4_en.html",
                shadowOf((WebView) mc.findViewById(R.id.aboutThisClassWeb)).getLastLoadedUrl());
        // FAQs load after the screen opens, so the test waits until four rows are listed.
        Idle.until("four FAQs", () -> Member.list(root, R.id.faqList).getAdapter().getItemCount() == 4);
        // a question opens its answer under it
        View faq = Member.list(root, R.id.faqList).getChildAt(0);
        assertEquals("Who is Waking the Core for?", ((TextView) faq.findViewById(R.id.titleTxt)).getText().toString());
        faq.findViewById(R.id.titleTxt).performClick();
        // Visibility alone is not waited for; the answer's laid-out height must also be above
        // zero.
        Idle.until("the answer open", () -> faq.findViewById(R.id.contentGroup).getVisibility() == View.VISIBLE
                && faq.findViewById(R.id.contentGroup).getLayoutParams().height > 0);
        assertEquals("Anyone can follow Waking the Core.", ((TextView) faq.findViewById(R.id.contentTxt)).getText().toString());
        mc.findViewById(R.id.viewMoreTxt).performClick();
        // Passing null accepts a started intent of any class, here the browser's ACTION_VIEW.
        Intent browser = Member.started(null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The FAQ link carries the app language as lan.
        assertEquals("https://www.lessons.example/faq?lan=en", browser.getDataString());

        // Lessons: in index order (the teaser lesson left out), progress from PAUSED, the recent lesson
        RecyclerView lessons = Member.showLessons(mc, 2);
        // The list starts at lesson 2 because the teaser lesson is left out.
        assertEquals("Pelvic Balance lesson 2", ((TextView) lessons.getChildAt(0).findViewById(R.id.lessonTitleTxt)).getText().toString());
        assertEquals("Pelvic Balance lesson 3", ((TextView) lessons.getChildAt(1).findViewById(R.id.lessonTitleTxt)).getText().toString());
        // The resume point posted at 0.5 shows as 50, the fraction times 100.
        assertEquals(50, ((ProgressBar) lessons.getChildAt(1).findViewById(R.id.elapsedProgress)).getProgress());
        assertEquals("Pelvic Balance lesson 3", ((TextView) mc.findViewById(R.id.recentLessonTxt)).getText().toString());
        // The purchase card shows while the class is not bought.
        assertEquals(View.VISIBLE, mc.findViewById(R.id.purchaseCard).getVisibility());

        // free: a lesson opens the purchase screen with the class id
        lessons.getChildAt(0).performClick();
        Intent purchase = Member.started(PurchaseActivity.class);
        assertEquals("SVCDoc_CLASS_4", purchase.getStringExtra("id"));
        // The purchase screen gets only the class id, with no subtypes extra.
        assertNull(purchase.getStringExtra("subtypes"));

        // after a purchase the class comes back (onNewIntent): the lesson opens the player
        Member.postReceipt("SVCDoc_PRODUCT_CLASS_4");
        // CLEAR_TOP with SINGLE_TOP is how the class screen comes back to its running instance,
        // which reloads on onNewIntent.
        mc.onNewIntent(new Intent(mc, MasterClassActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Waits for the reload to read the posted receipt as a CLASS purchase.
        Idle.until("the class bought", () -> "CLASS".equals(mc.getPurchaseType()));
        assertTrue(mc.isAvailableClass());
        // The lessons tab is shown again so the list rows reflect the purchase.
        Member.showLessons(mc, 2);
        Idle.until("the purchase card hidden", () -> mc.findViewById(R.id.purchaseCard).getVisibility() == View.GONE);

        // watch later on lesson 2 is saved as SEELATER
        View check = Member.list(root, R.id.lessonList).getChildAt(0).findViewById(R.id.checkBtn);
        assertEquals(View.VISIBLE, check.getVisibility());
        // Tapping the check saves a SEELATER preference, polled from the server until
        // userData.checked is true.
        check.performClick();
        Idle.until("SEELATER saved", () -> {
            try {
                JSONArray p = Member.preferences("SVCDoc_LESSON_4_2");
                return p.length() == 1 && p.getJSONObject(0).getJSONObject("userData").getBoolean("checked");
            } catch (Exception e) { throw new AssertionError(e); }
        });

        // The second row is lesson 3, the one with the resume point.
        Member.list(root, R.id.lessonList).getChildAt(1).performClick();
        Intent play = Member.started(LessonPlayerLandscapeActivity.class);
        ArrayList<Bundle> docs = play.getParcelableArrayListExtra("docs");
        // The player gets the listed lessons, two here, with index 1 for the tapped row.
        assertEquals(2, docs.size());
        assertEquals(1, play.getIntExtra("index", -1));
        // The play button opens the recent lesson, lesson 3, at index 1 as well.
        mc.findViewById(R.id.playBtn).performClick();
        assertEquals(1, Member.started(LessonPlayerLandscapeActivity.class).getIntExtra("index", -1));
    }

    static Bundle receipt(String subtype, String classId, long expireDate) {
        Bundle r = new Bundle();
        // The id joins subtype, class id and expiry, so receipts in one history differ; a null
        // class id joins as "null".
        r.putString("id", "SVCDoc_RECEIPT_" + subtype + classId + expireDate);
        r.putString("subtype", subtype);
        r.putString("parentId", classId);
        // The order date is one day (86400000 ms) before now.
        r.putLong("orderDate", System.currentTimeMillis() - 86400000L);
        r.putLong("expireDate", expireDate);
        return r;
    }

    /** The history as the receipts answer gives it (the app's own apply step). */
    static PurchaseHistory history(Bundle... receipts) throws Exception {
        PurchaseHistory h = new PurchaseHistory();
        Bundle resBody = new Bundle();
        resBody.putParcelableArrayList("receipts", new ArrayList<>(java.util.Arrays.asList(receipts)));
        // Calls each declared method whose name starts with applyPurchaseResult, passing the
        // Bundle as the receipts answer, so each such method must take one Bundle argument.
        for (java.lang.reflect.Method m : PurchaseHistory.class.getDeclaredMethods())
            if (m.getName().startsWith("applyPurchaseResult")) m.invoke(h, resBody);
        return h;
    }

    /** isAvailableClass: an unexpired ALL opens every class, an unexpired CLASS only its own, an expired one none. */
    @Test
    public void isAvailableClassForAllClassAndExpiredReceipts() throws Exception {
        // 30L keeps the product a long: 30 × 86400000 = 2592000000 would overflow an int; earlier
        // is one second ago, already expired.
        long later = System.currentTimeMillis() + 30L * 86400000L, earlier = System.currentTimeMillis() - 1000L;
        PurchaseHistory all = history(receipt("ALL", null, later));
        // An unexpired ALL receipt opens a class it does not name.
        assertNotNull(all.isAvailableClass("SVCDoc_CLASS_2"));
        assertEquals("ALL", all.getPurchaseType("SVCDoc_CLASS_2"));
        PurchaseHistory one = history(receipt("CLASS", "SVCDoc_CLASS_1", later));
        assertNotNull(one.isAvailableClass("SVCDoc_CLASS_1"));
        // A CLASS receipt opens only its own parent class.
        assertNull(one.isAvailableClass("SVCDoc_CLASS_2"));
        // With no expired receipt the expired date is an empty string.
        assertEquals("", one.getExpiredDate());
        PurchaseHistory expired = history(receipt("ALL", null, earlier), receipt("CLASS", "SVCDoc_CLASS_2", earlier));
        assertNull(expired.isAvailableClass("SVCDoc_CLASS_2"));
        assertNull(expired.getPurchaseType("SVCDoc_CLASS_2"));
        // Both expired receipts are counted, and neither opens a class.
        assertEquals(2, expired.getExpiredItems().size());
        // both kinds: the class's own receipt comes first
        PurchaseHistory both = history(receipt("ALL", null, later), receipt("CLASS", "SVCDoc_CLASS_1", later));
        // With both kinds unexpired, the class's own receipt decides its type, while other classes
        // fall back to ALL.
        assertEquals("CLASS", both.getPurchaseType("SVCDoc_CLASS_1"));
        assertEquals("ALL", both.getPurchaseType("SVCDoc_CLASS_3"));
    }
}
