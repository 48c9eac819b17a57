/*
 * Slides a panel up from the bottom of a host container, and slides it back down before removing
 * itself. show puts this fragment in place of whatever occupies the given container. onCreateView
 * picks one of two layouts by isFullHeight and keeps the frame and content containers, and
 * onViewCreated starts the upward slide. hide plays the animator stored in slideAni in reverse,
 * and remove runs only when that reverse ends; remove drops the fragment and then calls the
 * listener's onDismiss. displayCurrentSettings runs when the activity is created and again
 * whenever the fragment is unhidden, so subclasses can refresh contentContainer.
 */
package co.pelvibex.PelviBex.popup

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import co.pelvibex.PelviBex.R

import com.zenronex.library.template.BasicFragment

open class BottomFragment : BasicFragment, View.OnClickListener {
    /**
     * Inner view group that a subclass fills; it is null until onCreateView has run.
     */
    internal var contentContainer: ViewGroup? = null
    private var frameContainer: ViewGroup? = null
    /**
     * Keeps the slide-up animator so slideDownContainer can play it backwards; while it is still
     * null, hide does nothing and the fragment is never removed.
     */
    private var slideAni: ObjectAnimator? = null
    /**
     * When false, onViewCreated makes the root view consume every key event, so back cannot close
     * the panel; it only takes effect if set before the view is created.
     */
    var cancelable: Boolean = true
    var mOnActionListener: OnActionListener? = null
    /**
     * Chooses the layout in onCreateView, so changing it later has no effect until the view is
     * rebuilt.
     */
    var isFullHeight: Boolean = false

    constructor() {

    }

    constructor(listener: OnActionListener?) {
        this.mOnActionListener = listener
    }

    constructor(isFullHeight: Boolean) {
        this.isFullHeight = isFullHeight
    }

    constructor(cancelable: Boolean, listener: OnActionListener?) {
        this.cancelable = cancelable
        this.mOnActionListener = listener
    }

    constructor(isFullHeight: Boolean, cancelable: Boolean) {
        this.isFullHeight = isFullHeight
        this.cancelable = cancelable
    }

    constructor(isFullHeight: Boolean, cancelable: Boolean, listener: OnActionListener?) {
        this.isFullHeight = isFullHeight
        this.cancelable = cancelable
        this.mOnActionListener = listener
    }

    /**
     * Only onDismiss is called in this class, from remove.
     */
    interface OnActionListener {
        fun onCancel()
        fun onConfirm(resultData: Bundle?)
        fun onDismiss()
    }

    fun getFrameContainer(): ViewGroup? {
        return frameContainer
    }

    fun setFrameContainer(frameContainer: ViewGroup?) {
        this.frameContainer = frameContainer
    }

    fun getContentContainer(): ViewGroup? {
        return contentContainer
    }

    fun setContentContainer(contentContainer: ViewGroup?) {
        this.contentContainer = contentContainer
    }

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
        if (!isFullHeight) {
            contentView = inflater.inflate(R.layout.bottom_fragment, container, false)
        } else {
            contentView = inflater.inflate(R.layout.bottom_fragment_full_height, container, false)
        }
        // The cancel button goes through onClick, which hides the keyboard before the slide-down
        // starts.
        contentView.findViewById<View>(R.id.bottomFragmentCancelBtn).setOnClickListener(this)
        frameContainer = contentView.findViewById(R.id.frameContainer)
        contentContainer = contentView.findViewById(R.id.contentContainer)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs after onCreateView, so the view that disableBackKey reads is already set.
        if (!cancelable) {
            disableBackKey()
        }
        slideUpContainer()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first refresh of the content happens here; onHiddenChanged repeats it when
        // setVisible shows the panel again.
        displayCurrentSettings()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            displayCurrentSettings()
        }
    }

    override fun onClick(v: View) {
        // Hides the soft keyboard tied to the panel's window before any button action.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(contentView.windowToken, 0)

        when (v.id) {
            R.id.bottomFragmentCancelBtn -> {
                hide()
            }
        }
    }

    /**
     * Switches dimBg between the dim colour and transparent; requireView throws if the view does
     * not exist yet.
     */
    fun setVisibleDimBackground(visible: Boolean) {
        if (visible) {
            requireView().findViewById<View>(R.id.dimBg).setBackgroundColor(ContextCompat.getColor(context!!, R.color.dim))
        } else {
            requireView().findViewById<View>(R.id.dimBg).setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
        }
    }

    /**
     * Takes the place of any fragment already in the container, tagged TAG;
     * commitAllowingStateLoss lets this run after the activity saved its state, but the change is
     * then lost if that state is restored.
     */
    fun show(activity: FragmentActivity, bottomFragmentContainer: Int) {
        activity.supportFragmentManager.beginTransaction()
                .replace(bottomFragmentContainer, this, TAG)
                .commitAllowingStateLoss()
    }

    fun show(activity: FragmentActivity, bottomFragmentContainer: Int, cancelable: Boolean) {
        // Set before the transaction, so the value is in place when onViewCreated reads it.
        this.cancelable = cancelable
        this.show(activity, bottomFragmentContainer)
    }

    fun hide() {
        slideDownContainer()
    }

    /**
     * If the fragment is already detached, nothing happens and onDismiss is not called.
     */
    protected open fun remove() {
        if (activity != null) {
            val fragmentManager = activity!!.supportFragmentManager
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            mOnActionListener?.onDismiss()
        }
    }

    /**
     * Shows or hides the fragment without removing or animating it; showing it again triggers
     * onHiddenChanged and so displayCurrentSettings.
     */
    fun setVisible(visible: Boolean) {
        if (visible) {
            activity!!.supportFragmentManager.beginTransaction().show(this).commitAllowingStateLoss()
        } else {
            activity!!.supportFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
        }
    }

    /**
     * The root view needs focus to receive key events; the listener then consumes every key, not
     * only back.
     */
    private fun disableBackKey() {
        val view = view
        if (view != null) {
            view.isFocusableInTouchMode = true
            view.requestFocus()
            view.setOnKeyListener { _, _, _ ->
                // consume every key event, including back
                true
            }
        }
    }

    fun slideUpContainer() {
        // A spec of 0 is MeasureSpec.UNSPECIFIED, which gives the panel's natural height before
        // layout. A 600 px panel, for example, starts at translationY 600 and moves to 0 over 200
        // ms.
        frameContainer!!.measure(0, 0)
        Log.e(TAG, "+ slideUpContainer(): " + frameContainer!!.measuredHeight)
        val slideUp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, frameContainer!!.measuredHeight.toFloat(), 0f)
        slideAni = ObjectAnimator.ofPropertyValuesHolder(frameContainer, slideUp)
        if (slideAni != null) {
            slideAni!!.duration = 200
            slideAni!!.interpolator = AccelerateDecelerateInterpolator()
            // Earlier listeners are cleared, so no handler from a previous run is left on the
            // animator.
            slideAni!!.removeAllListeners()
            slideAni!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(arg0: Animator) {}
                override fun onAnimationEnd(arg0: Animator) {}
                override fun onAnimationRepeat(arg0: Animator) {}
                override fun onAnimationStart(arg0: Animator) {}
            })
            slideAni!!.start()
        }
    }

    /**
     * Swaps in a listener whose end callback calls remove, then reverses the slide-up from its
     * current point, so the panel leaves along the path it came in.
     */
    fun slideDownContainer() {
        if (slideAni != null) {
            slideAni!!.removeAllListeners()
            slideAni!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(arg0: Animator) {}
                override fun onAnimationEnd(arg0: Animator) {
                    remove()
                }

                override fun onAnimationRepeat(arg0: Animator) {}
                override fun onAnimationStart(arg0: Animator) {}
            })
            slideAni!!.reverse()
        }
    }

    /**
     * Hook for subclasses to show current values in the panel; it is empty here.
     */
    open fun displayCurrentSettings() {}

    fun setActionListener(listener: OnActionListener?) {
        mOnActionListener = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
