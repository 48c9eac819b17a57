package co.pelvibex.PelviBex.player.brightcove

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import co.pelvibex.PelviBex.app.MyApp

/**
 * Tells the players whether a request is worth sending.
 */
class Network {

    /**
     * True when the active network reaches the internet. A null context reads through the
     * application context.
     */
    fun isAvailableNetworkCheck(context: Context?): Boolean {
        val cm = (context ?: MyApp.get()).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        // Without capabilities for the active network, fall back to its connection state.
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }
}
