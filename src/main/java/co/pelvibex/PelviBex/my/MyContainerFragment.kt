package co.pelvibex.PelviBex.my

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.widget.LanguageChangable

import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting

/**
 * The My tab of MainActivity. It shows the screen that fits the member type stored under
 * "signInType": MyFragment (intro pages and sign-in buttons) when signed out; for a member
 * MyFragmentFree or, for a purchasing member, MyFragmentPaid, each holding the profile
 * (ProfileFragment) in its own layout.
 * MainActivity calls initView() after purchases are verified or completed
 * (ACTION_PURCHASE_COMPLETE), and the tab checks again on every resume, so a changed member type
 * swaps the screens.
 */
class MyContainerFragment : BasicFragment(), LanguageChangable {

    /** The member type of the screens shown now; -1 until they are shown. */
    private var shownSignInType = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.my_container_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onResume() {
        super.onResume()
        initView()
    }

    /**
     * Shows the screens of the current member type. Nothing changes while the type is the one
     * already shown, or before this tab has a view.
     */
    fun initView() {
        if (view == null) return

        val signInType = Setting.getInt("signInType", Key.SIGN_IN_TYPE_NONE)
        if (signInType == shownSignInType) return

        Log.e(TAG, "+ initView(): signInType=$signInType")

        val transaction = childFragmentManager.beginTransaction()

        val fragment: Fragment = when (signInType) {
            Key.SIGN_IN_TYPE_PAID -> MyFragmentPaid()
            Key.SIGN_IN_TYPE_FREE -> MyFragmentFree()
            else -> MyFragment()
        }
        transaction.replace(R.id.myFragmentContainer, fragment)

        transaction.commitAllowingStateLoss()
        shownSignInType = signInType
    }

    /**
     * Passes the language change on to the My screen shown, once its view exists; a screen created
     * later reads the language when its view is made.
     */
    override fun applyLanguage() {
        val fragment = childFragmentManager.findFragmentById(R.id.myFragmentContainer)
        if (fragment is LanguageChangable && fragment.view != null) {
            fragment.applyLanguage()
        }
    }
}
