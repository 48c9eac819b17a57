/*
 * Tests two popup widgets on a started TemplateActivity. DropDownSelector opens a list popup on a
 * tap and shows the chosen entry in place of its hint. AnchorPopMenu shows a group of buttons for
 * an anchor view and reports the tapped one by index. The application shadow's latest popup window
 * gives the tests the PopupWindow that was shown, so they can click its views directly and check
 * that it closes.
 */
package com.zenronex.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.TemplateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class PopupWidgetsTest {
	private Activity act;

	@Before
	public void setUp() {
		act = LibHost.start(TemplateActivity.class, null);
	}

	private static PopupWindow latestPopup() {
		// The shadow keeps only the most recently shown popup, so this is called right after the
		// action that opens one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void dropDownSelectorPicksAnEntryFromItsPopup() {
		DropDownSelector selector = new DropDownSelector(act, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.hint, "Region").addAttribute(R.attr.drawBorder, "true").build());
		act.setContentView(selector);
		// Labels and sub-values are parallel arrays matched by index. With -1 as the last
		// argument, nothing is shown yet and the hint stays visible.
		selector.setEntries("Region", new String[]{"Seoul", "Busan", "Jeju"}, new String[]{"02", "051", "064"}, -1);
		int[] picked = {-1};
		selector.setDropDownSelectorListener((s, index) -> picked[0] = index);
		LibHost.idle();
		assertEquals(View.VISIBLE, selector.findViewById(R.id.hintTxt).getVisibility());

		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP, with no ACTION_DOWN before it, is enough to open the popup.
		selector.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.popList);
		assertEquals(3, list.getAdapter().getCount());

		// The click goes to a row view built by the adapter, not through the ListView, so the
		// row's own handler selects the entry, closes the popup and notifies the listener.
		list.getAdapter().getView(2, null, list).performClick();
		assertFalse(popup.isShowing());
		assertEquals(2, picked[0]);
		assertEquals("Jeju", selector.getSelectedItem());
		assertEquals("064", selector.getSelectedSubItem());
		assertEquals("Jeju", ((TextView) selector.findViewById(R.id.mainTitleTxt)).getText().toString());
		// INVISIBLE rather than GONE keeps the hint's space in the layout.
		assertEquals(View.INVISIBLE, selector.findViewById(R.id.hintTxt).getVisibility());
	}

	@Test
	public void anchorPopMenuReportsTheTappedItemByIndex() {
		View anchor = new View(act);
		// The anchor is set as the content view so it is attached to a window when the menu is
		// shown against it.
		act.setContentView(anchor);
		AnchorPopMenu menu = new AnchorPopMenu(act);
		menu.addMenu(0, "Edit");
		// Both calls pass 0 as the first argument, yet "Delete" is reported as 1, so the reported
		// index follows the order of addMenu calls, not that argument.
		menu.addMenu(0, "Delete");
		int[] clicked = {-1};
		menu.setListener(index -> clicked[0] = index);

		menu.show(anchor);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		// The content view's children are the Buttons, in addMenu order.
		ViewGroup items = (ViewGroup) popup.getContentView();
		assertEquals("Delete", ((Button) items.getChildAt(1)).getText().toString());
		items.getChildAt(1).performClick();
		assertEquals(1, clicked[0]);

		// hide closes the same PopupWindow that show opened.
		menu.hide();
		assertFalse(popup.isShowing());
	}
}
