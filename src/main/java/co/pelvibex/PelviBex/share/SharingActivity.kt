/*
 * Shows a lesson summary taken from the "doc" and "child" bundle extras and shares a PNG capture
 * of the scroll container. onCreate sets the layout, and init fills the views once the activity is
 * started. onClick hides the keyboard and then either shares or closes. Sharing passes through
 * saveCaptureToFile, which writes the image, and PelviBexUtil.share, which sends the file.
 * Exceptions in init, setNote and the capture are caught and printed, which can leave views partly
 * filled or share nothing.
 */
package co.pelvibex.PelviBex.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.util.PelviBexUtil
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.zenronex.library.util.FileUtil
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

class SharingActivity : PelviBexActivity() {
    private var child: Bundle? = null
    private var doc: Bundle? = null

    /**
     * The coroutine is launched at construction, but its body waits for STARTED, which comes after
     * onCreate has set the layout; before that, findViewById would find none of the views.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sharing_activity)

        setTitleBar(R.string.sharing, R.drawable.selector_button_close, 0, 0)
    }

    fun init() {
        try {
            doc = intent.getBundleExtra("doc")
            child = intent.getBundleExtra("child")

            TEST_extras()

            // TEST_extras has already replaced a null doc, so this return is taken only when the
            // child extra is missing.
            if (doc == null || child == null) return
            setNote()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun TEST_extras() {
        if (doc == null) {
            doc = Bundle().apply {
                putString("parentId", "SVCDoc_691386978844672")
                putString("title", "{\"en\":\"Intro\",\"kr\":\"인트로\"}")
            }
            doc!!.putBundle("userData", Bundle().apply {
                putBundle("name", Bundle().apply {
                    putString("kr", Key.Language.kr.toString())
                })
                putBundle("className", Bundle().apply {
                    putString("kr", "홍길동의 헬스클래스")
                })
                putString("videoId", "6164149885001")
                putInt("index", 1)
            })
        }
    }

    fun onClick(v: View) {
        // The keyboard is hidden on every click, before the view id is checked; ids other than the
        // two below do nothing more.
        val imm: InputMethodManager = (this.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        val mainView = findViewById<View>(android.R.id.content)
        imm.hideSoftInputFromWindow(mainView.windowToken, 0)

        when (v.id) {
            R.id.sharingBtn -> share()
            R.id.backBtn -> finish()
        }
    }

    /**
     * 문서 정보를 화면에 표시한다.
     */
    private fun setNote() {
        try {
            val doc = this.doc
            if (doc != null) {
                // Each nested bundle is keyed by language, so with "kr" the class name is read
                // from the className bundle's "kr" entry.
                val language = Setting.getString("language", Key.Language.kr.toString())
                // Null if id is missing; the remaining views are still filled.
                val lessonId = doc.getString("id")

                val userData: Bundle? = doc.getBundle("userData")
                if (userData != null) {
                    findViewById<TextView>(R.id.classNameTxt).text = userData.getBundle("className")?.getString(language)
                    findViewById<TextView>(R.id.masterNameTxt).text = userData.getBundle("name")?.getString(language)

                    // The index may arrive as an Int or as a String; an Int 1 shows as "— 1",
                    // while a missing index shows "— null".
                    if(userData.get("index") is Int)
                        findViewById<TextView>(R.id.lessonNoTxt).text = "— ${userData.getInt("index").toString()}"
                    else
                        findViewById<TextView>(R.id.lessonNoTxt).text = "— ${userData.getString("index")}"

                    val thumbnail = userData.getString("thumbnail")
                    // A missing or empty thumbnail clears the image view rather than leaving an
                    // earlier picture in place.
                    if(thumbnail.isNullOrEmpty()) {
                        PelviBexUtil.clearImage(findViewById(R.id.shareImg), context)
                    } else PelviBexUtil.downloadImage(
                        thumbnail,
                        findViewById(R.id.shareImg),
                        context
                    )
                }

                // If title is not a Bundle, this throws, and the catch below then skips the title
                // text and the content text.
                val titleRes = doc.getBundle("title")!!
                findViewById<TextView>(R.id.lessonTitleTxt).text = "[${titleRes.getString(language, "")}]"
            }

            // The content text depends only on child, so it is filled even when doc is null.
            val child = this.child
            child?.let { findViewById<TextView>(R.id.contentTxt).text = it.getString("title") }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 화면 캡처본을 공유한다.
     */
    private fun share() {
        val shareFileUri = saveCaptureToFile()

        // saveCaptureToFile returns null on any failure, and then nothing is shared.
        shareFileUri?.let { PelviBexUtil.share(Bundle(), it, context) }
    }

    /**
     * 화면 캡처본을 저장한다.
     * @return 캡처본 파일
     */
    private fun saveCaptureToFile(): File?{
        try {
            // The bitmap matches the container's current laid-out size; a width or height of 0
            // makes createBitmap throw, which leads to a null return.
            val screenShotBitmap = Bitmap.createBitmap(findViewById<ConstraintLayout>(R.id.scrollContainer).width, findViewById<ConstraintLayout>(R.id.scrollContainer).height, Bitmap.Config.ARGB_8888)
            val capture = Canvas(screenShotBitmap)
            // When the container has no background, the canvas is filled with the window color, so
            // the PNG does not come out transparent behind the views.
            if(findViewById<ConstraintLayout>(R.id.scrollContainer).background != null)
                findViewById<ConstraintLayout>(R.id.scrollContainer).background.draw(capture)
            else capture.drawColor(ContextCompat.getColor(context, R.color.windowBackground))
            findViewById<ConstraintLayout>(R.id.scrollContainer).draw(capture)

            Log.e(TAG, "+ saveCaptureToFile(): bmp size= " + screenShotBitmap.width + "x" + screenShotBitmap.height)

            // The file name is fixed, so each share overwrites the previous capture.
            val shareFile = File(Key.appPicStorage, "/lesson_share.png")
            val fos = FileOutputStream(shareFile)

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()
            // The bitmap is recycled only after it has been written, since it is not used again.
            screenShotBitmap.recycle()

            Log.e(TAG, "+ saveCaptureToFile(): shareFilePath= ${shareFile.absolutePath} / ${TextUtil.formatFileSize(shareFile.length())}")
            FileUtil.notifyNewFile(shareFile.absolutePath, "image/png")

            return shareFile
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

}
