/*
 * Shows each library dialog over a TemplateActivity that LibHost starts with a theme, then checks
 * what the dialog displays and that a tap or hide removes it. Dialogs appear and go through
 * fragment transactions on the main looper, so the tests idle after every show and every tap
 * before asserting. ListDialog's rows exist only after a manual measure and layout.
 */
package com.zenronex.library.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.BasicDialog;
import com.zenronex.library.template.TemplateActivity;
import com.zenronex.library.template.TemplateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class LibDialogsTest {
	private TemplateActivity act;

	@Before
	public void setUp() {
		act = LibHost.start(TemplateActivity.class, null);
	}

	@Test
	public void confirmDialogShowsItsMessageAndATapClosesIt() {
		// A one-element array lets the lambda count calls while the variable itself stays
		// effectively final.
		int[] closed = {0};
		ConfirmDialog dialog = ConfirmDialog.show(act, "Saved", () -> closed[0]++);
		LibHost.idle();
		assertTrue(dialog.getDialog().isShowing());
		assertEquals("Saved", ((TextView) dialog.requireView().findViewById(R.id.msgTxt)).getText().toString());

		// A tap on the dialog's root view dismisses it and runs the close callback exactly once.
		dialog.requireView().performClick();
		LibHost.idle();
		assertFalse(dialog.isAdded());
		assertEquals(1, closed[0]);
	}

	@Test
	public void listDialogReportsTheTappedRow() {
		int[] chosen = {-1};
		ListDialog dialog = ListDialog.show(act, new String[]{"Album", "Camera", "Cancel"}, index -> chosen[0] = index);
		LibHost.idle();
		RecyclerView list = dialog.requireView().findViewById(R.id.list);
		// Nothing lays windows out here, and RecyclerView creates rows only during layout: 480
		// wide exactly and up to 800 high fits all three rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		assertEquals(3, list.getChildCount());
		assertEquals("Camera", ((TextView) list.getChildAt(1).findViewById(R.id.itemTxt)).getText().toString());

		list.getChildAt(1).performClick();
		LibHost.idle();
		// The callback gets the zero-based row index, so "Camera" is 1.
		assertEquals(1, chosen[0]);
		assertFalse(dialog.isAdded());
	}

	@Test
	public void templateDialogShowsItsLayoutUntilHidden() {
		BasicDialog dialog = TemplateDialog.show(act, null);
		LibHost.idle();
		assertTrue(dialog.getDialog().isShowing());
		assertTrue(dialog.requireView().isAttachedToWindow());

		dialog.hide();
		LibHost.idle();
		assertFalse(dialog.isAdded());
		// Hiding again after removal must not throw.
		dialog.hide();
	}
}
