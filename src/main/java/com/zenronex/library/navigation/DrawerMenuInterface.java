/*
 * Declares the callbacks for a drawer menu's open and close events.
 */
package com.zenronex.library.navigation;

public interface DrawerMenuInterface {
	void onOpen();
	void onClose();
}
