package co.pelvibex.PelviBex.purchase;

import static co.pelvibex.PelviBex.purchase.PurchaseTest.REST;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.receipts;
import static co.pelvibex.PelviBex.home.Launch.shownIn;
import static co.pelvibex.PelviBex.home.Launch.signUp;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.startFromLauncher;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.livedata.PurchaseHistory;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.my.MyFragmentFree;
import co.pelvibex.PelviBex.setting.SettingActivity;
import com.zenronex.library.util.Setting;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase history, and the rules of PurchaseHistory it shows. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {
    private final PurchaseTest base = new PurchaseTest();

    @Before
    public void resetServer() throws Exception {
        base.resetServer();
    }

    @After
    public void signOutFirebase() {
        base.signOutFirebase();
    }

    /**
     * The purchase history from Settings (the My tab's settings button): the member's receipts, posted by the
     * test's own calls, in the active list (the class first, with its master and class, each with
     * its end date); no expired receipt.
     */
    @Test
    public void settingsShowTheMembersReceipts() throws Exception {
        signUp("history@pelvibex.example");
        MainActivity main = startFromLauncher();
        // Each product becomes one receipt with its own receiptCode, for example
        // "order-SVCDoc_PRODUCT_ALL", sent with the signed-up member's access token.
        for (String product : new String[] {"SVCDoc_PRODUCT_ALL", "SVCDoc_PRODUCT_CLASS_2"})
            REST.post("https://api.example/v2/orders/google/receipt",
                    new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken")),
                    REST.buildPayload().put("productId", product).put("receiptCode", "order-" + product), null, false, true);
        // The expected end dates are taken from the server's stored expireDate, not computed by
        // the test.
        JSONArray kept = receipts();

        main.findViewById(R.id.mainMenu3).performClick();
        // The tab switch completes asynchronously, so the settings button is looked up only once
        // MyFragmentFree is hosted.
        Idle.until("the my tab", () -> shownIn(main, R.id.myFragmentContainer) instanceof MyFragmentFree);
        shownIn(main, R.id.myFragmentContainer).requireView().findViewById(R.id.settingBtn).performClick();
        // Clicks only record the start intent, so started() fetches it and Robolectric builds the
        // activity. The history screen at the next step is built the same way.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();
        setting.findViewById(R.id.purchaseHistoryBtn).performClick();
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, started(PurchaseHistoryActivity.class)).setup().get();

        RecyclerView active = history.findViewById(R.id.noExpiredList);
        // Rows are bound after the history loads; two children means both posted receipts arrived.
        Idle.until("the receipts listed", () -> active.getChildCount() == 2);
        // The CLASS receipt sorts ahead of ALL, the order the second test checks on the model.
        View classRow = active.getChildAt(0), allRow = active.getChildAt(1);
        assertEquals("Jun Lee (The Art of Breath)", ((TextView) classRow.findViewById(R.id.masterNameTxt)).getText().toString());
        assertEquals(date(kept, "CLASS"), ((TextView) classRow.findViewById(R.id.dateTxt)).getText().toString());
        assertEquals(date(kept, "ALL"), ((TextView) allRow.findViewById(R.id.dateTxt)).getText().toString());
        assertEquals("End date", ((TextView) allRow.findViewById(R.id.dateTypeTxt)).getText().toString());
        // With no expired receipt, the expired list is empty and shows its not-exist text, while
        // the active list hides its own.
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.expiredList)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.expiredListNotExistTxt).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.noExpiredListNotExistTxt).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.purchaseGuideTxt).getVisibility());
    }

    /**
     * Returns the first receipt of that subtype with its expireDate formatted as the screen shows
     * it, or fails naming the subtype.
     */
    private static String date(JSONArray receipts, String subtype) throws Exception {
        for (int i = 0; i < receipts.length(); i++)
            if (subtype.equals(receipts.getJSONObject(i).getString("subtype")))
                return Key.INSTANCE.getSDF_DATE().format(new Date(receipts.getJSONObject(i).getLong("expireDate")));
        throw new AssertionError(subtype);
    }

    /**
     * Carries only the fields fed to PurchaseHistory here; parentId ties a CLASS receipt to its
     * class.
     */
    private static Bundle receipt(String id, String subtype, String parentId, long expireDate) {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("subtype", subtype);
        b.putString("parentId", parentId);
        b.putLong("expireDate", expireDate);
        return b;
    }

    /**
     * The split by expiry and what the app reads from it: a receipt past its expireDate goes to
     * the expired list; classes sort first; an active ALL opens every class, an active CLASS its
     * own; any ALL or CLASS receipt, expired or not, makes a purchasing user, none or another
     * subtype does not.
     */
    @Test
    public void receiptsSplitByExpiryAndGiveTheMemberType() {
        // day is 86,400,000 ms: r1 ended a day ago, r2 ends tomorrow, and r3's expireDate of 0 is
        // past but it stays active as an OTHER subtype.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        PurchaseHistory h = new PurchaseHistory();
        Bundle body = new Bundle();
        ArrayList<Bundle> list = new ArrayList<>();
        list.add(receipt("r1", "ALL", null, now - day));
        list.add(receipt("r2", "CLASS", "SVCDoc_CLASS_1", now + day));
        list.add(receipt("r3", "OTHER", null, 0));
        body.putParcelableArrayList("receipts", list);
        // The $pelvibex suffix is how Kotlin names an internal member for Java; the body's
        // "receipts" list is read.
        h.applyPurchaseResult$pelvibex(body);

        assertEquals(2, h.getNoExpiredItems().size());
        assertEquals("r2", h.getNoExpiredItems().get(0).getString("id")); // CLASS first
        assertEquals("r3", h.getNoExpiredItems().get(1).getString("id")); // another subtype never expires
        assertEquals("r1", h.getExpiredItems().get(0).getString("id"));
        assertTrue(h.getExpiredItems().get(0).getBoolean("expired"));
        // assertSame shows the very Bundle that was passed in comes back, matched by its parentId.
        assertSame(list.get(1), h.isAvailableClass("SVCDoc_CLASS_1"));
        assertNull(h.isAvailableClass("SVCDoc_CLASS_2")); // the ALL receipt expired
        // Empty while the only ALL receipt has expired.
        assertEquals("", h.getExpiredDate());
        // Expired receipts are still found by id.
        assertSame(list.get(0), h.hasReceipt("r1"));
        assertTrue(h.isPurchasingUser());

        // The body still holds this same list object, so refilling it gives the next apply only
        // r4.
        list.clear();
        list.add(receipt("r4", "OTHER", null, now + day));
        h.applyPurchaseResult$pelvibex(body);
        assertFalse(h.isPurchasingUser());
        // The earlier expired r1 is gone, so each apply replaces the previous split rather than
        // adding to it.
        assertTrue(h.getExpiredItems().isEmpty());
        body.putParcelableArrayList("receipts", new ArrayList<>());
        h.applyPurchaseResult$pelvibex(body);
        assertFalse(h.isPurchasingUser());
        // After an empty list, r4 from the prior apply is no longer found.
        assertNull(h.hasReceipt("r4"));
    }
}
