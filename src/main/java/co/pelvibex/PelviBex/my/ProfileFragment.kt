/*
 * Shows the signed-in user's profile: it loads the profile from a REST endpoint, fills in photo,
 * name, email and self-description, and routes taps to photo picking, profile editing, the FAQ
 * page, direct inquiry and the in-app review flow. The first load starts once the fragment reaches
 * the resumed state. Any launched activity that returns RES_PROFILE_CHANGED triggers a reload, and
 * profileJob stops a second load from starting while one is active. The photo path runs from the
 * permission check through PhotoMenuFragment to the gallery or camera, then onActivityResult sets
 * currentPhotoPath, then PhotoEditActivity opens. setProfile stores the latest profile bundle in
 * my, and showProfileEditActivity passes it on.
 */
package co.pelvibex.PelviBex.my

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.popup.BottomFragment
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.popup.PhotoMenuFragment
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.ImageFilePath
import com.zenronex.library.util.Setting

import java.io.File
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ProfileFragment : BasicFragment(), View.OnClickListener {
    /**
     * Guards requestProfilePhoto against overlapping requests; it is set before the request and
     * cleared after the response is handled.
     */
    private var onReq = false
    /**
     * Latest profile bundle from setProfile; it stays null until the first successful load and is
     * passed as extras to ProfileEditActivity.
     */
    private var my: Bundle? = null
    /**
     * Image file path handed to PhotoEditActivity; it is set by createImageFile for the camera or
     * by the gallery result in onActivityResult.
     */
    private var currentPhotoPath: String? = null
    /**
     * Handle of the running profile load, checked by requestProfile to skip duplicate loads.
     */
    private var profileJob: Deferred<*>? = null

    /**
     * The launched block runs once: whenResumed suspends until the lifecycle is at least RESUMED,
     * so onViewCreated has already run and setProfile can find the views.
     */
    init {
        lifecycleScope.launch {
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
                requestProfile()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.profile_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.photoImg).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.nameTxt).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.faqTxt).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.directInquiryTxt).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.praiseTxt).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // 소프트키보드 내리기
        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(contentView!!.windowToken, 0)
        // Photo taps go through the permission check first; when permissions are missing, the menu
        // opens later from onRequestPermissionsResult once every permission is granted.
        when (v.id) {
            R.id.photoImg -> {
                if (!hasPermissions()) {
                    requestPermissions()
                } else {
                    showPhotoMenuFragment()
                }
            }

            R.id.nameTxt -> {
                showProfileEditActivity()
            }

            R.id.faqTxt -> PelviBexUtil.runBrowserApp(MyRemoteConfig.getWebFAQUrl())
            R.id.directInquiryTxt -> showDirectInquiryActivity()
            R.id.praiseTxt -> showPlayStoreRating()
        }
    }

    private fun showPhotoMenuFragment() {
        // The menu reports its choice as the "action" int in the result bundle, and that value is
        // matched against REQ_GALLERY or REQ_CAMERA; a null bundle or any other value does
        // nothing.
        PhotoMenuFragment(object : BottomFragment.OnActionListener {
            override fun onConfirm(resultData: Bundle?) {
                when (resultData?.getInt("action")) {
                    REQ_GALLERY -> showGalleryActivity()
                    REQ_CAMERA -> showCameraActivity()
                }
            }

            override fun onCancel() {}
            override fun onDismiss() {}
        }).show(activity!!, R.id.bottomFragmentContainer)
    }

    // 갤러리 사진 보기 및 카메라를 사용할 권한이 있는지 확인한다.
    private fun hasPermissions(): Boolean {
        // 모든 권한이 있는지 확인한다.
        for (permission in Key.permissions_photo_edit) {
            // Returns false at the first permission not granted; an empty permission list yields
            // true.
            if (ActivityCompat.checkSelfPermission(activity!!, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    // 사용자에게 갤러리 사진 보기 및 카메라를 사용할 권한을 요청한다.
    private fun requestPermissions() {
        // request() 함수가 이행되면 onRequestPermissionResult() 함수로 콜백된다.
        requestPermissions(Key.permissions_photo_edit, REQ_PERMISSION)
    }

    // 사용자에게 권한을 설정해 줄 것을 요청하고, 권한 설정 페이지로 이동한다.
    private fun showPermissionDeniedDialog() {
        // Skips the dialog when the host activity is already finishing.
        if (activity!!.isFinishing) {
            return
        }
        // Fills the {app_name} placeholder in the message with the app's name, case-sensitively.
        val msg = getString(R.string.all_permissions_need)
                .replace("{app_name}", getString(R.string.app_name), false)
        ConfirmCancelPopUp.show(activity!!,
                getString(R.string.permission_setting),
                msg,
                getString(R.string.permission_setting),
                getString(R.string.cancel),
                true,
                object : ConfirmCancelPopUp.DialogListener {
                    override fun onConfirm() {
                        try {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", context!!.packageName, null)
                            // Opens this app's system settings page; request code 100 has no
                            // branch in onActivityResult, so coming back does nothing and the user
                            // must tap the photo again.
                            startActivityForResult(intent, 100)
                        } catch (ignored: Exception) {
                        }
                    }

                    override fun onCancel() {}
                })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // One denied permission is enough to show the settings dialog instead of the menu; with an
        // empty grantResults the loop finds no denial and the menu is shown.
        if (requestCode == REQ_PERMISSION) {
            try {
                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        showPermissionDeniedDialog()
                        return
                    }
                }
                showPhotoMenuFragment()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun requestProfile() {
        // A load that is still active makes this call a no-op, so repeated triggers do not stack
        // requests.
        if (profileJob != null && profileJob!!.isActive) {
            return
        }

        lifecycleScope.launch {
            profileJob = async {
                // The network call runs on the IO dispatcher; a null response shows nothing and
                // leaves the current profile on screen.
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    val url = "https://api.example/v2/my"
                    val reqHeader = JSONObject()
                    reqHeader.put("Authorization", "Bearer "+ Setting.getString("accessToken"))
                    val resBundle = PelviBexRestRequestor.get(url, reqHeader, null, false, true)
                    if (resBundle != null)
                        // Switches back to the main thread because setProfile and showToast touch
                        // views.
                        withContext(Dispatchers.Main) {
                            if (PelviBexRestRequestor.isAvailable(resBundle)) {
                                // On a successful response the body must contain a "my" bundle;
                                // the !! throws if either bundle is absent.
                                val resBody = resBundle.getBundle("resBody")!!
                                val my = resBody.getBundle("my")!!
                                setProfile(my)
                            } else {
                                // Otherwise the server's resMessage is shown as a toast.
                                val resMessage = resBundle.getString("resMessage")
                                showToast(resMessage, false)
                            }
                        }
                }

                Log.e(TAG, "+ requestProfile()#coroutine finish")
            }
            // Awaiting keeps the outer coroutine alive until the load finishes.
            profileJob?.await()
        }
    }

    @Synchronized
    fun setProfile(my: Bundle) {
        // The bundle is stored before the view check, so ProfileEditActivity still gets the data
        // when the view is gone.
        this.my = my
        if (view == null) return
        // 프로필 사진 보이기
        my.getBundle("files")?.getStringArrayList("profileImage")?.let { profileImage ->
            if (profileImage.isNotEmpty()) {
                // Only the last file id in the profileImage list is downloaded into photoImg; an
                // empty or missing list leaves the image unchanged.
                val fileId = profileImage.last()
                val url = PelviBexUtil.buildFileDownloadUrl(fileId)
                Log.e(TAG, "+ setProfile(): url= ${url}")

                PelviBexUtil.downloadImage(url, requireView().findViewById(R.id.photoImg), context!!)
            }
        }
        // 이름 보이기
        my.getBundle("names")?.let { names ->
            val fullname = names.getString("fullname")
            // A missing or empty full name shows the app name instead; a missing "names" bundle
            // leaves the text as it was.
            if (fullname.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.nameTxt).text = getString(R.string.app_name)
            } else {
                requireView().findViewById<TextView>(R.id.nameTxt).text = fullname
            }
        }
        // Email 보이기
        requireView().findViewById<TextView>(R.id.emailTxt).text = my.getString("email", getString(R.string.hint_email))
        // 자기소개말 보이기
        val description = my.getString("description")?.trim()
        val aboutMeTxt = requireView().findViewById<EditText>(R.id.aboutMeTxt)
        // The description is trimmed first, so a whitespace-only description clears the field.
        if (description.isNullOrEmpty()) {
            aboutMeTxt.setText(null as CharSequence?)
        } else {
            aboutMeTxt.setText(description)
        }
    }

    private fun requestProfilePhoto() {
        // Returns at once while a previous request is in flight.
        if (onReq)
            return;
        onReq = true

        val userId = Key.getUserInfo()?.getString("id")
        if (userId != null) {
            lifecycleScope.launch {
                var resBundle: Bundle? = null
                withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                    // The user id is substituted into the {userId} placeholder, and the path asks
                    // only for files tagged profileImage.
                    val url = "https://api.example/v2/users/{userId}/files?tag=profileImage".replace("{userId}", userId, false)
                    val reqHeader = JSONObject()
                    reqHeader.put("Authorization", "Bearer "+ Setting.getString("accessToken"))
                    resBundle = PelviBexRestRequestor.get(url, reqHeader, null, false, true)
                }
                val response = resBundle
                if (response != null)
                    withContext(Dispatchers.Main) {
                        var message: String? = null
                        try {
                            // resCode defaults to -1 when missing, which fails the HTTP 200 check
                            // and falls through to the toast.
                            val httpCode = response.getInt("resCode", -1)
                            message = response.getString("resMessage")
                            val resBody = response.getBundle("resBody")
                            // Success needs both the HTTP code and the body header's code to be
                            // 200; if either check fails, the toast shows the latest message
                            // found.
                            if (httpCode == 200) {
                                val header = resBody!!.getBundle("header")!!
                                val resCode = header.getInt("code")
                                header.getString("version")
                                message = header.getString("message")
                                if (resCode == 200) {
                                    // 결과 처리
                                    val docs = resBody.getParcelableArrayList<Bundle>("docs")
                                    if (docs?.isNotEmpty() == true) {
                                        PelviBexUtil.unescapedDocs(docs)
                                    }
                                    // Leaves the main-thread block early so the failure toast
                                    // below is skipped on success.
                                    return@withContext
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // On an exception, such as a missing header hit by !!, the exception's
                            // message becomes the toast text.
                            message = e.message
                        }
                        // 결과 처리 실패
                        showToast(message, false)
                    }
                // Cleared after the response handling, so the next call can send a new request.
                onReq = false
            }
        }
    }

    // 갤러리 사진 보기 실행
    private fun showGalleryActivity() {
        try {
            // Picks an image from external media storage; the chosen content Uri comes back under
            // REQ_GALLERY in onActivityResult.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left)
            startActivityForResult(intent, REQ_GALLERY, options.toBundle())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 카메라 실행
    private fun showCameraActivity() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Goes on only when some app can handle image capture, which avoids starting an intent
            // nothing can resolve.
            if (intent.resolveActivity(context!!.packageManager) != null) {
                createImageFile()?.let { imageFile ->
                    val imageUri = FileProvider.getUriForFile(activity!!, "co.pelvibex.PelviBex.provider", imageFile)
                    // With EXTRA_OUTPUT the camera writes into the temp file, so the REQ_CAMERA
                    // result relies on currentPhotoPath rather than the returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri as Parcelable)
                    startActivityForResult(intent, REQ_CAMERA)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 카메라 촬영용 임시이미지 파일 생성
    private fun createImageFile(): File {
        val timeStamp = Key.SDF_DATE_N_TIME_SEC.format(Date())
        val storageDir = Key.appPicStorage
        // The timestamp prefix is followed by generated characters, so two files created in the
        // same second still get distinct names in appPicStorage.
        val imageFile = File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
        // Recorded here because the camera result carries no file path.
        currentPhotoPath = imageFile.absolutePath
        Log.e(TAG, "+ createImageFile(): currentPhotoPath=$currentPhotoPath")
        return imageFile
    }

    private fun showPhotoEditActivity() {
        // Without a path from the gallery or camera, nothing is opened.
        if (currentPhotoPath != null) {
            val intent = Intent(context, PhotoEditActivity::class.java)
            intent.putExtra("filePath", currentPhotoPath)
            val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left)
            // Request code 0 matches no REQ branch; only a RES_PROFILE_CHANGED result code
            // triggers a profile reload.
            startActivityForResult(intent, 0, options.toBundle())
        }
    }

    private fun showQAEmailActivity() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("help@support.example"))
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The mailto selector limits the resolving apps to email clients while the intent
            // still acts as a send with the address filled in.
            intent.selector = Intent(Intent.ACTION_SENDTO).also {
                it.data = android.net.Uri.parse("mailto:")
            }
            // Starts only when some app resolves the intent, so the method does nothing on devices
            // without an email client.
            if (intent.resolveActivity(context!!.packageManager) != null) {
                startActivity(intent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showDirectInquiryActivity() {
        val intent = Intent(activity, DirectInquiryActivity::class.java)
        val options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left)
        // Uses request code 0; a RES_PROFILE_CHANGED result from this screen reloads the profile.
        startActivityForResult(intent, 0, options.toBundle())
    }

    private fun showPlayStoreRating() {
        val manager: ReviewManager = ReviewManagerFactory.create(context!!);
        // Two-step Play review flow: first fetch a ReviewInfo, then launch the flow with it;
        // outcomes at both steps are only logged.
        val request: Task<ReviewInfo> = manager.requestReviewFlow();
        request.addOnCompleteListener { requestFlowTask ->
            if (requestFlowTask.isSuccessful) {
                Log.e(TAG, "+ showPlayStoreRating(): request success")
                // We got the ReviewInfo object. Launch the review flow.
                val reviewInfo: ReviewInfo = requestFlowTask.result;
                val flow: Task<Void> = manager.launchReviewFlow(activity!!, reviewInfo)
                flow.addOnCompleteListener { flowTask ->
                    if (flowTask.isSuccessful) {
                        Log.e(TAG, "+ showPlayStoreRating(): flow success")
                    } else {
                        Log.e(TAG, "+ showPlayStoreRating(): flow failure")
                    }
                }
            } else {
                Log.e(TAG, "+ showPlayStoreRating(): request failure")
            }
        }
    }

    private fun showProfileEditActivity() {
        val intent = Intent(activity, ProfileEditActivity::class.java)
        // Passes the last loaded profile so the edit screen starts with current values; before the
        // first load no extras are added.
        my?.let { intent.putExtras(it) }
        val options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.fade_out)
        startActivityForResult(intent, 0, options.toBundle())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == REQ_GALLERY && resultCode == Activity.RESULT_OK) {
                data?.let { resultIntent ->
                    val fileUri = resultIntent.data
                    // Turns the picked content Uri into a file path through ImageFilePath before
                    // opening the editor.
                    currentPhotoPath = ImageFilePath.getPath(context, fileUri)
                    Log.e(TAG, "+ onActivityResult(): REQ_GALLERY>filePath= $currentPhotoPath")
                    showPhotoEditActivity()
                }
            } else if (requestCode == REQ_CAMERA && resultCode == Activity.RESULT_OK) {
                Log.e(TAG, "+ onActivityResult(): REQ_CAMERA>filePath= $currentPhotoPath")
                showPhotoEditActivity()
            }
            // Checked for every request code, so any screen launched from here that returns
            // RES_PROFILE_CHANGED reloads the profile.
            if (resultCode == RES_PROFILE_CHANGED) {
                requestProfile()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * REQ_GALLERY and REQ_CAMERA serve both as activity request codes and as the action values
         * from PhotoMenuFragment; RES_PROFILE_CHANGED is a result code, not a request code.
         */
        const val REQ_PERMISSION    = 1000
        const val REQ_GALLERY       = 2000
        const val REQ_CAMERA        = 3000
        const val RES_PROFILE_CHANGED = 4000
    }
}
