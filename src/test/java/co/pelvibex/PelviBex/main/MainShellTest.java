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
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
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
import org.json.JSONObject;
import com.zenronex.library.util.Setting;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J3, the main shell: MainActivity reached from the launcher as the app starts it (the
 * intro seen before), against the backend stand-in (stubs/server): four tabs, the Brightcove
 * public config stored, no session, and the home tab's lists filled from the server's seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Before
    public void resetServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/stand-in/reset").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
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

    private static MainActivity startFromLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Key.INSTANCE.setViewDisable(Key.view_intro); // the intro was seen on an earlier start
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the splash starts the next screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(3000);
        return main;
    }

    @After
    public void signOutFirebase() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    @Test
    public void signedOutShellHasFourTabsAndTheHomeListsFromTheServer() throws Exception {
        MainActivity main = startFromLauncher();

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
    }
}
