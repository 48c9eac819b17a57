/*
 * Shared key constants plus a small store for the user's profile. The profile is kept as JSON text
 * in Setting under "userInfo", and getUserInfo caches it as a Bundle. All three user-info methods
 * synchronize on the class, so the cache and the stored text change together.
 */
package com.zenronex.library.app;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.zenronex.library.R;
import com.zenronex.library.util.JsonConverter;
import com.zenronex.library.util.Setting;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class LibKey {
	public static final String ACTION_RECEIVED_PUSH = "com.ACTION_RECEIVED_PUSH",
			ACTION_START_ACTIVITY = "com.ACTION_START_ACTIVITY";
	public static final int RESULT_CLEAR_HISTORY = 2000, RESULT_AUTHORIZED_PHONE_NUM = 2001, RESULT_REFRESH = 2002;
	public static final String allowAutoLogin = "allowAutoLogin", allowPush = "allowPush";

	public static final String FirebaseStorageUrl = "gs://firebase-bucket.example";

	public static String fontPathNormal = "fontPathNormal", fontPathMedium = "fontPathMedium", fontPathBold = "fontPathBold";

	public static String TAG = "LibKey";

	/*****  activity result ************************************************************************/
	public static final int REQUEST_GALLERY = 1001;

	public static final String title = "title", body = "body", className = "className", args = "args";
	public static final String  result = "result", resStr = "resStr", retMsg = "retMsg", retCode = "retCode", resBody = "resBody";
	public static final String jsonData = "jsonData";

	private static Bundle userInfo;

	public static synchronized void saveUserInfo(JSONObject json) {
		if(json == null) return;
		try {
			// toString(3) stores pretty-printed JSON indented by three spaces.
			Setting.putString("userInfo", json.toString(3));
			// Clearing the cache makes the next getUserInfo parse the text just saved.
			userInfo = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges only Integer and String values into the stored record, so other value types are
	 * skipped. For example, {"name":"A","age":3,"vip":true} updates name and age but leaves vip
	 * untouched. If the stored text does not parse as a JSON object, the exception is printed and
	 * nothing is saved.
	 */
	public static synchronized void updateUserInfo(JSONObject json) {
		if(json == null) return;
		try {
			JSONObject savedUserInfo = new JSONObject(Setting.getString("userInfo"));
			Iterator<String> iterator = json.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				if(json.get(key) instanceof Integer) {
					savedUserInfo.put(key, json.getInt(key));
				} else if(json.get(key) instanceof String) {
					savedUserInfo.put(key, json.getString(key));
				}
			}
			// This is a nested call under the same class lock, which Java monitors allow, and it
			// also resets the cache.
			saveUserInfo(savedUserInfo);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized Bundle getUserInfo() {
		// Parsed once and cached until the next save; like the writers, this method is
		// synchronized.
		if(userInfo == null) userInfo = (Bundle) JsonConverter.readFromJsonString(Setting.getString("userInfo"));
		return userInfo;
	}

	public static File getDebugStorage() {
		File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/"+LibApp.get().getString(R.string.app_name));
		// mkdirs returns false when the directory already exists, so the exists check separates
		// that case from a real failure. On failure the method returns null.
		if(!directory.mkdirs() && !directory.exists()) {
			Log.d(TAG, "+ getStorageDir(): fail to create directory");
			directory = null;
		}
		return directory;
	}
}
