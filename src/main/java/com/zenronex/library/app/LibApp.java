/*
 * Application subclass that stores itself in a static field during onCreate, turns both debug
 * flags off unless the installed package is marked debuggable, and then calls initApp for start-up
 * work. get() returns that instance, which is null before onCreate runs and after onTerminate.
 */
package com.zenronex.library.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.zenronex.library.util.DeviceUtil;

public class LibApp extends MultiDexApplication {
	public static boolean onDebug = true, onTest = true;
	public static String TAG;
	protected static LibApp libApp;

	@Override
	public void onCreate() {
		super.onCreate();
		TAG = getClass().getSimpleName();
		// If the package info cannot be read, isDebuggable falls back to false, so both flags end
		// up off.
		if(!isDebuggable()) onDebug = onTest = false;
		libApp = this;
		// initApp runs after libApp is assigned, so an override can already call get().
		initApp();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		libApp = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public static LibApp get() { return libApp; }

	private boolean isDebuggable() {
		PackageManager pm = getPackageManager();
		boolean debuggable = false;
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), 0);
			debuggable =  0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (Exception e) {}
		return debuggable;
	}

	public void initApp() {
		Log.i(TAG, "+ initApp(): " + DeviceUtil.getAppName());
	}
}
