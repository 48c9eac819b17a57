/*
 * Decides whether and how to run a Play Core in-app update by comparing the installed version name
 * with a minimum version from MyRemoteConfig. getRequestCode picks immediate, flexible or none,
 * and that code both selects the update type and is passed to startUpdateFlowForResult.
 * startUpdate begins a flow, handleUpdate resumes an interrupted immediate one or reports a
 * finished flexible download, and completeUpdate installs it. registerListener must run first,
 * because the stored callback is lateinit.
 */
package co.pelvibex.PelviBex.update

import android.app.Activity
import co.pelvibex.PelviBex.BuildConfig
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability


class UpdateManager(private val activity: Activity) : InstallStateUpdatedListener {
    companion object {
        /**
         * The activity gets these back as requestCode after a flow started here; 0 means no
         * update, and it stops both flows early.
         */
        const val REQUEST_CODE_FLEXIBLE_UPDATE = 35945
        const val REQUEST_CODE_IMMEDIATE_UPDATE = 35946
        const val REQUEST_CODE_UPDATE_NOT_AVAILABLE = 0


    }

    /**
     * Set only by registerListener; reading it before that throws
     * UninitializedPropertyAccessException despite the ?. calls, because a lateinit property is
     * never nullable.
     */
    private lateinit var onStateUpdate: (Int) -> Unit

    private val appUpdateManager = AppUpdateManagerFactory.create(activity)

    fun registerListener(block: (Int) -> Unit) {
        this.onStateUpdate = block
        appUpdateManager.registerListener(this)

    }

    fun unregisterListener() {
        appUpdateManager.unregisterListener(this)
    }

    fun startUpdate() {
        val requestCode = getRequestCode()

        val updateType = when (requestCode) {
            REQUEST_CODE_FLEXIBLE_UPDATE -> AppUpdateType.FLEXIBLE
            REQUEST_CODE_IMMEDIATE_UPDATE -> AppUpdateType.IMMEDIATE
            else -> {
               return
            }
        }

        appUpdateManager.appUpdateInfo.addOnSuccessListener {
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // A flow starts only if Play Core reports an available update that allows this
                // type; otherwise nothing happens.
                if (it.isUpdateTypeAllowed(updateType)) {
                    appUpdateManager.startUpdateFlowForResult(
                        it,
                        updateType,
                        activity,
                        requestCode
                    )
                }
            }
        }
    }


    fun handleUpdate() {
        val requestCode = getRequestCode()
        val updateType = when (requestCode) {
            REQUEST_CODE_FLEXIBLE_UPDATE -> AppUpdateType.FLEXIBLE
            REQUEST_CODE_IMMEDIATE_UPDATE -> AppUpdateType.IMMEDIATE
            else -> {
                return
            }

        }

        appUpdateManager.appUpdateInfo.apply {
            addOnSuccessListener {
                when (requestCode) {
                    REQUEST_CODE_IMMEDIATE_UPDATE -> {
                        // An immediate flow that is already running, such as one left mid-update,
                        // is reopened with the same request code.
                        if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            appUpdateManager.startUpdateFlowForResult(
                                it,
                                updateType,
                                activity,
                                requestCode
                            )
                        }
                    }

                    REQUEST_CODE_FLEXIBLE_UPDATE -> {
                        // A flexible update that finished downloading is passed to the callback as
                        // DOWNLOADED; installing it is left to completeUpdate.
                        if (it.installStatus() == InstallStatus.DOWNLOADED) {
                            onStateUpdate?.invoke(it.installStatus())
                            return@addOnSuccessListener
                        }

                    }
                }
            }
        }
    }

    private fun getRequestCode(): Int {
        val minVersion = MyRemoteConfig.getMinVersion()

        //현재 버전이 원격 구성의 최소 버전보다 같거나 큰 경우에는 no need to update
        if (minVersion != null && isUpdateableVersion(minVersion)) {
            return if (MyRemoteConfig.getMustUpdate()) {
                REQUEST_CODE_IMMEDIATE_UPDATE
            } else {
                REQUEST_CODE_FLEXIBLE_UPDATE
            }
        } else {
            return REQUEST_CODE_UPDATE_NOT_AVAILABLE
        }

    }

    /**
     * Compares the first three dot-separated parts as integers and returns true only when the
     * local part is lower at the first difference. For example, local 1.2.3 against min 1.3.0
     * gives true at the second part. Equal versions give false, and fewer than three parts or a
     * non-numeric part throws inside the try, which also gives false.
     */
    private fun isUpdateableVersion(minVersion: String?): Boolean {
        if (minVersion == null) return false


        val localVer = BuildConfig.VERSION_NAME.split('.')
        val minVer = minVersion.split('.')

        try {
            // 앱 버전과 서버의 최소 버전을 앞자리부터 숫자로 비교
            for (i in 0..2) {
                val local = localVer[i].toInt()
                val min = minVer[i].toInt()
                if (local != min) return local < min
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return false
    }

    override fun onStateUpdate(state: InstallState) {
        onStateUpdate?.invoke(state.installStatus())
    }

    fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    fun checkForUpdate(block : (Int)-> Unit) {
    }
}
