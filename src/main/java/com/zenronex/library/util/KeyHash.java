package com.zenronex.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * The key hash that Facebook and other SDKs ask to register: Base64 of the SHA-1 of the signing
 * certificate.
 */
public class KeyHash {

	/**
	 * Hashes of all signing certificates, comma separated, or null when the package has none or
	 * cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getKeyHash(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			Signature[] signatures;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
			} else {
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				signatures = info.signatures;
			}
			if (signatures == null || signatures.length == 0) return null;

			StringBuilder sb = new StringBuilder();
			for (Signature signature : signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				if (sb.length() > 0) sb.append(',');
				sb.append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
