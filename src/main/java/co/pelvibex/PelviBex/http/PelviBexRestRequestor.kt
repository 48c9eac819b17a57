package co.pelvibex.PelviBex.http

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.JsonConverter
import com.zenronex.library.util.TextUtil
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's REST client. Every call blocks until the answer is read, so callers run it on
 * Dispatchers.IO. The answer comes back as a Bundle:
 *   resCode    Int, the HTTP status (-1 when no answer was read)
 *   resMessage String, the HTTP status message (or the reason the request failed)
 *   resBody    Bundle, the JSON object of the answer made into Bundles (arrays as ArrayList<Bundle>)
 *   resStr     String, the raw JSON text, only when includeResStr is set
 * Headers are sent as given, so a call that needs the user's session puts
 * "Authorization: Bearer <accessToken>" in its headers itself.
 */
object PelviBexRestRequestor {
    var TAG = PelviBexRestRequestor::class.java.simpleName

    private const val CONNECT_TIMEOUT = 10 * 1000
    private const val READ_TIMEOUT = 30 * 1000

    /**
     * The shared request envelope, like the library's RestRequestor.buildPayload: a header with the
     * device id, and for a signed-in user the user id and the device details. Any exception leaves
     * the header partly filled, but the payload is never null.
     */
    fun buildPayload(): JSONObject {
        val payload = JSONObject()
        try {
            val header = JSONObject()
            payload.put(Key.header, header)
            header.put("device_id", DeviceUtil.getUuid())

            // Device details are only sent for a signed-in user
            val userInfo = Key.getUserInfo()
            if (userInfo != null) {
                header.put("user_id", userInfo.getString(Key.id))
                header.put("maker", Build.MANUFACTURER)
                header.put("news_agency", DeviceUtil.getOperatorName())
                header.put("model_name", Build.MODEL)
                header.put("os_version", Build.VERSION.RELEASE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return payload
    }

    /**
     * True when the transport answered 200 and the answer's header carries the expected code.
     */
    fun isAvailable(response: Bundle?, code: Int = 200): Boolean {
        if (response == null) return false
        if (response.getInt(Key.resCode, -1) != HttpURLConnection.HTTP_OK) return false
        val header = response.getBundle(Key.resBody)?.getBundle(Key.header) ?: return false
        return header.getInt(Key.code, -1) == code
    }

    /**
     * GET: the payload's fields go into the query string.
     */
    fun get(url: String?, headers: JSONObject?, payload: JSONObject?, showDebug: Boolean, includeResStr: Boolean): Bundle? {
        if (url == null) return null
        return request("GET", appendQuery(url, payload), headers, null, showDebug, includeResStr)
    }

    /**
     * POST: the body array is sent when given, otherwise the payload, as JSON.
     */
    fun post(url: String?, headers: JSONObject?, payload: JSONObject?, body: JSONArray?, showDebug: Boolean, includeResStr: Boolean): Bundle? {
        if (url == null) return null
        return request("POST", url, headers, body?.toString() ?: payload?.toString(), showDebug, includeResStr)
    }

    fun put(url: String?, headers: JSONObject?, payload: JSONObject?, body: JSONArray?, showDebug: Boolean, includeResStr: Boolean): Bundle? {
        if (url == null) return null
        return request("PUT", url, headers, body?.toString() ?: payload?.toString(), showDebug, includeResStr)
    }

    fun delete(url: String?, headers: JSONObject?, payload: JSONObject?, body: JSONArray?, showDebug: Boolean, includeResStr: Boolean): Bundle? {
        if (url == null) return null
        return request("DELETE", url, headers, body?.toString() ?: payload?.toString(), showDebug, includeResStr)
    }

    /**
     * Adds each field of the payload as a query parameter; an object or array value is sent as its
     * JSON text. The url may already hold a query.
     */
    private fun appendQuery(url: String, payload: JSONObject?): String {
        if (payload == null || payload.length() == 0) return url
        val builder = Uri.Builder()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (payload.isNull(key)) continue
            builder.appendQueryParameter(key, payload.get(key).toString())
        }
        val query = builder.build().encodedQuery ?: return url
        return url + (if (url.contains("?")) "&" else "?") + query
    }

    private fun request(method: String, url: String, headers: JSONObject?, body: String?, showDebug: Boolean, includeResStr: Boolean): Bundle {
        val response = Bundle()

        if (!DeviceUtil.isNetworkAvailable()) {
            response.putInt(Key.resCode, -1)
            response.putString(Key.resMessage, MyApp.get().getString(R.string.error_network))
            return response
        }

        var conn: HttpURLConnection? = null
        try {
            if (MyApp.onDebug && showDebug) {
                Log.e(TAG, "+ $method url:\n$url")
                if (body != null) Log.e(TAG, "+ body:\n$body")
            }

            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.doInput = true
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            conn.setRequestProperty("Accept", "application/json")

            // Set after the defaults, so a caller's header of the same name replaces them.
            headers?.let {
                val itr = it.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    conn.setRequestProperty(key, it.getString(key))
                }
            }

            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }

            val resCode = conn.responseCode
            response.putInt(Key.resCode, resCode)
            response.putString(Key.resMessage, conn.responseMessage ?: "")

            // An error status carries its answer in the error stream, which may be absent.
            val stream: InputStream? = if (resCode < HttpURLConnection.HTTP_BAD_REQUEST) conn.inputStream else conn.errorStream
            val resStr = stream?.let { readText(it) } ?: ""

            (JsonConverter.readFromJsonString(resStr.trim()) as? Bundle)?.let {
                response.putBundle(Key.resBody, it)
            }
            if (includeResStr) response.putString(Key.resStr, resStr)

            if (MyApp.onDebug && showDebug) {
                Log.i(TAG, "+ response code: $resCode")
                Log.i(TAG, "+ response:\n" + TextUtil.formatIndentedString(response.toString()))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A status read before the failure stays; otherwise the call counts as unanswered.
            if (!response.containsKey(Key.resCode)) response.putInt(Key.resCode, -1)
            response.putString(Key.resMessage, e.toString())
        } finally {
            try {
                conn?.disconnect()
            } catch (ignore: Exception) {
            }
        }

        return response
    }

    private fun readText(stream: InputStream): String {
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            var line: String? = reader.readLine()
            while (line != null) {
                sb.append(line).append('\n')
                line = reader.readLine()
            }
        }
        return sb.toString()
    }
}
