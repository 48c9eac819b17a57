/*
 * Drives the paid-tier "my" screen. It inflates my_fragment_paid and sends taps on the
 * notification and settings buttons to one click handler. Through applyLanguage it fills the
 * labels and the continue-watching, watch-later and note containers. onCreateView keeps the root
 * in contentView, the same view requireView() returns, so the code below uses the two
 * interchangeably. onViewCreated attaches the listeners, runs applyLanguage, then hands the
 * watch-later, note and continue-watching containers their extra setup or views.
 */
package co.pelvibex.PelviBex.my

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.notification.NotificationListActivity
import co.pelvibex.PelviBex.setting.SettingActivity
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.WatchingContinueContainer
import co.pelvibex.PelviBex.widget.WatchingLaterContainer

import com.zenronex.library.template.BasicFragment

/**
 * Listens for its own button taps, and onClick tells them apart by view id.
 */
class MyFragmentPaid : BasicFragment(), LanguageChangable, View.OnClickListener {

    /**
     *  life cycle
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is kept in contentView for the keyboard token in onClick and the lookups at the
        // end of onViewCreated.
        contentView = inflater.inflate(R.layout.my_fragment_paid, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<AppCompatImageButton>(R.id.notificationBtn).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.settingBtn).setOnClickListener(this)

        // Runs before the three container calls below, so each container's first updateList
        // happens before setMyFragment, bindLaterDivider and setContainerGroup; later
        // applyLanguage calls come after them.
        applyLanguage()

        // Runs once per created view, so a recreated view's container gets this call again.
        requireView().findViewById<WatchingLaterContainer>(R.id.watchingLaterContainer).setMyFragment()

        // The divider and the group are found from the root, outside the containers, and passed in
        // so each container holds a reference to a view beyond its own subtree.
        requireView().findViewById<MyNoteContainer>(R.id.myNoteContainer).bindLaterDivider(contentView.findViewById<View>(R.id.laterDivider))
        contentView.findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer).setContainerGroup(contentView.findViewById<Group>(R.id.watchingContinueGroup))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(v: View) {
        /** 다른 컨트롤을 조작하는 경우 키보드를 닫는다. */
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the soft keyboard before acting on the tap, for instance after editing
        // aboutMeTxt.
        imm.hideSoftInputFromWindow(contentView.windowToken, 0)

        // Any other id falls through, and such a tap only closes the keyboard.
        when (v.id) {
            R.id.settingBtn -> showSettingActivity()
            R.id.notificationBtn -> showNotificationListActivity()
        }
    }

    private fun showMainMenuTab(id: Int) {
        val intent = Intent(Key.ACTION_SHOW_TAB)

        val bundle = Bundle()
        bundle.putInt("id", id)

        intent.putExtras(bundle)

        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    private fun showNotificationListActivity() {
        // This screen fades out while the notification list slides in from the right; the free
        // screen slides out to the left here instead.
        startActivity(
            Intent(requireActivity(), NotificationListActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireActivity(), R.anim.slide_in_right, R.anim.fade_out).toBundle()
        )
    }

    private fun showSettingActivity() {
        // Uses the same slide-in and fade-out pair as the notification launcher.
        startActivity(
            Intent(requireActivity(), SettingActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireActivity(), R.anim.slide_in_right, R.anim.fade_out).toBundle()
        )
    }

    /**
     *  language changable implemented
     */
    override fun applyLanguage() {

        // About Me
        requireView().findViewById<EditText>(R.id.aboutMeTxt).hint = Key.getString(R.string.no_about_me)

        // Direct Inquiry
        requireView().findViewById<AppCompatTextView>(R.id.directInquiryTxt).text = Key.getString(R.string.direct_inquiry)
        requireView().findViewById<AppCompatTextView>(R.id.praiseTxt).text = Key.getString(R.string.praise)

        // Watching Continue
        requireView().findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer).findViewById<AppCompatTextView>(R.id.titleTxt).text = Key.getString(R.string.watching_continue)
        // titleTxt occurs in several containers, so the title is looked up inside the container
        // before updateList runs on it.
        requireView().findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer).updateList()

        // Watching Later
        requireView().findViewById<WatchingLaterContainer>(R.id.watchingLaterContainer).findViewById<AppCompatTextView>(R.id.titleTxt).text = Key.getString(R.string.watching_later)
        // The watch-later container's emptyTextView gets its text here, alongside the title,
        // before the list is updated.
        requireView().findViewById<WatchingLaterContainer>(R.id.watchingLaterContainer).findViewById<TextView>(R.id.emptyTextView).text = Key.getString(R.string.make_a_list_for_watch_later)
        requireView().findViewById<WatchingLaterContainer>(R.id.watchingLaterContainer).updateList()

        // My Note
        requireView().findViewById<MyNoteContainer>(R.id.myNoteContainer).findViewById<AppCompatTextView>(R.id.titleTxt).text = Key.getString(R.string.my_note)
        // The note container is retitled and updated last, in the same way as the other two
        // containers.
        requireView().findViewById<MyNoteContainer>(R.id.myNoteContainer).updateList()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
