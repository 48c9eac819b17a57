/*
 * Lets the user edit a memo for a note and shows, beside it, the lesson number, master name and
 * lesson title in the chosen language. The note and lesson bundles come in through the arguments,
 * the edit box is filled from the note, and the save and close buttons report through an
 * OnSaveListener. Saving writes the text back into the same note bundle before handing it on. Both
 * buttons hide the keyboard and remove the editor, which show() must first have placed in a
 * container on the back stack.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.util.PelviBexUtil

import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

class MemoEditFragment() : BasicFragment(), View.OnClickListener {

    /**
     * The two bundles go into the arguments so the no-argument constructor can read them again
     * after a restore, while the listener lives only in the field.
     */
    constructor(userNote: Bundle, doc: Bundle, listener: OnSaveListener) : this() {
        arguments = Bundle().apply {
            putBundle("userNote", userNote)
            putBundle("doc", doc)
        }
        saveListener = listener
    }

    // Kept in the arguments, so an editor that the system restores shows the same note again.
    private val userNote: Bundle get() = requireArguments().getBundle("userNote")!!
    private val doc: Bundle get() = requireArguments().getBundle("doc")!!

    // A restored editor saves through the script fragment shown at the time.
    private var saveListener: OnSaveListener? = null
    /**
     * The fallback needs R.id.scriptContainer to hold a ScriptFragment, since the cast throws on
     * null or any other type; it gets the same note bundle that this editor changes.
     */
    private val mOnSaveListener: OnSaveListener
        get() = saveListener ?: MemoEditSaveListener(requireActivity().supportFragmentManager.findFragmentById(R.id.scriptContainer) as ScriptFragment, userNote)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = View.inflate(context, R.layout.memo_edit_fragment, null)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        applyLanguage()

        // Line breaks are dropped from the title, and a missing title leaves the label empty.
        requireView().findViewById<TextView>(R.id.selectedTxt).text = userNote.getString("title")?.replace("\n", "")

        requireView().findViewById<EditText>(R.id.memoEdit).setText(userNote.getString("content"))
        // Puts the cursor after the loaded text, so typing adds to the old memo.
        requireView().findViewById<EditText>(R.id.memoEdit).setSelection(requireView().findViewById<EditText>(R.id.memoEdit).text.length)

        setDoc()

        // The limit of 1000 is attached after the old content is set.
        TextUtil.limitBytesOnEditText(requireView().findViewById<EditText>(R.id.memoEdit), 1000)

        requireView().findViewById<MaterialButton>(R.id.closeBtn).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.saveBtn).setOnClickListener(this)
    }

    private fun applyLanguage() {
        requireView().findViewById<TextView>(R.id.memoTitle).text = Key.getString(R.string.memo)
        requireView().findViewById<MaterialButton>(R.id.saveBtn).text = Key.getString(R.string.save)
    }

    private fun setDoc() {
        // The language code picks the entry from the name and title bundles; with no setting it
        // falls back to the name of Key.Language.kr.
        val language = Setting.getString("language", Key.Language.kr.toString())
        val userData = doc.getBundle("userData")

        if (userData != null) {
            // The lesson index may be stored as an Int or a String; an Int 3 is shown as "3".
            if (userData["index"] is Int) {
                requireView().findViewById<TextView>(R.id.lessonNoTxt).text = userData.getInt("index").toString()
            } else {
                requireView().findViewById<TextView>(R.id.lessonNoTxt).text = userData.getString("index")
            }

            requireView().findViewById<TextView>(R.id.masterNameTxt).text = userData.getBundle("name")?.getString(language)
        }

        // The title may come as an escaped JSON string, turned into a bundle keyed by language, or
        // as a bundle already; if it is neither, the !! throws.
        val title = if (doc["title"] is String) {
            PelviBexUtil.unescapedJsonToBundle(doc.getString("title"))
        } else {
            doc.getBundle("title")!!
        }
        requireView().findViewById<TextView>(R.id.lessonTitleTxt).text = title?.getString(language)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        // Posting waits until the view has run its current layout pass, so the focus request and
        // the keyboard reach an attached field.
        requireView().findViewById<EditText>(R.id.memoEdit).post {
            requireView().findViewById<EditText>(R.id.memoEdit).requestFocus()
            val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(requireView().findViewById<EditText>(R.id.memoEdit), 1)
        }
    }

    override fun onClick(v: View) {
        // The keyboard is hidden on every click, before either button is handled.
        val inputManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(contentView.windowToken, 0)

        when(v.id) {
            R.id.closeBtn -> {
                mOnSaveListener.onCancel()
                hide()
            }

            R.id.saveBtn -> {
                val result = buildUserNote()
                // An empty memo calls neither onSave nor onCancel, but the editor still closes.
                if (result != null) mOnSaveListener.onSave(result)
                hide()
            }
        }
    }

    private fun buildUserNote(): Bundle? {
        // Returns null for empty text, and otherwise changes the bundle held in the arguments in
        // place, so the listener gets that same object.
        if (requireView().findViewById<EditText>(R.id.memoEdit).text.isEmpty()) return null
        userNote.putString("type", "MEMO")
        userNote.putString("content", requireView().findViewById<EditText>(R.id.memoEdit).text.toString())

        return userNote
    }

    fun show(activity: FragmentActivity, bottomFragmentContainer: Int) {
        // The replace is tagged and put on the back stack; commitAllowingStateLoss lets it run
        // even after the activity has saved its state.
        val fragmentManager = activity.supportFragmentManager
        fragmentManager.beginTransaction()
                .replace(bottomFragmentContainer, this, TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    /**
     * Removes this editor and then pops the entry added by show(); both steps run later, when the
     * manager executes them.
     */
    fun hide() {
        val fragmentManager = requireActivity().supportFragmentManager
        fragmentManager.beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
        fragmentManager.popBackStack()
    }

    interface OnSaveListener {
        fun onSave(memo: Bundle)
        fun onCancel()
    }
}
