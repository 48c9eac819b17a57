package co.pelvibex.PelviBex.comingsoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import co.pelvibex.PelviBex.R;
import co.pelvibex.PelviBex.app.Key;
import co.pelvibex.PelviBex.home.HomeFragmentFree;
import co.pelvibex.PelviBex.home.Launch;
import co.pelvibex.PelviBex.host.Idle;
import co.pelvibex.PelviBex.livedata.ComingSoonViewModel;
import co.pelvibex.PelviBex.main.MainActivity;
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerLandscapeActivity;
import co.pelvibex.PelviBex.player.exoplayer2.ExoPlayerVerticalRecyclerView;
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.StandInAccountStore;
import com.zenronex.library.util.Setting;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Coming-soon tab as MainActivity hosts it: the list, its player, the alarm toggle. */
@RunWith(RobolectricTestRunner.class)
public class ComingSoonTabTest {

    @Before
    public void reset() throws Exception {
        Launch.resetServer();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        StandInAccountStore.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row's bell, once the rows are bound to the list's latest items. */
    private static View bell(ExoPlayerVerticalRecyclerView list) {
        idle();
        Idle.until("the rows bound", () -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notificationRegBtn);
    }

    @Test
    public void alarmToggleSavesTheAlarmOnce() throws Exception {
        String token = Launch.signUp("soon@pelvibex.example");
        MainActivity main = Launch.startFromLauncher();
        Idle.until("the session", () -> Launch.shownIn(main, R.id.homeFragmentContainer) instanceof HomeFragmentFree);
        main.findViewById(R.id.mainMenu2).performClick();
        idle();
        ComingSoonFragment soon = Launch.tab(main, ComingSoonFragment.class);
        Idle.until("the tab's view", () -> soon != null && soon.getView() != null);
        ExoPlayerVerticalRecyclerView list = soon.requireView().findViewById(R.id.comingSoonList);
        Idle.until("the list plays an item", () -> list.getAdapter().getItemCount() == 2 && list.getCurrentItemPosition() >= 0);

        // full screen of the item that plays
        list.findViewById(R.id.fullScreenBtn).performClick();
        String playing = Launch.started(ExoPlayerLandscapeActivity.class).getBundleExtra("doc").getString("id");
        assertEquals("SVCDoc_COMINGSOON_" + (list.getCurrentItemPosition() + 1), playing);

        // two taps while the first is in flight: one request, one toast; the server keeps the alarm
        View first = bell(list);
        first.performClick();
        first.performClick();
        Idle.until("the alarm answer", () -> ShadowToast.shownToastCount() > 0);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Key.INSTANCE.getString(R.string.notification_enabled),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msgTxt)).getText().toString());
        JSONArray alarm = Launch.preferences(token, "SVCDoc_COMINGSOON_1");
        assertEquals(1, alarm.length());
        assertTrue(alarm.getJSONObject(0).getJSONObject("userData").getBoolean("checked"));
        // a reload reads it back
        ComingSoonViewModel model = new ViewModelProvider(main).get(ComingSoonViewModel.class);
        model.getDocsItems().get(0).remove("checked");
        Bundle shown = model.getLiveData().getValue();
        model.request();
        Idle.until("the reload", () -> model.getLiveData().getValue() != shown && model.getDocsItems().get(0).getBoolean("checked"));

        // a second toggle clears it; a failed answer shows its message and changes nothing
        bell(list).performClick();
        Idle.until("the alarm cleared", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(Key.INSTANCE.getString(R.string.notification_disabled),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.msgTxt)).getText().toString());
        assertFalse(Launch.preferences(token, "SVCDoc_COMINGSOON_1").getJSONObject(0).getJSONObject("userData").getBoolean("checked"));
        Launch.signOutAtServer(Setting.getString("accessToken"));
        bell(list).performClick();
        Idle.until("the failed answer", () -> ShadowToast.shownToastCount() == 3);
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
        assertFalse(model.getDocsItems().get(0).getBoolean("checked"));

        // with the app's notifications off the bell offers the notification settings
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        bell(list).performClick();
        idle();
        ConfirmCancelPopUp popUp = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ConfirmCancelPopUp) popUp = (ConfirmCancelPopUp) f;
        popUp.requireView().findViewById(R.id.confirmBtn).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
