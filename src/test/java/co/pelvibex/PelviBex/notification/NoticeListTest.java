/*
 * Signs a new member up, opens the My tab from the main screen and follows its notification button
 * into the notice list. It then checks the list's tab title, its two rows with their titles and
 * dates, and that tapping a row's title fires a view intent for the notice page with the app
 * language in its query.
 */
package co.pelvibex.PelviBex.notification;

import static co.pelvibex.PelviBex.home.Launch.shownIn;
import static co.pelvibex.PelviBex.home.Launch.signUp;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.startFromLauncher;
import static co.pelvibex.PelviBex.purchase.PurchaseTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.my.MyFragmentFree;
import co.pelvibex.PelviBex.purchase.PurchaseTest;
import com.google.android.material.tabs.TabLayout;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice box as the member's My tab opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {
    /**
     * The tests borrow this PurchaseTest instance's server reset and sign-out, so each one starts
     * from the same server data and with no signed-in user.
     */
    private final PurchaseTest base = new PurchaseTest();

    @Before
    public void resetServer() throws Exception {
        base.resetServer();
    }

    @After
    public void signOutFirebase() {
        base.signOutFirebase();
    }

    /** The notices of type NOTICE from the server, titled in the app language; each opens the notice page. */
    @Test
    public void myTabOpensTheNoticesEachOpeningItsPage() throws Exception {
        signUp("notices@pelvibex.example");
        MainActivity main = startFromLauncher();
        main.findViewById(R.id.mainMenu3).performClick();
        Idle.until("the my tab", () -> shownIn(main, R.id.myFragmentContainer) instanceof MyFragmentFree);
        shownIn(main, R.id.myFragmentContainer).requireView().findViewById(R.id.notificationBtn).performClick();
        // Robolectric only records the activities that are started, so the test builds
        // NotificationListActivity itself from the intent the button started.
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class, started(NotificationListActivity.class)).setup().get();

        assertEquals("Notices", ((TabLayout) notices.findViewById(R.id.listTabLayout)).getTabAt(0).getText().toString());
        Idle.until("the notices listed", () -> {
            RecyclerView list = notices.findViewById(R.id.notificationList);
            // The wait ends once both expected rows are attached; a null list means the view is
            // not there yet.
            return list != null && list.getChildCount() == 2;
        });
        RecyclerView list = notices.findViewById(R.id.notificationList);
        assertEquals("Service notice", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Update", ((TextView) list.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        // Ten characters is the length of the yyyy.MM.dd shape: 4 + 1 + 2 + 1 + 2.
        assertEquals(10, ((TextView) list.getChildAt(0).findViewById(R.id.dateView)).getText().length()); // yyyy.MM.dd

        list.getChildAt(1).findViewById(R.id.titleView).performClick();
        // The application shadow hands back the intent that the row click recorded, in place of
        // opening the page.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.lessons.example/notice?lan=en", page.getDataString());
    }
}
