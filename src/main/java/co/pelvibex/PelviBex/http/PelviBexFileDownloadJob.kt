/*
 * Downloads a file with an HTTP GET into the app's document storage and reports success or failure
 * to observers of liveData, as a Bundle holding a boolean under KEY_DOWNLOAD_COMPLETE. request
 * starts one coroutine in the view model scope and does all network and file work on the IO
 * dispatcher, calling the listener at the start and as each chunk arrives. cancel only sets the
 * shared isCancel flag. The copy loop checks that flag after each read, so cancelling stops
 * between chunks and deletes the partial file. A call to request while the previous job is still
 * active is ignored.
 */
package co.pelvibex.PelviBex.http

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.pelvibex.PelviBex.app.Key
import com.zenronex.library.util.DeviceUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PelviBexFileDownloadJob(
    private var urlStr: String,
    private var headerJson: JSONObject?,
    private var payloadJson: JSONObject?,
    private var filename: String,
    private var listener: FileDownloadJobListener?,
    private var showDebug: Boolean
) : ViewModel() {

    companion object {
        val KEY_DOWNLOAD_COMPLETE = "download_complete"
    }

    /**
     * Both callbacks are called from inside the IO-dispatcher block, so they do not run on the
     * main thread.
     */
    interface FileDownloadJobListener {
        fun onStartDownload()

        fun onProgressDownload(progress: Float)
    }

    private lateinit var conn: HttpURLConnection
    private var downloadJob: Deferred<Boolean>? = null
    private var os: OutputStream? = null
    /**
     * Reset to false by each request, so a cancel made before a request does not affect it.
     */
    var isCancel = false
    var TAG = PelviBexFileDownloadJob::class.java.simpleName
    private val response = Bundle()
    var liveData = MutableLiveData<Bundle>()

    fun request() {
        val bundle = Bundle()
        // A duplicate request while the job is running returns without posting anything, so
        // observers get only the running job's result.
        if (downloadJob?.takeIf { it.isActive } != null) {
            return
        }

        // With no network, no coroutine starts and false is posted at once.
        if (!DeviceUtil.isNetworkAvailable()) {
            bundle.putBoolean(KEY_DOWNLOAD_COMPLETE, false)
            liveData.postValue(bundle)
            return
        }

        isCancel = false
        downloadJob = viewModelScope.async {
            // Stays false unless the body is fully copied without cancellation; any exception or
            // non-200 status leaves it false.
            var ret = false
            withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
                try {
                    listener?.onStartDownload()

                    val serverURL = URL(urlStr)
                    conn = serverURL.openConnection() as HttpURLConnection
                    conn.apply {
                        requestMethod = "GET"
                        setRequestProperty("X-M5-API-KEY", "YOUR_M5_API_KEY")
                        // Custom headers are set after the fixed API-key header, so a header with
                        // the same name in headerJson overwrites it.
                        headerJson?.let { headers ->
                            val iterator = headers.keys()

                            while(iterator.hasNext()) {
                                val key = iterator.next()
                                val v = headers.getString(key)

                                setRequestProperty(key, v)
                            }
                        }

                        connect()
                    }

                    var resCode = conn.responseCode
                    // Follow a single permanent redirect without the original headers
                    if (resCode == 308) {
                        val headerLoc: String = conn.getHeaderField("Location")
                        Log.e(TAG, "+ redirected response code: $resCode")
                        Log.e(TAG, "+ redirected url: $headerLoc")
                        conn.disconnect()
                        conn = (URL(headerLoc)
                            .openConnection() as HttpURLConnection)
                        conn.connect()
                        resCode = conn.responseCode
                    }

                    Log.i(TAG, "+ response code: $resCode")
                    response.putInt("resCode", resCode)

                    val output = File(Key.appDocStorage, filename)
                    // On a non-200 status the error body is read only to log it; no file is
                    // written and the result stays false.
                    if (resCode != HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(conn.errorStream))

                        var line: String?
                        val buf = StringBuilder()
                        while (reader.readLine().also { line = it } != null) {
                            buf.append("$line ")
                        }
                        reader.close()
                        Log.e(TAG, "+ error:\n$buf")
                    } else {
                        // This is -1 when the server sends no length, and then no progress is
                        // reported.
                        val totalSize = conn.contentLength
                        val readStream = BufferedInputStream(conn.inputStream)
                        val writeStream = BufferedOutputStream(FileOutputStream(output))
                        val buf = ByteArray(1024)

                        try {
                            var downloadedSize = 0

                            var byteRead: Int
                            while ((readStream.read(buf)
                                    .also { byteRead = it }) != -1
                                && !isCancel) {
                                writeStream.write(buf, 0, byteRead)
                                downloadedSize += byteRead

                                if (totalSize > 0) {
                                    // For example, 1024 of 2048 bytes gives (1024 / 2048) * 100 =
                                    // 50, which is passed to the listener as 50.0.
                                    val progress = (downloadedSize.toDouble() / totalSize.toDouble() * 100).toInt()
                                    listener?.onProgressDownload(progress.toFloat())
                                }
                            }

                            // A cancel seen by the loop condition ends the loop normally, so it is
                            // turned into a failure here.
                            ret = if (isCancel) false else true
                        } catch (e: Exception) {
                            // A read or write error discards the partial file.
                            output.delete()
                            ret = false
                        } finally {
                            readStream.close()
                            writeStream.flush()
                            writeStream.close()

                            // Runs after the streams are closed, so the deleted file is not still
                            // open for writing.
                            if (isCancel) {
                                output.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // conn is lateinit and stays unset if URL parsing or openConnection fails;
                    // touching it then throws, and that exception is swallowed here.
                    try { conn.disconnect() } catch (e: Exception) {}
                }
            }

            // This reuses the bundle created in request and posts from the coroutine, so observers
            // see the same outcome that async returns.
            bundle.putBoolean(KEY_DOWNLOAD_COMPLETE, ret)
            liveData.postValue(bundle)

            bundle.getBoolean(KEY_DOWNLOAD_COMPLETE)
        }
    }

    /**
     * Does not cancel the coroutine itself; the job finishes its current read and then cleans up
     * in the loop's finally block.
     */
    fun cancel() {
        try {
            Log.e(TAG, "+ cancel(): ${downloadJob?.isActive}")
            isCancel = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
