/*
 * Checks a preferences response for success at both the transport and header levels, and takes no
 * further action on success.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.os.Bundle

internal suspend fun watchHistorySetResult(response: Bundle) {
    try {
        val resCode = response.getInt("resCode", -1)
        val resMessage = response.getString("resMessage")
        // If resBody is missing, the !! throws, and the catch block takes over.
        val resBody = response.getBundle("resBody")!!
        if (resCode == 200) {
            val header = resBody.getBundle("header")!!
            val code = header.getInt("code")
            val version = header.getString("version")
            val message = header.getString("message")
            if (code == 200) {

            }
        }
    } catch (e: Exception) {
        // Exceptions are printed and swallowed, so this function never throws to its caller.
        e.printStackTrace()
        e.message
    }
}
