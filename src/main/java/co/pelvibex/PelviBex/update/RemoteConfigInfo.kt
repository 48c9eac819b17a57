/*
 * Gson-mapped update settings: whether updating is forced, the lowest allowed version string, and
 * a web host.
 */
package co.pelvibex.PelviBex.update

import com.google.gson.annotations.SerializedName

data class RemoteConfigInfo(
    @SerializedName("must_update") val mustUpdate: Boolean,
    @SerializedName("min_version") val minVersion: String,
    @SerializedName("web_host") val webHost: String
)
