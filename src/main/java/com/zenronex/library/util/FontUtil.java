package com.zenronex.library.util;

import android.graphics.Typeface;
import android.util.Log;

import com.zenronex.library.app.LibApp;

import java.util.HashMap;

/**
 * Typefaces loaded from the app's assets, each path loaded once and kept.
 */
public class FontUtil {
	private static final String TAG = FontUtil.class.getSimpleName();
	private static final HashMap<String, Typeface> cache = new HashMap<>();

	/**
	 * @param path asset path such as "fonts/x.otf"
	 * @return the typeface, or null for a null or empty path or a font that does not load
	 */
	public static Typeface getFont(String path) {
		if (path == null || path.isEmpty()) return null;
		synchronized (cache) {
			Typeface tf = cache.get(path);
			if (tf == null) {
				try {
					tf = Typeface.createFromAsset(LibApp.get().getAssets(), path);
					cache.put(path, tf);
				} catch (Exception e) {
					Log.w(TAG, "+ getFont(): cannot load " + path + ": " + e);
				}
			}
			return tf;
		}
	}
}
