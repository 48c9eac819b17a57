/*
 * Drives the free-tier "my" screen. It inflates the my_fragment_free layout and sends taps on the
 * notification, settings, masters view-all and subscription buttons to one click handler. It also
 * fills the visible labels, price blocks and lists through applyLanguage. onCreateView keeps the
 * inflated root in contentView, which onClick later uses for its window token; requireView()
 * returns that same root once onCreateView has returned. onViewCreated attaches the listeners and
 * then calls applyLanguage, since both look views up by id and requireView() throws before the
 * view exists. Navigation either starts an activity with a custom animation or sends a local
 * broadcast asking for a tab switch.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.notification.NotificationListActivity
import co.pelvibex.PelviBex.purchase.PurchaseActivity
import co.pelvibex.PelviBex.setting.SettingActivity
import co.pelvibex.PelviBex.widget.EditorPickContainer
import co.pelvibex.PelviBex.widget.HowAboutTheseContainer
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.MastersContainer

import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicFragment

import kotlinx.coroutines.launch

/**
 * Acts as the click listener for its own buttons, so every registered tap arrives in onClick and
 * is told apart by view id.
 */
class MyFragmentFree : BasicFragment(), LanguageChangable, View.OnClickListener {

    init {
        lifecycleScope.launch {

        }
    }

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
        // contentView is the BasicFragment field that onClick reads later; attachToRoot is false
        // because the fragment manager adds the returned view to container itself.
        contentView = inflater.inflate(R.layout.my_fragment_free, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<AppCompatImageButton>(R.id.notificationBtn).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.settingBtn).setOnClickListener(this)

        requireView().findViewById<MaterialButton>(R.id.mastersViewAll).setOnClickListener(this)
        // subscriptionBtn is looked up inside purchaseGuideView, so the listener goes on the
        // button within that block.
        requireView().findViewById<View>(R.id.purchaseGuideView).findViewById<MaterialButton>(R.id.subscriptionBtn).setOnClickListener(this)

        // Runs after the listeners are set and once per created view, so a recreated view gets its
        // labels and lists filled again.
        applyLanguage()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     *  ui event
     */
    override fun onClick(v: View) {
        /** 다른 컨트롤을 조작하는 경우 키보드를 닫는다. */
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root view's window token, so the keyboard closes whichever control was tapped,
        // for instance after typing in aboutMeTxt.
        imm.hideSoftInputFromWindow(contentView.windowToken, 0)

        // Ids not listed here fall through, and such a tap only closes the keyboard.
        when (v.id) {
            R.id.settingBtn -> showSettingActivity()
            R.id.notificationBtn -> showNotificationListActivity()
            // The masters view-all button opens no activity; it asks for the tab whose id is
            // mainMenu1.
            R.id.mastersViewAll -> showMainMenuTab(R.id.mainMenu1)
            R.id.subscriptionBtn -> showPurchaseActivity()
        }
    }

    /**
     * Sends an in-process broadcast with action Key.ACTION_SHOW_TAB and the menu id under the
     * extra key "id"; any receiver registered for that action with LocalBroadcastManager handles
     * it, and nothing happens if none is registered.
     */
    private fun showMainMenuTab(id: Int) {
        val intent = Intent(Key.ACTION_SHOW_TAB)

        val bundle = Bundle()
        bundle.putInt("id", id)

        intent.putExtras(bundle)

        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
    }

    private fun showNotificationListActivity() {
        // The new screen slides in from the right while this one slides out to the left.
        startActivity(
            Intent(requireActivity(), NotificationListActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireActivity(), R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
        )
    }

    private fun showSettingActivity() {
        // Uses the same slide-in as the other launchers, but this screen fades out instead of
        // sliding away.
        startActivity(
            Intent(requireActivity(), SettingActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireActivity(), R.anim.slide_in_right, R.anim.fade_out).toBundle()
        )
    }

    private fun showPurchaseActivity() {
        // Started through the host activity, with the context used for both the intent and the
        // animation, while the two other launchers call the fragment's startActivity.
        requireActivity().startActivity(
            Intent(requireContext(), PurchaseActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireContext(), R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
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

        // My Custom Class
        requireView().findViewById<EditorPickContainer>(R.id.myCustomClassContainer).findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.my_custom_class)
        // Each container's updateList runs from here, so it runs on first display and again on
        // every later applyLanguage call.
        requireView().findViewById<EditorPickContainer>(R.id.myCustomClassContainer).updateList()

        // How About These?
        requireView().findViewById<HowAboutTheseContainer>(R.id.howAboutTheseContainer).findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.how_about_these)
        requireView().findViewById<HowAboutTheseContainer>(R.id.howAboutTheseContainer).updateList()

        // Masters
        requireView().findViewById<TextView>(R.id.mastersSubtitleTxt).text = Key.getString(R.string.masters_subtitle)
        requireView().findViewById<MastersContainer>(R.id.mastersContainer).updateList()

        // Purchase Guide
        requireView().findViewById<TextView>(R.id.purchaseGuideTxt).text = Key.getString(R.string.purchase_guide)
        // priceDesc0 and priceDesc1 share the same child ids, so apply limits each lookup to its
        // own block; a root-level lookup for titleTxt would return the first match in the tree.
        requireView().findViewById<View>(R.id.priceDesc0).apply {
            findViewById<ImageView>(R.id.iconImg).setImageResource(R.drawable.icon_all_xs)
            // Inside apply the receiver is a View, which has no getString, so this call is the
            // fragment's own resource lookup, while the neighbouring lines use Key.getString.
            findViewById<TextView>(R.id.titleTxt).text = getString(R.string.all_access)
            findViewById<TextView>(R.id.priceUnit).text = Key.getString(R.string.price_unit)
            findViewById<TextView>(R.id.priceTxt).text = getString(R.string.all_access_limited_time_price)
            findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.all_access_period)
            findViewById<TextView>(R.id.contentTxt).text = Key.getString(R.string.all_access_content)
        }
        // Fills the same fields as the first price block, with the single-class icon and strings.
        requireView().findViewById<View>(R.id.priceDesc1).apply {
            findViewById<ImageView>(R.id.iconImg).setImageResource(R.drawable.icon_single_s)
            findViewById<TextView>(R.id.titleTxt).text = getString(R.string.single_class)
            findViewById<TextView>(R.id.priceUnit).text = Key.getString(R.string.price_unit)
            findViewById<TextView>(R.id.priceTxt).text = getString(R.string.single_class_price)
            findViewById<TextView>(R.id.periodTxt).text = Key.getString(R.string.single_class_period)
            findViewById<TextView>(R.id.contentTxt).text = Key.getString(R.string.single_class_content)
        }
        requireView().findViewById<MaterialButton>(R.id.subscriptionBtn).text = Key.getString(R.string.membership_subscription)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
