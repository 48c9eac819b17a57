/*
 * Lets the user crop a photo passed in through the "filePath" extra, saves the crop as a PNG,
 * uploads it as the profile image and reports success to the caller. onCreate fixes the crop frame
 * to an oval with a 1:1 ratio, then either asks for permissions or calls init, which builds a file
 * Uri and has pasteImage load it asynchronously. Confirm runs createResizedImageFile, which scales
 * and writes the crop and then calls requestProfilePhotoUpload. The upload task reports back
 * through the listener callbacks, and onReq blocks a second upload while one is running. If a
 * permission is denied, a dialog can open the app settings, and onActivityResult checks again on
 * return.
 */
package co.pelvibex.PelviBex.my

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.http.PelviBexFileUploadTask
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.theartofdev.edmodo.cropper.CropImageView
import com.zenronex.library.util.FileUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

import org.json.JSONObject

class PhotoEditActivity : PelviBexActivity(), PelviBexFileUploadTask.FileUploadTaskListener {

    /**
     * Path read from the "filePath" extra, and the file Uri built from it; while the Uri is null,
     * pasteImage and createResizedImageFile do nothing.
     */
    private var selectedPhotoPath: String? = null
    private var selectedPhotoUri: Uri? = null
    /**
     * Absolute path of the saved PNG, set only after the file has been written;
     * requestProfilePhotoUpload does nothing while it is null.
     */
    private var uploadPhotoPath: String? = null
    /**
     * True from onStartUpload until the end of onFinishUpload; requestProfilePhotoUpload returns
     * early while it is set.
     */
    private var onReq: Boolean = false

    private var mFileUploadTask: PelviBexFileUploadTask? = null

    /**
     * All three blocks run in order inside one coroutine, so each waits for its lifecycle state
     * only after the block before it has finished.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
            }
            whenCreated {
                Log.e(TAG, "+ init{}.whenCreated: ")
            }
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
            }
        }
    }

    // -----------------------------------------------------------------------------
    // 작업.
    // -----------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photo_edit_activity)
        setTitleBar(R.string.size_adjust, R.drawable.selector_button_back, 0, 0)

        findViewById<CropImageView>(R.id.cropImageView)!!.cropShape = CropImageView.CropShape.OVAL
        findViewById<CropImageView>(R.id.cropImageView)!!.setAspectRatio(1, 1)

        // The image is loaded only once every permission is held; otherwise init runs later from
        // onRequestPermissionsResult or onActivityResult.
        if (!hasPermissions()) requestPermissions()
        else init()
    }

    private fun init() {
        try {
            selectedPhotoPath = intent.extras?.getString("filePath")
            // Without the extra, the Uri stays null, so the crop view stays empty and Confirm does
            // nothing.
            if (selectedPhotoPath == null) return
            selectedPhotoUri = Uri.fromFile(File(selectedPhotoPath!!))
            pasteImage()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onClick(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        when (v.id) {
            R.id.buttonCancel -> {
                finish()
            }
            R.id.buttonConfirm -> {
                createResizedImageFile()
            }
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches before handling the grant results.
     */
    val REQ_PERMISSION = 1000

    /**
     * Returns false at the first permission not granted; an empty permission list counts as fully
     * granted.
     */
    private fun hasPermissions(): Boolean {
        // 요청해야 하는 퍼미션들을 모두 가지고 있는지 체크한다.
        for (p in Key.permissions_photo_edit) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    private fun requestPermissions() {
        requestPermissions(Key.permissions_photo_edit, REQ_PERMISSION)
    }

    private fun showPermissionDeniedDialog() {
        // A dialog is not shown on an activity that is already closing.
        if (isFinishing) return

        val message = getString(R.string.all_permissions_need)
                .replace("{app_name}", getString(R.string.app_name))

        ConfirmCancelPopUp.show(
                this,
                getString(R.string.permission_setting),
                message,
                getString(R.string.permission_setting),
                getString(R.string.cancel),
                true,
                object : ConfirmCancelPopUp.DialogListener {
                    override fun onConfirm() {
                        try {
                            val intent = Intent().also {
                                it.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val pkg = getContext()!!.packageName
                                it.data = Uri.fromParts("package", pkg, null)
                            }
                            // Request code 100 is what onActivityResult checks before testing
                            // permissions again and calling init.
                            startActivityForResult(intent, 100)
                        } catch (e: Exception) {
                        }
                    }

                    override fun onCancel() {
                        // Refusing to open the settings closes the screen, because it cannot work
                        // without the permissions.
                        finish()
                    }
                })
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        try {
            if (requestCode == REQ_PERMISSION) {
                // One denial is enough to show the dialog and stop; an empty result array skips
                // the loop and goes straight to init.
                for (result in grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        showPermissionDeniedDialog()
                        return
                    }
                }
                // 허가되었나? -> 이미지 초기화 시킨다.
                init()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 이미지를 붙여넣는다.
     */
    private fun pasteImage() {
        if (selectedPhotoUri != null) {
            // The bitmap is decoded in the background, so the view shows the photo some time after
            // this call returns.
            findViewById<CropImageView>(R.id.cropImageView)!!.setImageUriAsync(selectedPhotoUri);
            findViewById<CropImageView>(R.id.cropImageView)!!.setOnSetImageUriCompleteListener(CropImageView.OnSetImageUriCompleteListener { _, _, _ ->
            })
        }
    }

    private fun createResizedImageFile() {
        try {
            if (selectedPhotoUri == null) return

            val cropImageView: CropImageView? = findViewById<CropImageView>(R.id.cropImageView)
            // Takes the bitmap inside the current crop frame, which the 1:1 ratio set in onCreate
            // keeps square.
            val croppedImage = cropImageView!!.croppedImage

            // 이미지 작으면 그대로 사용.
            var bitmap = croppedImage
            // Scales down when either side is over the limit; with a limit of N, a 3N by 3N crop
            // becomes N by N, while a smaller crop is written at its own size.
            if (croppedImage.width > Key.FILE_PROFILE_PHOTO_SIZE || croppedImage.height > Key.FILE_PROFILE_PHOTO_SIZE) {
                bitmap = Bitmap.createScaledBitmap(croppedImage, Key.FILE_PROFILE_PHOTO_SIZE, Key.FILE_PROFILE_PHOTO_SIZE, true)
            }

            // 새로운 파일 생성한 후 데이터 쓴다.
            val imageFile = File(Key.appPicStorage, "/profile_photo.png")
            // The PNG must be fully written and the stream closed before the bitmaps are recycled,
            // because recycling frees their pixels. Each confirm overwrites the same
            // profile_photo.png.
            val out = FileOutputStream(imageFile)
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.close()
            croppedImage.recycle()
            bitmap.recycle()

            uploadPhotoPath = imageFile.absolutePath
            Log.e(TAG, "+ saveToFile(): uploadPhotoPath=$uploadPhotoPath / ${TextUtil.formatFileSize(imageFile.length())}")
            FileUtil.notifyNewFile(imageFile.absolutePath, "image/png")

            requestProfilePhotoUpload()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 선택한 이미지를 인터넷에 업로드한다.
     */
    @Synchronized
    private fun requestProfilePhotoUpload() {
        // @Synchronized together with onReq keeps a second confirm from starting a parallel upload
        // while the first is still in progress.
        if (onReq) return
        if (uploadPhotoPath != null) {
            try {
                val header = JSONObject()
                // The saved access token is sent as a bearer token in the upload header.
                header.put("Authorization", "Bearer " + Setting.getString("accessToken"))

                val payload = PelviBexFileUploadTask.buildPayload()
                val UPLOAD_URL = "https://apiv2.app.example/v2/my/files?tag=profileImage"
                mFileUploadTask = PelviBexFileUploadTask(
                        UPLOAD_URL,
                        header,  // 헤더
                        payload, // 추가적으로 전달할 파라메타
                        "file", // file Field Name
                        uploadPhotoPath!!,  // File Path
                        null, this  // 콜백 리스너.
                        , true  // 반드시 보내기.
                )
                mFileUploadTask?.execute()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }
    }

    /**
     * 업로드 시작하면 이것이 호출된다.
     */
    override fun onStartUpload() {
        onReq = true
        showProgressBarDialog(getString(R.string.uploading), null)
    }

    /**
     * 업로드하는 중간중간 이것이 호출된다.
     * 파일 업데이트 진행상황을 받는다.
     */
    override fun onProgressUpload(progress: Float) {
        // Progress is truncated to an integer, so 42.9 is shown as 42.
        updateProgressBarDialog(progress.toInt())
    }

    /**
     * 업로드가 완전히 끝나면 이것이 호출된다.
     * @param response 응답 결과값.
     */
    override fun onFinishUpload(response: Bundle?) {
        run result@{
            if (response != null) {
                var msg: String? = null
                try {
                    // A missing resCode reads as -1, which fails the 200 check below, so the toast
                    // shows resMessage.
                    val resCode = response.getInt("resCode", -1)
                    val resBody = response.getBundle("resBody")
                    msg = resBody!!.getString("resMessage")
                    // Success needs both the response code and the code in the body header to be
                    // 200; otherwise the header message, if it was reached, becomes the toast
                    // text.
                    if (resCode == 200) {
                        // 파싱.
                        val header = resBody.getBundle("header")
                        val code = header!!.getInt("code")
                        val version = header.getString("version")
                        msg = header.getString("message")
                        if (code == 200) {
                            setResult(ProfileFragment.RES_PROFILE_CHANGED);
                            finish();
                            // Leaves only the run block, so the toast is skipped but the progress
                            // dialog is still dismissed and onReq is still cleared.
                            return@result
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    msg = e.message
                }
                // On a parse failure the toast shows the exception message.
                showToast(msg, false)
            }
        }
        // Reached on every path, including a null response, so the dialog closes and a new upload
        // can start.
        dismissProgressBarDialog()
        onReq = false
    }

    /**
     * 업로드가 취소되면 호출된다.
     */
    override fun onCancelUpload() {
        dismissProgressBarDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The app settings screen returns no useful result, so the permissions are checked again
        // directly.
        if (requestCode == 100 && hasPermissions()) init()
    }

}
