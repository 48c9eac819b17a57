/*
 * Declares what the screen hosting a navigation drawer offers: registering a drawer listener,
 * adjusting status-bar transparency, installing a drawer menu fragment, and opening or closing the
 * drawer.
 */
package com.zenronex.library.navigation;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public interface DrawerHostInterface {
	void setDrawerListener(DrawerLayout.DrawerListener listener);
	void updateStatusBarTransparency(float alphaFactor);
	void initDrawerMenu(Fragment drawerMenu, boolean enable, boolean listener, boolean muteRequest);
	void openDrawer();
	void closeDrawer();
}
