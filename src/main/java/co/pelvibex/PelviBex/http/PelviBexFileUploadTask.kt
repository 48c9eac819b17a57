/*
 * Sends a multipart/form-data POST on an AsyncTask worker thread: the text fields of a JSON
 * payload first, then one file or a map of files, and then a closing boundary. doInBackground
 * opens the connection and writes every part through the shared `os` stream by way of
 * sendParameters and sendFile, then reads the reply into the shared `response` Bundle under
 * "resCode" and "resBody". The listener hears of the start on the UI thread, gets progress from
 * the worker thread while each file is written, and receives the Bundle or a cancel notice at the
 * end. `conn` and `os` are lateinit and are only set inside doInBackground, so sendFile and the
 * parameter writers rely on that method having opened the stream first.
 */
package co.pelvibex.PelviBex.http

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.MyApp
import com.zenronex.library.app.LibApp
import com.zenronex.library.util.DeviceUtil
import com.zenronex.library.util.JsonConverter
import com.zenronex.library.util.TextUtil
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

//================================================================================
class PelviBexFileUploadTask : AsyncTask<Void, Void, Bundle?> {
//================================================================================

    var TAG = PelviBexFileUploadTask::class.java.simpleName!!
    //============================================================================
    companion object {
        /**
         * Returns a new empty JSONObject to fill and pass as payloadJson; doInBackground returns
         * null when the payload is null, so a payload is needed even if it has no fields.
         */
        fun buildPayload(): JSONObject {
            return JSONObject()
        }
    }


    //============================================================================
    interface FileUploadTaskListener {
        fun onStartUpload()
        /**
         * Called from the worker thread inside sendFile, not on the UI thread; the value is a
         * whole-number percent held in a float, such as 40.0.
         */
        fun onProgressUpload(progressPercent:Float)
        /**
         * Receives null when urlStr or payloadJson was null, otherwise the Bundle with "resCode"
         * and "resBody".
         */
        fun onFinishUpload(resBundle: Bundle?)
        fun onCancelUpload()
    }




    //============================================================================
    //  INSTANCE VARIABLES
    //============================================================================
    private lateinit var conn: HttpURLConnection
    /**
     * Request body stream, taken from `conn` in doInBackground; every multipart writer below
     * writes to it in sequence.
     */
    private lateinit var os: OutputStream

    /**
     * One Bundle per task, filled by doInBackground and returned on every path except the early
     * null returns.
     */
    private val response = Bundle()
    private val twoHyphens = "--"
    /**
     * Each part starts with twoHyphens + boundary, so delimiter lines read "--##<package name>##",
     * and the last one adds a trailing "--".
     */
    private val boundary:String = "##" + MyApp.get().packageName + "##"

    //------------------------------------------------------------------------
    private var urlStr: String? = null
    private var headerJson: JSONObject? = null
    private var payloadJson: JSONObject? = null
    private var fileParam: String? = null
    private var filePath: String? = null
    /**
     * Used only when fileParam is null; maps each form field name to a file path.
     */
    private var fileParamList: HashMap<String, String>? = null
    /**
     * One content type is sent for every file part, including all entries of fileParamList.
     */
    private var fileContentType = "image/png"
    private var listener: FileUploadTaskListener? = null
    private var showDebug = false

    //----------------------------------------------------------------------------
    // uploads a single file under the given parameter name
    //----------------------------------------------------------------------------
    constructor(
            urlStr: String?,
            headerJson: JSONObject?,
            payloadJson: JSONObject?,
            fileParam: String,
            filePath: String,
            fileContentType: String?,
            listener: FileUploadTaskListener?,
            showDebug: Boolean = false) {

        // Single-file form: fileParam is set, so doInBackground takes the single-file branch and
        // ignores fileParamList.
        this.urlStr = urlStr
        this.headerJson = headerJson
        this.payloadJson = payloadJson
        this.fileParam = fileParam
        this.filePath = filePath
        // A null or empty type leaves the "image/png" default in place.
        if(fileContentType != null && fileContentType.isNotEmpty()) this.fileContentType = fileContentType
        this.listener = listener
        this.showDebug = showDebug
    }

    //----------------------------------------------------------------------------
    // uploads several files, keyed by parameter name
    //----------------------------------------------------------------------------
    constructor(
            urlStr: String?,
            headerJson: JSONObject?,
            payloadJson: JSONObject?,
            fileParams: HashMap<String, String>,
            fileContentType: String?,
            listener: FileUploadTaskListener?,
            showDebug: Boolean = false) {

        // Multi-file form: fileParam stays null, so doInBackground walks fileParams and skips any
        // entry whose path is null.
        this.urlStr = urlStr
        this.headerJson = headerJson
        this.payloadJson = payloadJson
        this.fileParamList = fileParams
        if(fileContentType != null && fileContentType.isNotEmpty()) this.fileContentType = fileContentType
        this.listener = listener
        this.showDebug = showDebug
    }



    //============================================================================
    override fun onPreExecute() {
    //============================================================================
        if(listener != null) {
            listener!!.onStartUpload()
        }
    }

    //============================================================================
    override fun doInBackground(vararg params: Void?): Bundle? {
    //============================================================================
        if(urlStr == null) return null
        if(payloadJson == null) return null

        // With no network, the task reports resCode -1 and a localized message without opening a
        // connection.
        if(!DeviceUtil.isNetworkAvailable()) {
            response.putInt("resCode", -1)

            val resBody = Bundle()
            resBody.putString("resMessage", MyApp.get().getString(R.string.error_network))
            response.putParcelable("resBody", resBody)

            return response
        }

        try {
            if(MyApp.onDebug && showDebug) {
                //---------------
                // [for debug]
                Log.e(TAG, "+ url:\n" + urlStr)
                Log.e(TAG, "+ payload:\n" + payloadJson?.toString(3))
                Log.e(TAG, "+ fileParam : filePath:\n" + fileParam + " : " + filePath)
                Log.e(TAG, "+ fileParamList:\n" + TextUtil.formatIndentedString(listOf(fileParamList).toString()))
            }

            val url = URL(urlStr)
            // The scheme decides the cast; a URL with another scheme such as ftp yields a
            // connection that is not an HttpURLConnection, and the cast failure is caught below.
            if(url.protocol == "https") {
                conn = url.openConnection() as HttpsURLConnection
            }
            else {
                conn = url.openConnection() as HttpURLConnection
            }
            //--------------------------------------------
            // doInput/doOutput -> read the response and send the data to the server.
            conn.requestMethod = "POST"
            conn.doInput = true
            conn.doOutput = true
            conn.readTimeout = 1 * 60 * 1000 // 60 seconds
            conn.connectTimeout = 1 * 60 * 1000   // 60 seconds

            //--------------------------------------------
            conn.setRequestProperty("Connection", "Keep-Alive")
            // The boundary declared here has to match the delimiter lines written by
            // sendParameters and sendFile.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-M5-API-KEY", "YOUR_API_KEY")

            // Caller headers are applied after the fixed ones; setRequestProperty replaces the
            // value, so a key such as "Accept" in headerJson overrides the default.
            if(headerJson != null) {
                var itr = headerJson!!.keys()
                while (itr.hasNext()) {
                    val key = itr.next()
                    val value = headerJson!!.getString(key)
                    conn.setRequestProperty(key, value)
                }
            }

            conn.connect()
            os = conn.outputStream

            // Text fields go before the file parts, in the JSONObject's key order.
            if(payloadJson != null) sendParameters(payloadJson!!)

            // A set fileParam wins; the map is used only when no single file was given.
            if(fileParam != null) {
                sendFile(fileParam!!, filePath)
            }
            else if (fileParamList != null) {
                var paramKeys = fileParamList!!.keys
                for(paramKey in paramKeys) {
                    val path = fileParamList!![paramKey]
                    if(path != null) sendFile(paramKey, path)
                }
            }

            //--------------------------------------------
            val cut = twoHyphens + boundary + twoHyphens + "\r\n"
            // Closing delimiter "--" + boundary + "--" ends the multipart body; it is written once
            // after all parts.
            os.write(cut.toByteArray())

            os.flush()
            os.close()


            //--------------------------------------------
            val resCode = conn.responseCode
            response.putInt("resCode", resCode)
            if(LibApp.onDebug && showDebug) {
                //---------------
                // [for debug]
                Log.i(TAG, "+ response code: " + resCode)
            }

            //--------------------------------------------
            // read response
            //--------------------------------------------
            val sb = StringBuilder()

            // For status 400 and above the reply body is read from the error stream, so those
            // replies reach the else branch below.
            val iptStm: InputStream = (if (resCode >= 400) conn.errorStream else null) ?: conn.inputStream
            val ipt = InputStreamReader(iptStm)
            val reader = BufferedReader(ipt)

            // Lines are joined with one trailing space each, so a reply of "a\nb" becomes "a b ".
            var line: String? = reader.readLine()
            while (line != null) {
                sb.append(line + " ")
                line = reader.readLine()
            }
            val resStr = sb.toString()
            reader.close()

            //--------------------------------------------
            // put values to bundle
            //--------------------------------------------
            response.putInt("resCode", resCode)

            // Only exactly 200 is parsed as JSON; a 201 goes to the else branch with the raw text
            // in "resError". If the converter result is not a Bundle, the cast throws and the
            // catch block below handles it.
            if (resCode == 200) {
                val resBody = JsonConverter.readFromJsonString(resStr) as Bundle
                response.putParcelable("resBody", resBody)
            }
            else {
                val resBody = Bundle()

                // The message carries the status, for example the error_response text followed by
                // "(404)".
                resBody.putString("resMessage", LibApp.get().getString(R.string.error_response) + "(" + resCode + ")")
                resBody.putString("resError", resStr)
                response.putParcelable("resBody", resBody)
            }

            if(MyApp.onDebug && showDebug) {
                //---------------
                // [for debug]
                if (resStr.startsWith("{")) { // JSONObject
                    // Pretty-printing is tried only when the text begins with "{" or "[", so
                    // plain-text replies are not logged here.
                    Log.i(TAG, "+ resStr:\n" + JSONObject(resStr).toString(3))
                } else if (resStr.startsWith("[")) { // JSONArray
                    Log.i(TAG, "+ resStr:\n" + JSONArray(resStr).toString(3))
                }
            }
        }
        catch(e: Exception) {
            e.printStackTrace()

            //--------------------------------------------
            // put values to bundle
            //--------------------------------------------
            val resBody = Bundle()
            // On an exception, "resCode" inside resBody is the string "-1"; the int "resCode" on
            // `response` keeps any value set before the failure.
            resBody.putString("resCode", "-1")
            resBody.putString("resMessage", e.toString())
            response.putParcelable("resBody", resBody)
        }
        finally {
            //--------------------------------------------
            try {
                // If the exception came before `conn` was assigned, the lateinit access throws and
                // is swallowed here.
                conn.disconnect()
            } catch (ignore: Exception) {
            }
        }

        return response
    }

    //============================================================================
    override fun onPostExecute(response: Bundle?) {
    //============================================================================
        if(listener != null) {
            // AsyncTask runs this on the UI thread only when the task was not cancelled.
            listener!!.onFinishUpload(response)
        }
    }

    //============================================================================
    override fun onCancelled() {
    //============================================================================
        Log.i(TAG, "+ onCancelled():")

        if(listener != null) {
            // Runs instead of onPostExecute after cancel, so the listener gets either a finish
            // call or a cancel call.
            listener!!.onCancelUpload()
        }
    }

    //============================================================================
    fun abortUpload() {
    //============================================================================

        try {
            // cancel(true) interrupts the worker, and disconnect closes the socket so a blocked
            // write or read ends; if no connection was opened yet, the lateinit access throws and
            // is printed.
            cancel(true)
            conn.disconnect()
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    //============================================================================
    private fun sendParameters(name: String, value: String) {
    //============================================================================
        var s = twoHyphens + boundary + "\r\n"
        // Writes a single text part in the same layout as the JSONObject overload: delimiter,
        // disposition header, blank line, value.
        os.write(s.toByteArray())

        s = "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
        os.write(s.toByteArray())

        s = "\r\n" + value + "\r\n"
        os.write(s.toByteArray())

        os.flush()
    }

    //============================================================================
    private fun sendParameters(params: JSONObject) {
    //============================================================================
        var s: String

        // Each key becomes its own form-data part with no Content-Type header; getString turns
        // non-string values into text.
        var itr = params.keys()
        while(itr.hasNext()) {
            val key = itr.next()
            val value = params.getString(key)

            s = twoHyphens + boundary + "\r\n"
            (os).write(s.toByteArray())

            s = "Content-Disposition: form-data; name=\"" + key + "\"\r\n"
            os.write(s.toByteArray())

            s = "\r\n" + value + "\r\n"
            (os).write(s.toByteArray())

            os.flush()
        }
    }

    //============================================================================
    fun sendFile(fileParam: String, filePath: String?) {
    //============================================================================
        var fis: FileInputStream? = null
        try {
            // Only the text after the last '/' is sent as the name: "/sdcard/a/pic.png" gives
            // "pic.png", and a path with no slash gives the whole path because -1 + 1 is 0. A null
            // path throws here and is rethrown.
            var si = filePath!!.lastIndexOf('/') + 1
            val fileName = filePath.substring(si)

            //--------------------------------------------
            var s = "" + twoHyphens + boundary + "\r\n"
            (os).write(s.toByteArray())
            
            s = "Content-Type: " + fileContentType + "\r\n"
            (os).write(s.toByteArray())

            s = "Content-Transfer-Encoding: binary\r\n"
            (os).write(s.toByteArray())

            s = "Content-Disposition: form-data; name=\"" + fileParam + "\"; fileName=\"" + fileName + "\"\r\n"
            (os).write(s.toByteArray())
            
            s = "\r\n"
            (os).write(s.toByteArray())

            //--------------------------------------------
            fis = FileInputStream(filePath)
            // available() is used as the file size and as the divisor for progress.
            var totalBytes = fis.available()
            Log.e(TAG, "+ sendFile(): uploading: " + fileName + " / " + totalBytes + "(" + TextUtil.formatFileSize(totalBytes.toLong()) + ")")

            val CHUNKSIZE = 1024
            // A file smaller than 1024 bytes gets a buffer of its own size; an empty file gets a
            // zero-length buffer, the first read returns 0, and the loop writes no bytes.
            var bufferSize = Math.min(totalBytes, CHUNKSIZE)
            var buffer = ByteArray(bufferSize)

            //--------------------------------------------
            // read a bunch of bytes and write them
            var bytesRead = fis.read(buffer, 0, bufferSize)
            var uploadedBytes = 0
            while (bytesRead > 0) {
                (os).write(buffer, 0, bytesRead)

                uploadedBytes += bytesRead
                if(listener != null) {
                    // With 2500 bytes, the reports are 40.0 after 1024, 81.0 after 2048 and 100.0
                    // after 2500, because the value is cut to an int first.
                    listener!!.onProgressUpload((uploadedBytes.toDouble() / totalBytes * 100).toInt().toFloat())
                }

                // When available() reaches 0, a read of length 0 returns 0 and the loop stops.
                bytesRead = fis.read(buffer, 0, Math.min(fis.available(), CHUNKSIZE))
            }
            // Ends the file data with CRLF before the next delimiter line.
            val ENDF = "\r\n"
            (os).write(ENDF.toByteArray())

            (os).flush()
            fis.close()

            Log.e(TAG, "+ sendFile(): uploaded: " + fileName)
        } catch(e: Exception) {
            // Errors are passed on, so doInBackground stops the upload and reports the failure.
            e.printStackTrace()
            throw e
        } finally {
            try {
                // Closes the stream when an exception came before the close above.
                fis?.close()
            } catch (ignore: Exception) {
            }
        }
    }


}
