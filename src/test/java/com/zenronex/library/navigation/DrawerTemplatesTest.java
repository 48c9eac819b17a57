/*
 * Builds a drawer layout by hand inside TemplateActivity and checks three things: initDrawerMenu
 * puts the menu fragment in the container, widens the container to the screen and keeps the drawer
 * locked closed. The drawer unlocks only while it is open, and a menu item tap closes it and locks
 * it again. LibHost.settle steps each animation, because nothing draws here.
 */
package com.zenronex.library.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenronex.library.LibHost;
import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.template.TemplateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibApp.class)
public class DrawerTemplatesTest {

	@Test
	public void drawerMenuOpensInItsContainerAndAMenuItemClosesIt() {
		TemplateActivity act = LibHost.start(TemplateActivity.class, null);
		DrawerLayout drawer = new DrawerLayout(act);
		// The library's own ids are used, and the later asserts show that initDrawerMenu finds the
		// container through them.
		drawer.setId(R.id.drawerLayout);
		TemplateDrawerNavigationView nav = new TemplateDrawerNavigationView(act);
		drawer.addView(nav, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout menuContainer = new FrameLayout(act);
		menuContainer.setId(R.id.drawerMenuContainer);
		// The width of 300 is only a starting value; the assert below shows initDrawerMenu
		// replaces it with the full display width.
		drawer.addView(menuContainer, new DrawerLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		act.setContentView(drawer);

		TemplateDrawerMenuFragment menu = new TemplateDrawerMenuFragment();
		act.initDrawerMenu(menu, true, true, false);
		// Idling lets the fragment transaction commit, so the menu has a view and a parent.
		LibHost.idle();
		assertSame(menuContainer, menu.requireView().getParent());
		assertEquals(act.getResources().getDisplayMetrics().widthPixels, menuContainer.getLayoutParams().width);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

		act.openDrawer();
		LibHost.settle(drawer);
		assertTrue(act.isDrawerOpen());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));

		// Item id 7 is added at run time, and performIdentifierAction returns true when the menu
		// handles it.
		nav.getMenu().add(0, 7, 0, "Home");
		assertTrue(nav.getMenu().performIdentifierAction(7, 0));
		LibHost.settle(drawer);
		assertFalse(act.isDrawerOpen());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
	}
}
