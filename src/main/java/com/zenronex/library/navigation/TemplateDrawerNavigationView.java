/*
 * Material NavigationView that acts as its own item-selection listener and closes the hosting
 * drawer when an item is chosen. Every constructor runs init, so the self-registration happens
 * however the view is created, including inflation from XML. Attaching to a window triggers
 * onRefresh. On item selection it closes the drawer only when the view's Context is a
 * BasicActivity, and it always reports the item as handled.
 */
package com.zenronex.library.navigation;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.zenronex.library.template.BasicActivity;

public class TemplateDrawerNavigationView extends NavigationView implements NavigationView.OnNavigationItemSelectedListener {
	String TAG = TemplateDrawerNavigationView.class.getSimpleName();

	//==============================================================================================
	// Inner Classes
	//==============================================================================================

	public interface DrawerListener {
		/**
		 * Callback type for item selections, keyed by the menu item's id.
		 */
		void onDrawerItemSelected(int itemId);
	}

	//==============================================================================================
	// Variables
	//==============================================================================================

	private DrawerListener listener;

	//==============================================================================================
	// Constructors
	//==============================================================================================

	public TemplateDrawerNavigationView(Context context) {
		super(context);
		init();
	}

	public TemplateDrawerNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TemplateDrawerNavigationView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		init();
	}

	//==============================================================================================
	// Local Methods
	//==============================================================================================

	private void init() {
		// NavigationView keeps a single selection listener, so a later outside call to
		// setNavigationItemSelectedListener would replace this handling.
		setNavigationItemSelectedListener(this);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs on each attach, so a view that is removed and added again refreshes again.
		onRefresh();
	}

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public void onRefresh() {
	}

	/**
	 * Replaces any previously set listener; passing null clears it.
	 */
	public void setListener(DrawerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		menuItem.getItemId();
		// getContext() is the activity only when the view was inflated directly with it. A
		// wrapping Context such as a ContextThemeWrapper fails the instanceof check, and the
		// drawer stays open.
		final Context ctx = getContext();

		if (ctx instanceof BasicActivity) {
			((BasicActivity)ctx).closeDrawer();
		}

		// Returning true tells NavigationView to show the item as selected.
		return true;
	}

	//==============================================================================================
	// Local Methods
	//==============================================================================================

	private void showMainActivity() {
	}

	private void showActivity() {
	}

	private void requestStartActivity(String classPath, Bundle extra) {
	}

	//==============================================================================================
	// Event Handlers
	//==============================================================================================

	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.getId();
		}
	};
}
