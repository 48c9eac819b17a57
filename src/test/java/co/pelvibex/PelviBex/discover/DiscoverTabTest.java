/*
 * Drives the app from the launcher into MainActivity, opens the Discover tab and waits until its
 * list fragment is shown in the discover container. It then checks the number of category rows and
 * each row's master count. Last, it taps the first master of the second row and checks the class
 * id handed to the class activity. The server is reset before each test, so the seed data behind
 * the counts is the same on every run.
 */
package co.pelvibex.PelviBex.discover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.master_class.MasterClassActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Discover tab as MainActivity hosts it: the masters grouped by category, a master opening its class. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {

    @Before
    public void reset() throws Exception {
        Launch.resetServer();
    }

    /**
     * Reads the master count of row i from the adapter of that row's nested list. The && in the
     * wait below calls it only once three rows exist.
     */
    private static int masters(LinearLayout categories, int i) {
        RecyclerView list = categories.getChildAt(i).findViewById(R.id.mastersCategoryList);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void mastersByCategoryOpenTheirClass() {
        MainActivity main = Launch.startFromLauncher();
        // The main looper is idled after the tab click so that the tab's fragment work runs before
        // the wait starts polling for the list fragment.
        main.findViewById(R.id.mainMenu1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Idle.until("the list in the tab", () -> Launch.shownIn(main, R.id.discoverFragmentContainer) instanceof DiscoverListFragment);
        LinearLayout categories = Launch.shownIn(main, R.id.discoverFragmentContainer).requireView().findViewById(R.id.masterListContainer);
        // the seed: Core holds Mina Park, Breathing Jun Lee, Posture nobody
        Idle.until("one container a category", () -> categories.getChildCount() == 3 && masters(categories, 0) == 1);
        assertEquals(1, masters(categories, 1));
        assertEquals(0, masters(categories, 2));

        RecyclerView second = categories.getChildAt(1).findViewById(R.id.mastersCategoryList);
        // Idling here lets the second row's list lay out its item views, so that getChildAt(0)
        // returns the first master rather than null.
        shadowOf(Looper.getMainLooper()).idle();
        second.getChildAt(0).performClick();
        assertEquals("SVCDoc_CLASS_2", Launch.started(MasterClassActivity.class).getStringExtra("id"));
    }
}
