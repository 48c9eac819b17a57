package co.pelvibex.PelviBex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;
import co.pelvibex.PelviBex.home.HomeFragmentFree;
import co.pelvibex.PelviBex.home.HomeFragmentPaid;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.purchase.PurchaseCompletionActivity;
import co.pelvibex.PelviBex.signin.SignInBackendFragment;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.intro.SplashActivity;
import co.pelvibex.PelviBex.livedata.BannerViewModel;
import co.pelvibex.PelviBex.livedata.ComingSoonViewModel;
import co.pelvibex.PelviBex.livedata.EditorPickViewModel;
import co.pelvibex.PelviBex.livedata.MastersViewModel;
import co.pelvibex.PelviBex.livedata.TopTeaserViewModel;
import co.pelvibex.PelviBex.http.PelviBexRestRequestor;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zenronex.library.util.Setting;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The main shell: MainActivity reached from the launcher as the app starts it (the
 * intro seen before), against the backend stand-in (stubs/server): four tabs, the Brightcove
 * public config stored, no session, and the home tab's lists filled from the server's seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Before
    public void resetServer() throws Exception {
        Launch.resetServer();
    }

    /** Runs the main looper while the app's calls on Dispatchers.IO take real time. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ActivityController<MainActivity> startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Key.INSTANCE.setViewDisable(Key.view_intro); // the intro was seen on an earlier start
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the splash starts the next screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle(3000);
        return main;
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    /**
     * Signed in: a Firebase stand-in user registered at the server by the app's own sign-up call;
     * the shell's session check (/v2/firebase/auth, code 1010) stores the access token, and the
     * private player config follows. No receipt: the member stays free.
     */
    @Test
    public void signedInShellChecksTheSessionAndReadsThePrivateConfig() throws Exception {
        Launch.signUp("shell@pelvibex.example");
        PelviBexRestRequestor rest = PelviBexRestRequestor.INSTANCE;

        ActivityController<MainActivity> shell = startFromLauncher();
        Idle.until("the session check, then the free home", () -> Launch.shownIn(shell.get(), R.id.homeFragmentContainer) instanceof HomeFragmentFree);
        // recreated (a configuration change): one sign-in check again, and the pages restored are the ones updated below
        MainActivity main = shell.recreate().get();
        Idle.until("the session check, then the pages", () -> ((ViewPager2) main.findViewById(R.id.menuFragmentPager)).getAdapter() != null);
        assertTrue(Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentFree);

        assertNotNull(Setting.getString("accessToken"));
        assertEquals("shell@pelvibex.example", Key.INSTANCE.getUserInfo().getString("email"));
        assertEquals("6000000000001", Setting.getString("accountId_private"));
        assertEquals("BCpkPrivatePolicy001", Setting.getString("policyId_private"));
        assertEquals(4, ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().size());
        Bundle my = rest.get("https://api.example/v2/my",
                new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken")), null, false, false);
        assertTrue(rest.isAvailable(my, 200));
        // the push token went to /devices and belongs to the session's user
        Bundle devices = rest.get("https://apiv2.service.example/v2/devices",
                new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken")), null, false, true);
        JSONArray mine = new JSONObject(devices.getString("resStr")).getJSONArray("devices");
        assertEquals(1, mine.length());
        assertEquals("FCM", mine.getJSONObject(0).getString("type"));

        // free member: the free home; a receipt confirmed by the completion screen, then the
        // purchase-complete broadcast swaps in the paid home and my tab
        assertEquals(Key.SIGN_IN_TYPE_FREE, Setting.getInt("signInType", -1));
        Bundle posted = rest.post("https://api.example/v2/orders/google/receipt",
                new JSONObject().put("Authorization", "Bearer " + Setting.getString("accessToken")),
                rest.buildPayload().put("productId", "SVCDoc_PRODUCT_ALL").put("receiptCode", "test-purchase"), null, false, true);
        Bundle receipt = new Bundle();
        receipt.putString("id", new JSONObject(posted.getString("resStr")).getJSONObject("receipt").getString("id"));
        Robolectric.buildActivity(PurchaseCompletionActivity.class,
                new Intent(main, PurchaseCompletionActivity.class).putExtras(receipt)).setup();
        Idle.until("the completion screen confirms the receipt", () -> Setting.getInt("signInType", -1) == Key.SIGN_IN_TYPE_PAID);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Key.INSTANCE.getACTION_PURCHASE_COMPLETE()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentPaid);
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SignInBackendFragment).count());
    }

    @Test
    public void signedOutShellHasFourTabsAndTheHomeListsFromTheServer() throws Exception {
        MainActivity main = startFromLauncher().get();

        BottomNavigationView nav = main.findViewById(R.id.navigation);
        assertEquals(4, nav.getMenu().size());
        assertEquals(R.id.mainMenu0, nav.getSelectedItemId());
        for (int i = 0; i < 4; i++) assertTrue(nav.getMenu().getItem(i).getTitle().length() > 0);

        // signed out: no session; the player's public config came from /v2/brightcove/noauthconfig
        assertNull(Setting.getString("accessToken"));
        assertEquals("6000000000001", Setting.getString("accountId_public"));
        assertEquals("BCpkPublicPolicy001", Setting.getString("policyId_public"));

        ViewModelProvider models = new ViewModelProvider(main);
        ArrayList<Bundle> teasers = models.get(TopTeaserViewModel.class).getDocsItems();
        assertEquals(3, teasers.size());
        assertEquals("SVCDoc_CLASS_1", teasers.get(0).getString("id"));
        assertEquals("Waking the Core", teasers.get(0).getBundle("title").getString("en")); // unescaped title JSON

        MastersViewModel masters = models.get(MastersViewModel.class);
        assertEquals(2, masters.getMasterItems().size());
        assertEquals(4, masters.getClassItems().size());
        assertEquals(3, masters.getCategoryItems().size());
        assertEquals("SVCCategory_1", masters.getCategoryItems().get(0).getString("id")); // orderBy userData.index ASC

        assertEquals(4, models.get(EditorPickViewModel.class).getDocsItems().size());
        assertEquals(2, models.get(ComingSoonViewModel.class).getDocsItems().size());
        assertEquals(3, models.get(BannerViewModel.class).getDocsItems().size());

        // the show-tab broadcast moves the bottom navigation and the pager
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Key.INSTANCE.getACTION_SHOW_TAB()).putExtra("id", R.id.mainMenu2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mainMenu2, nav.getSelectedItemId());
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.menuFragmentPager)).getCurrentItem());
    }
}
