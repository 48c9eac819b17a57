package co.pelvibex.PelviBex.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.HomeFragmentFree;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.popup.ConfirmPopUp;
import co.pelvibex.PelviBex.signin.SignInMainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import kotlin.Unit;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The purchase screen against the backend stand-in, with the served Play Billing library,
 * which finds no store here and so answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    static final PelviBexRestRequestor REST = PelviBexRestRequestor.INSTANCE;

    @Before
    public void resetServer() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /** MainActivity as the launcher reaches it (the intro seen), its background calls answered. */
    public static MainActivity startFromLauncher() {
        return launch().get();
    }

    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Key.INSTANCE.setViewDisable(Key.view_intro);
        Setting.putString("language", "en"); // as the intro stored it for an English device
        Key.INSTANCE.setLanguageResources();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        Idle.until("the session check", () -> Setting.getInt("signInType", -1) != -1);
        return main;
    }

    /** The next activity the app started of that class (earlier ones are passed over). */
    public static Intent started(Class<?> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(cls.getName())) return next;
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    static ConfirmPopUp popUp(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ConfirmPopUp && f.getView() != null) return (ConfirmPopUp) f;
        return null;
    }

    static JSONArray receipts() throws Exception {
        Bundle res = REST.get("https://api.example/v2/buckets/YOUR_BUCKET_ID/receipts",
                new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken")), null, false, true);
        return new JSONObject(res.getString("resStr")).getJSONArray("receipts");
    }

    /**
     * A purchase from the free home's Subscribe: the subscription product from the server on the card;
     * Buy prepares the order at the server, then asks Play Billing, whose unavailable answer
     * reaches the member as the billing error. No receipt, the member stays free.
     */
    @Test
    public void freeMemberSubscribesFromTheHomeAndBillingAnswersUnavailable() throws Exception {
        Launch.signUp("buyer@pelvibex.example");
        MainActivity main = startFromLauncher();
        Idle.until("the free home", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentFree);
        Launch.shownIn(main, R.id.homeFragmentContainer).requireView().findViewById(R.id.subscriptionBtn).performClick();

        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started(PurchaseActivity.class)).setup().get();
        TextView price = purchase.findViewById(R.id.allAccessView).findViewById(R.id.priceTxt);
        Idle.until("the subscription product", () -> price.getText().length() > 0);
        assertEquals("9,900", price.getText().toString());
        assertEquals(Key.INSTANCE.getString(R.string.all_access),
                ((TextView) purchase.findViewById(R.id.allAccessView).findViewById(R.id.titleTxt)).getText().toString());

        purchase.findViewById(R.id.allAccessView).findViewById(R.id.subscriptionBtn).performClick();
        Idle.until("billing's answer shown", () -> popUp(purchase) != null);
        assertEquals(Key.INSTANCE.getString(R.string.error_in_billing),
                ((TextView) popUp(purchase).requireView().findViewById(R.id.titleTxt)).getText().toString());
        assertEquals(Key.SIGN_IN_TYPE_FREE, Setting.getInt("signInType", -1));
        assertEquals(0, receipts().length());
    }

    /**
     * The web checkout, from the purchase screen as LessonFragment opens it (the class id, the
     * purchase type, its receiver): the class product and its class on the card; the card's okBtn
     * opens PaymentWebActivity, which prepares the order at the server and loads the payment page
     * with it; the page's completion URL opens PurchaseCompletionActivity, which finds no receipt of
     * that order in the purchase history (the stand-in's payment page pays nothing) and sends 2001.
     */
    @Test
    public void classPurchaseGoesToTheWebCheckoutAndTheUnpaidOrderIsReported() throws Exception {
        Launch.signUp("web@pelvibex.example");
        MainActivity main = startFromLauncher();
        int[] result = {0};
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) { result[0] = resultCode; }
        };
        Intent open = new Intent(main, PurchaseActivity.class).putExtra("receiver", receiver)
                .putExtra("id", "SVCDoc_CLASS_1").putExtra("subtypes", (String) null);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, open).setup().get();
        View card = purchase.findViewById(R.id.singleClassView);
        Idle.until("the class product", () -> ((TextView) card.findViewById(R.id.priceTxt)).getText().length() > 0);
        assertEquals("19,900", ((TextView) card.findViewById(R.id.priceTxt)).getText().toString());
        assertEquals("Waking the Core", ((TextView) card.findViewById(R.id.classNameTxt)).getText().toString());
        assertEquals("Mina Park", ((TextView) card.findViewById(R.id.masterNameTxt)).getText().toString());

        card.findViewById(R.id.okBtn).performClick();
        Intent toWeb = started(PaymentWebActivity.class);
        assertEquals("SVCDoc_PRODUCT_CLASS_1", toWeb.getStringExtra("id"));
        PaymentWebActivity web = Robolectric.buildActivity(PaymentWebActivity.class, toWeb).setup().get();
        WebView page = web.findViewById(R.id.contentWeb);
        Idle.until("the payment page", () -> shadowOf(page).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("19900", url.getQueryParameter("amount"));
        assertTrue(url.getQueryParameter("param1").startsWith("SVCOrder_"));

        shadowOf(page).getWebViewClient().onPageFinished(page, "https://secureapi.test.eximbay.com/Gateway/BasicProcessor/230/GlobalMobileStep3.jsp");
        Intent toCompletion = started(PurchaseCompletionActivity.class);
        assertEquals(url.getQueryParameter("param1"), toCompletion.getStringExtra("id"));
        PurchaseCompletionActivity done = Robolectric.buildActivity(PurchaseCompletionActivity.class, toCompletion).setup().get();
        TextView msg = done.findViewById(R.id.msgTxt);
        Idle.until("the history checked", () -> Key.INSTANCE.getString(R.string.purchase_failed).contentEquals(msg.getText()));
        assertEquals("( Waking the Core )", ((TextView) done.findViewById(R.id.productNameTxt)).getText().toString());
        done.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2001, result[0]);
        assertEquals(Key.SIGN_IN_TYPE_FREE, Setting.getInt("signInType", -1));
    }

    /**
     * The restore path as MainActivity's resume runs it (the store finds no purchase here), then
     * its verify step with two Purchases the test builds from the store's JSON: each one goes to
     * the server as a Google receipt, then the subscription is acknowledged and the class item
     * consumed (the billing library answers those unconnected). The completion screen confirms
     * the subscription's receipt to its receiver with 2000.
     */
    @Test
    public void storePurchasesAreVerifiedAtTheServerThenAcknowledgedOrConsumed() throws Exception {
        Launch.signUp("restore@pelvibex.example");
        ActivityController<MainActivity> shell = launch();
        MainActivity main = shell.get();
        Idle.until("the free home", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentFree);
        shell.pause().resume(); // back on the main screen as a signed-in member: the restore runs
        Idle.until("the store asked", () -> logged("+ queryPurchasesAsync(): purchases=0, unfinished=0").size() == 1);
        InAppManager manager = main.inAppManager;

        HashMap<String, Bundle> products = new HashMap<>();
        HashMap<String, Purchase> purchases = new HashMap<>();
        for (String[] p : new String[][] {{"pelvibex_all_monthly", "SVCDoc_PRODUCT_ALL", "GPA.0001"}, {"pelvibex_class_2", "SVCDoc_PRODUCT_CLASS_2", "GPA.0002"}}) {
            products.put(p[0], product(p[1]));
            purchases.put(p[0], new Purchase(new JSONObject().put("orderId", p[2]).put("packageName", main.getPackageName())
                    .put("productId", p[0]).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "token-" + p[2]).put("acknowledged", false).toString(), "signature"));
        }
        ArrayList<ArrayList<Bundle>> failed = new ArrayList<>();
        manager.verifyPurchase(products, purchases, f -> { failed.add(f); return Unit.INSTANCE; });
        Idle.until("both verified", () -> !failed.isEmpty());
        assertEquals(0, failed.get(0).size());

        JSONArray kept = receipts();
        assertEquals(2, kept.length());
        JSONObject all = kept.getJSONObject(0).getString("subtype").equals("ALL") ? kept.getJSONObject(0) : kept.getJSONObject(1);
        assertEquals("GPA.0001", all.getString("receiptCode"));
        assertEquals("token-GPA.0001", all.getJSONObject("userData").getString("purchaseToken"));
        assertEquals(Collections.nCopies(2, "processingPurchases() billingResult.responseCode : " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
                logged("processingPurchases() billingResult.responseCode : "));

        int[] result = {0};
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) { result[0] = resultCode; }
        };
        Intent completion = new Intent(main, PurchaseCompletionActivity.class).putExtra("id", all.getString("id")).putExtra("receiver", receiver);
        PurchaseCompletionActivity done = Robolectric.buildActivity(PurchaseCompletionActivity.class, completion).setup().get();
        Idle.until("the receipt confirmed", () -> Setting.getInt("signInType", -1) == Key.SIGN_IN_TYPE_PAID);
        done.findViewById(R.id.confirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, result[0]);
    }

    /**
     * Signed out, the purchase screen (as the master class opens it) shows the class product, but
     * Buy leads to sign-in, and a receipt call without a session fails at the server, so the
     * purchase's product is reported as not verified and nothing is finished in the store.
     */
    @Test
    public void signedOutBuyLeadsToSignInAndAReceiptWithoutSessionFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(app, PurchaseActivity.class).putExtra("id", "SVCDoc_CLASS_3")).setup().get();
        View card = purchase.findViewById(R.id.singleClassView);
        Idle.until("the class product", () -> purchase.getSingleClassProduct() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's one-second click guard
        card.findViewById(R.id.subscriptionBtn).performClick();
        assertNotNull(started(SignInMainActivity.class));

        HashMap<String, Bundle> products = new HashMap<>();
        HashMap<String, Purchase> purchases = new HashMap<>();
        products.put("pelvibex_class_3", purchase.getSingleClassProduct());
        purchases.put("pelvibex_class_3", new Purchase(new JSONObject().put("orderId", "GPA.0003").put("productId", "pelvibex_class_3")
                .put("purchaseState", 0).put("purchaseToken", "token-GPA.0003").toString(), "signature"));
        ArrayList<ArrayList<Bundle>> failed = new ArrayList<>();
        purchase.inAppManager.verifyPurchase(products, purchases, f -> { failed.add(f); return Unit.INSTANCE; });
        Idle.until("the receipt sent", () -> !failed.isEmpty());
        assertEquals(Collections.singletonList(purchase.getSingleClassProduct()), failed.get(0));
        assertEquals(Collections.emptyList(), logged("processingPurchases()"));
    }

    static List<String> logged(String start) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.startsWith(start)) found.add(item.msg);
        return found;
    }

    /** The server's product doc as the product list answers it. */
    static Bundle product(String id) throws Exception {
        Bundle res = REST.get("https://api.app.example/v2/buckets/SVCBucket_676229477912576/docs",
                null, REST.buildPayload().put("types", "PRODUCT"), false, false);
        for (Bundle d : res.getBundle("resBody").<Bundle>getParcelableArrayList("docs")) if (id.equals(d.getString("id"))) return d;
        throw new AssertionError(id);
    }
}
