/*
 * Sends JSON payloads to a server as form-encoded POST requests and wraps the result in an Android
 * Bundle. buildPayload creates the standard {"header": {...}} object with the device id and, for a
 * signed-in user, device details; callers add their own fields and pass it to requestPost.
 * requestPost catches exceptions raised while sending or reading. A null url returns null; offline
 * state, success, non-200 status codes and caught exceptions all come back as a "resBody" Bundle,
 * whose "retCode" and "retMsg" describe any failure.
 */
package com.zenronex.library.http;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zenronex.library.R;
import com.zenronex.library.app.LibApp;
import com.zenronex.library.app.LibKey;
import com.zenronex.library.util.DeviceUtil;
import com.zenronex.library.util.JsonConverter;
import com.zenronex.library.util.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RestRequestor {
    private static String TAG = "RestRequestor";

    /**
     * Returns the payload even when a step fails. The header is attached to the payload before it
     * is filled, so an exception part-way, such as a missing user_id, keeps the fields already set
     * and skips the rest.
     */
    public static JSONObject buildPayload() {
        JSONObject payload = null;

        try {
            payload = new JSONObject();
            JSONObject header = new JSONObject();
            payload.put("header", header);
            header.put("device_id", DeviceUtil.getUuid());

            // Device details are only sent for a signed-in user
            if (LibKey.getUserInfo() != null) {
                header.put("user_id", LibKey.getUserInfo().getInt("user_id"));
                header.put("maker", Build.MANUFACTURER);
                header.put("news_agency", DeviceUtil.getOperatorName());
                header.put("model_name", Build.MODEL);
                header.put("os_version", Build.VERSION.RELEASE);
            }
        } catch (Exception e) {
        }

        return payload;
    }

    /**
     * Returns a Bundle holding a nested "resBody" Bundle and, when includeResStr is set, the raw
     * response text under "resStr". A retCode of "-2" means no network, and "-1" means a non-200
     * status or a caught exception. The debug flag enables logging only when LibApp.onDebug is
     * also set.
     */
    public static Bundle requestPost(String url, JSONObject payload, boolean debug, boolean includeResStr) {
        Bundle bundle = new Bundle();
        HttpURLConnection conn = null;

        // Both early exits happen before any connection is opened, so nothing needs disconnecting.
        if (url == null) return null;

        // 네트워크 연결 상태 확인
        if (!DeviceUtil.isNetworkAvailable()) {
            Bundle resBody = new Bundle();

            resBody.putString("retCode", "-2");
            resBody.putString("retMsg", "인터넷 연결 상태를 확인해 주십시요.");
            bundle.putParcelable("resBody", resBody);

            return bundle;
        }

        try {
            // toString(3) pretty-prints with three-space indentation, so the JSON that is sent
            // contains newlines and spaces. A null payload sends an empty body.
            String param = payload != null ? payload.toString(3) : null;

            if (LibApp.onDebug && debug) {
                Log.e(TAG, "+ url:\n" + url);
                Log.e(TAG, "+ payload:\n" + param);
            }

            //  Connection
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both timeouts are 10 seconds. When one expires the call throws, and the catch block
            // reports it as retCode "-1".
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer =  new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            // Uri.Builder percent-encodes the JSON into a single form field, "jsonData=...", with
            // quotes as %22, spaces as %20 and newlines as %0A. This matches the form-urlencoded
            // Content-Type set above.
            if (param != null) {
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("jsonData", param);
                param = builder.build().getEncodedQuery();

                if (param != null) writer.write(param);
            }

            // The body must be fully written and closed before getResponseCode, which sends the
            // request and waits for the reply.
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            final int responseCode = conn.getResponseCode();
            if (LibApp.onDebug && debug) Log.i(TAG, "+ response code: " + responseCode);

            // 응답 읽기
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) sb.append(line + " ");
			String response = sb.toString();
			br.close();

            if (responseCode == 200) {
                // If the converter returns something other than a Bundle, the cast throws and the
                // catch block replaces the result with a retCode "-1" error.
                Bundle resBody = (Bundle)JsonConverter.readFromJsonString(response);
                bundle.putParcelable("resBody", resBody);

                if (LibApp.onDebug && debug) Log.i(TAG, "+ response:\n" + TextUtil.formatIndentedString(bundle.toString()));
            } else {
                final Bundle resBody = new Bundle();

                resBody.putString("retCode", "-1");
                // For example, status 204 gives the error_response text followed by "(204)".
                resBody.putString("retMsg", LibApp.get().getString(R.string.error_response) + "(" + responseCode + ")");
                bundle.putParcelable("resBody", resBody);

                if (LibApp.onDebug && debug) Log.i(TAG, "+ response:\n" + TextUtil.formatIndentedString(bundle.toString()));
            }

            if (includeResStr) {
                bundle.putString("resStr", response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        	final Bundle resBody = new Bundle();

            resBody.putString("retCode", "-1");
            // ex.toString() gives the exception class name plus its message. Putting it under
            // "resBody" replaces any value stored before the failure.
            resBody.putString("retMsg", ex.toString());

            bundle.putParcelable("resBody", resBody);
        } finally {
    		// Runs on every path through the try, including failures, and ignores errors thrown by
    		// disconnect itself.
    		if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
    	}

        return bundle;
    }

}
