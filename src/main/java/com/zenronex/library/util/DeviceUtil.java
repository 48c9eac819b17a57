package com.zenronex.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import com.zenronex.library.app.LibApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Facts about the app and the device, read through the application context from LibApp.
 */
public class DeviceUtil {
	private static final String KEY_UUID = "deviceUuid";
	// The ANDROID_ID that a whole batch of old devices shared, so it identifies nothing.
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/**
	 * The label of the application as the launcher shows it, or null when the package cannot be
	 * read.
	 */
	public static String getAppName() {
		try {
			Context ctx = LibApp.get();
			ApplicationInfo info = ctx.getApplicationInfo();
			return ctx.getPackageManager().getApplicationLabel(info).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * versionName from the manifest, or null when the package cannot be read.
	 */
	public static String getAppVersionName() {
		try {
			Context ctx = LibApp.get();
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A stable id for this install: derived from ANDROID_ID when the device has a usable one,
	 * otherwise random. Made once and kept in Setting, so it never changes afterwards.
	 */
	public static synchronized String getUuid() {
		String uuid = Setting.getString(KEY_UUID);
		if (uuid != null && !uuid.isEmpty()) return uuid;

		String androidId = null;
		try {
			androidId = Settings.Secure.getString(LibApp.get().getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		if (androidId != null && !androidId.isEmpty() && !BROKEN_ANDROID_ID.equals(androidId)) {
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
		} else {
			uuid = UUID.randomUUID().toString();
		}
		Setting.putString(KEY_UUID, uuid);
		return uuid;
	}

	/**
	 * Name of the mobile network operator, "" when there is none (no SIM, tablet).
	 */
	public static String getOperatorName() {
		try {
			TelephonyManager tm = (TelephonyManager) LibApp.get().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) return "";
			String name = tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True when an active network is connected.
	 */
	public static boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) LibApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * False when the user has blocked this app's notifications in the system settings.
	 */
	public static boolean isAppNotificationEnabled() {
		return NotificationManagerCompat.from(LibApp.get()).areNotificationsEnabled();
	}
}
