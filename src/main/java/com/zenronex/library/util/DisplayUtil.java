package com.zenronex.library.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenronex.library.app.LibApp;

public class DisplayUtil {

	/**
	 * Lets the content draw under a transparent status bar; the layout keeps room for it only
	 * where it asks (fitsSystemWindows).
	 */
	public static void setTransparentStatusBar(Window window) {
		if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		View decor = window.getDecorView();
		decor.setSystemUiVisibility(decor.getSystemUiVisibility()
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * dp to whole pixels for the app's display, rounded to the nearest pixel.
	 */
	public static int DpToPx(float dp) {
		DisplayMetrics metrics = LibApp.get() != null ? LibApp.get().getResources().getDisplayMetrics()
				: Resources.getSystem().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}
}
