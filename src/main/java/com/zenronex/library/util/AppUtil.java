package com.zenronex.library.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.zenronex.library.app.LibApp;

/**
 * Hands a link to another app. Started from the application context, so always as a new task.
 */
public class AppUtil {

	/**
	 * Opens the url in a browser; a url without a scheme is taken as http.
	 *
	 * @return false for a null or empty url or when no app can open it
	 */
	public static boolean runBrowserApp(String url) {
		if (url == null || url.trim().isEmpty()) return false;
		url = url.trim();
		if (Uri.parse(url).getScheme() == null) url = "http://" + url;
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens a mail app writing to the address; takes a "mailto:" link or a bare address.
	 */
	public static boolean runEmailApp(String mailto) {
		if (mailto == null || mailto.trim().isEmpty()) return false;
		mailto = mailto.trim();
		if (!mailto.startsWith("mailto:")) mailto = "mailto:" + mailto;
		return start(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto)));
	}

	private static boolean start(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			LibApp.get().startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
