/*
 * Checks the response to a watch-continue save. When both the resCode and the code in the body's
 * header are 200, it sends a local ACTION_UPDATE_WATCH_CONTINUE broadcast.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.pelvibex.PelviBex.app.Key

class WatchContinueSetApply(
    private val context: Context?,
    private val response: Bundle?
) {
    fun run() {
        // A null response, body, header or context throws through !! and is caught below, so any
        // such failure only prints a stack trace and sends no broadcast.
        try {
            val resCode = response!!.getInt("resCode", -1)
            val resMessage = response.getString("resMessage")

            val resBody = response.getBundle("resBody")!!
            if (resCode == 200) {
                val header = resBody.getBundle("header")!!
                val code = header.getInt("code")
                val apiVersion = header.getString("version")
                val message = header.getString("message")
                if (code == 200) {
                    val intent = Intent(Key.ACTION_UPDATE_WATCH_CONTINUE)
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
