/*
 * Starts a themed TemplateActivity and checks the shared screen helpers. The title bar sets its
 * text, shows the left button only for a nonzero icon and becomes the action bar. A newer icon
 * toast cancels the older one, and two loading-dialog requests keep one dialog that one dismiss
 * removes. TitledFragment counts refresh calls to show that a RefreshableFragment refreshes once
 * on creation only when asked to.
 */
package com.zenronex.library.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.widget.RefreshableFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class BasicScreensTest {
	private TemplateActivity act;

	@Before
	public void setUp() {
		act = LibHost.start(TemplateActivity.class, null);
	}

	/** A screen with the title bar the library's layouts carry. */
	public static class TitledFragment extends RefreshableFragment {
		/**
		 * The number of refresh calls, read directly by the tests.
		 */
		int refreshes;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// This sets the inherited contentView as well as returning the view, and the
			// fragment's title bar works from it.
			contentView = inflater.inflate(R.layout.template_web_activity, container, false);
			return contentView;
		}

		@Override
		public void refresh() {
			refreshes++;
		}
	}

	@Test
	public void activityTitleBarSetsTitleAndButtonsAndBecomesTheActionBar() {
		act.setContentView(R.layout.template_web_activity);
		// With all three icons 0, the left button is GONE.
		act.setTitleBar("Notice", 0, 0, 0);
		assertEquals("Notice", ((TextView) act.findViewById(R.id.titleTxt)).getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.titleLeftBtn0).getVisibility());
		assertNotNull(act.getSupportActionBar());

		// A nonzero left icon makes the left button visible.
		act.setTitleBar("Back", R.drawable.ic_arrow_back_white_24dp, 0, 0);
		assertEquals(View.VISIBLE, act.findViewById(R.id.titleLeftBtn0).getVisibility());
	}

	@Test
	public void toastsCarryTheMessageAndOnlyTheLatestIconToastStays() {
		// Passing true here gives LENGTH_SHORT.
		act.showToast("Saved", true);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

		act.showToast(R.drawable.ic_arrow_back_white_24dp, "First", false);
		Toast first = ShadowToast.getLatestToast();
		// The message comes from a string resource, and the newer icon toast cancels the earlier
		// one, so only the latest stays.
		act.showToast(R.drawable.ic_arrow_back_white_24dp, R.string.cancel, true);
		Toast second = ShadowToast.getLatestToast();
		assertEquals(act.getString(R.string.cancel), ((TextView) second.getView().findViewById(R.id.msgTxt)).getText().toString());
		assertTrue(org.robolectric.Shadows.shadowOf(first).isCancelled());
	}

	/** Two quick requests show one loading dialog, and one dismiss takes it away. */
	@Test
	public void aLoadingDialogAskedForTwiceShowsOnceAndOneDismissRemovesIt() {
		act.showLoadingDialog(null, true);
		act.showLoadingDialog(null, true);
		// Idling lets both pending show transactions run before counting.
		LibHost.idle();
		assertEquals(1, loadingDialogs());
		act.dismissLoadingDialog();
		LibHost.idle();
		assertEquals(0, loadingDialogs());
	}

	/**
	 * Counts LoadingDialog fragments in the activity's fragment manager; a correct run gives 0 or
	 * 1.
	 */
	private int loadingDialogs() {
		int n = 0;
		for (Fragment f : act.getSupportFragmentManager().getFragments()) {
			if (f instanceof BasicActivity.LoadingDialog) n++;
		}
		return n;
	}

	@Test
	public void fragmentRefreshesOnceOnInitAndSetsItsTitleBar() {
		TitledFragment fragment = new TitledFragment();
		// With refresh-on-init set, adding the fragment calls refresh once, and commitNow makes
		// that happen before the assert.
		fragment.setRefreshOnInit(true);
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertEquals(1, fragment.refreshes);

		fragment.setTitleBar("Profile", R.drawable.ic_arrow_back_white_24dp, 0, 0);
		assertEquals("Profile", ((TextView) fragment.requireView().findViewById(R.id.titleTxt)).getText().toString());
		// The fragment's title bar also gives the host activity an action bar.
		assertNotNull(act.getSupportActionBar());

		fragment.showToast(R.string.error_response, false);
		assertEquals(act.getString(R.string.error_response), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshableFragmentWaitsWhenNotAskedToRefresh() {
		TitledFragment fragment = new TitledFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		// Without setRefreshOnInit, adding the fragment calls refresh zero times.
		assertEquals(0, fragment.refreshes);
	}
}
