/*
 * Shows an intro carousel of slides, each with a title, a subtitle and an image, along with a
 * radio-button page indicator and two buttons: one goes straight to the main screen and one opens
 * sign-in. The slide data is loaded by updateList. It runs once the lifecycle reaches STARTED,
 * then fills the indicator and refreshes the ViewPager2 adapter, which reads the three arrays by
 * position. Permissions are requested one step at a time by checkPermissions, in this order: a
 * notification-consent dialog, the system write-settings screen, then runtime permissions. Dialog
 * callbacks and onActivityResult call it again to advance, and the alerted flags stop a step from
 * being shown twice.
 */
package co.pelvibex.PelviBex.intro

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RadioGroup
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.main.MainActivity
import co.pelvibex.PelviBex.popup.ConfirmCancelPopUp
import co.pelvibex.PelviBex.signin.SignInMainActivity
import co.pelvibex.PelviBex.widget.DepthPageTransformer
import co.pelvibex.PelviBex.widget.PelviBexActivity

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zenronex.library.util.Setting

class IntroActivity : PelviBexActivity() {

    /**
     * Set only after every entry of Key.permissions_all_app is found already granted, not when the
     * request is made.
     */
    private var alertedPermission = false
    private var alertedNotificationPermission = false
    private var alertedWriteSettingPermission = false
    private lateinit var pagerAdapter: ViewPagerAdapter

    /**
     * The size of this array is the pager item count and the number of indicator buttons; the
     * other two arrays are indexed by the same position.
     */
    lateinit var titleAry: Array<String>
    private lateinit var subTitleAry: Array<String>
    /**
     * Holds a typed-array resource that must be recycled, which onDestroy does if it was ever
     * loaded.
     */
    private lateinit var drawableAry: TypedArray

    /**
     * The coroutine first runs when the lifecycle reaches STARTED, after onCreate has set the
     * layout and created pagerAdapter, both of which updateList needs. updateList has no
     * suspension points, so it runs to completion in one go.
     */
    init {
        lifecycleScope.launchWhenStarted {
            updateList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro_activity)

        val mViewPager = findViewById<ViewPager2>(R.id.introPager)
        mViewPager.setPageTransformer(DepthPageTransformer())
        pagerAdapter = ViewPagerAdapter()
        // Stable ids come from getItemId, which returns the position.
        pagerAdapter.setHasStableIds(true)
        mViewPager.adapter = pagerAdapter
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // The indicator group is empty until initPageIndicator fills it. After that it has
                // one button per title, so page 2 checks the third button, and RadioGroup unchecks
                // the others.
                if (findViewById<RadioGroup>(R.id.pagerIndicator) != null
                    && findViewById<RadioGroup>(R.id.pagerIndicator).childCount > 0) {
                    val indicatorView = findViewById<RadioGroup>(R.id.pagerIndicator).getChildAt(position) as MaterialRadioButton
                    indicatorView.isChecked = true
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }
        })

        applyLanguage()
        // The first call always opens the notification dialog, because
        // alertedNotificationPermission starts as false.
        checkPermissions()
        Key.setViewDisable("view_intro")
    }

    override fun onDestroy() {
        if (::drawableAry.isInitialized) {
            drawableAry.recycle()
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here and routed to finishApp instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishApp()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Hides the soft keyboard before dispatching on the view id; ids other than the two buttons do
     * nothing beyond that.
     */
    fun onClick(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

        when (v.id) {
            R.id.lookAroundBtn -> {
                showMainActivity()
            }
            R.id.signInBtn -> {
                showSignInMainActivity()
            }
        }
    }

    private val REQ_PERMISSION_NOTIFICATION = 1000
    private val REQ_PERMISSION_WRITE_SETTING = 1001
    private val REQ_PERMISSION = 1002

    /**
     * Each call performs at most one pending step and returns false; it returns true only when all
     * steps are done. Example: call 1 shows the dialog, and its callback makes call 2. If writing
     * settings is not allowed, call 2 opens that screen, and its result makes call 3. Call 3
     * requests the whole permission list as soon as one entry is ungranted, or sets
     * alertedPermission if none is.
     */
    private fun checkPermissions(): Boolean {
        if (!alertedNotificationPermission) {
            showNotificationPermissionDialog()

            alertedNotificationPermission = true

            return false
        }

        // This step is skipped when the app can already write system settings, and then the next
        // step runs in the same call.
        if (!Settings.System.canWrite(applicationContext) && !alertedWriteSettingPermission) {
            startActivityForResult(Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName)
            ), REQ_PERMISSION_WRITE_SETTING)

            alertedWriteSettingPermission = true

            return false
        }

        if (!alertedPermission) {
            for (permission in Key.permissions_all_app) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(Key.permissions_all_app, REQ_PERMISSION)

                    return false
                }
            }

            alertedPermission = true
        }

        return true
    }

    /**
     * The isFinishing guard avoids showing a popup over an activity that is closing. Either answer
     * stores the allow_push preference and then moves on to the next permission step.
     */
    private fun showNotificationPermissionDialog() {
        if (isFinishing)
            return

        ConfirmCancelPopUp.show(this, Key.getString(R.string.notification_permission),
            null, Key.getString(R.string.permit), Key.getString(R.string.not_permit), false, object : ConfirmCancelPopUp.DialogListener {
            override fun onConfirm() {
                Setting.putBoolean("allow_push", true)
                checkPermissions()
            }

            override fun onCancel() {
                Setting.putBoolean("allow_push", false)
                checkPermissions()
            }
        })
    }

    /**
     * Shown after a denied runtime permission. Confirm opens this app's system details page, and
     * any exception from starting it is swallowed. Request code 100 matches no branch in
     * onActivityResult.
     */
    private fun showPermissionDeniedDialog() {
        if (isFinishing)
            return

        ConfirmCancelPopUp.show(this, Key.getString(R.string.permission_setting),
            Key.getString(R.string.all_permissions_need)!!.replace("{app_name}", getString(R.string.app_name)), Key.getString(R.string.permission_setting),
            Key.getString(R.string.cancel), true, object : ConfirmCancelPopUp.DialogListener {
                override fun onConfirm() {
                    try {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        intent.data = Uri.fromParts("package", context!!.packageName, null)
                        startActivityForResult(intent, 100)
                    } catch (e: Exception) {
                    }
                }

                override fun onCancel() {
                }
            }
        )
    }

    /**
     * The !! assertions throw if either string array comes back null. The indicator is built
     * before notifyDataSetChanged, so onPageSelected can find one button per page.
     */
    private fun updateList(){
        titleAry = Key.getStringArray(R.array.intro_title)!!
        subTitleAry = Key.getStringArray(R.array.intro_subtitle)!!
        drawableAry = MyApp.get().resources.obtainTypedArray(R.array.intro_drawable)

        initPageIndicator()

        pagerAdapter.notifyDataSetChanged()
    }

    @Throws(Exception::class)
    private fun initPageIndicator(){
        findViewById<RadioGroup>(R.id.pagerIndicator).removeAllViews()

        for (i in titleAry.indices) {
            val indicatorItemView = View.inflate(context, R.layout.pager_indicator_rect_item, null) as MaterialRadioButton
            val params = RadioGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.page_indicator_rect_width),
                resources.getDimensionPixelSize(R.dimen.page_indicator_rect_height))
            findViewById<RadioGroup>(R.id.pagerIndicator).addView(indicatorItemView, params)

            if (i == 0) {
                indicatorItemView.isChecked = true
            }

            indicatorItemView.setOnClickListener {
                findViewById<ViewPager2>(R.id.introPager).setCurrentItem(i, false)
            }
        }
    }

    /**
     * Passes the current page index as the "index" extra. The intro is not finished here, so it
     * stays on the back stack.
     */
    private fun showSignInMainActivity() {
        val intent = Intent(context, SignInMainActivity::class.java)
        intent.putExtra("index", findViewById<ViewPager2>(R.id.introPager).currentItem)
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())
    }

    /**
     * NEW_TASK together with CLEAR_TASK makes MainActivity the only activity in a new task.
     */
    private fun showMainActivity() {
        finish()
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle())
    }

    private fun applyLanguage() {
        findViewById<TextView>(R.id.signInBtn).text = Key.getString(R.string.sign_in)
        findViewById<MaterialButton>(R.id.lookAroundBtn).text = Key.getString(R.string.look_around)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both handled request codes resume the permission sequence; any other code is ignored.
        when (requestCode) {
            REQ_PERMISSION_NOTIFICATION -> {
                checkPermissions()
            }
            REQ_PERMISSION_WRITE_SETTING -> {
                checkPermissions()
            }
            else -> {

            }
        }
    }

    /**
     * -1 is PackageManager.PERMISSION_DENIED. The first denial found shows the dialog once and
     * stops the loop. This handler does not call checkPermissions again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        try {
            if (requestCode == REQ_PERMISSION) {
                for (grantResult in grantResults) {
                    if (grantResult == -1) {
                        showPermissionDeniedDialog()
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pages are backed by the activity's arrays, not by their own list, so updateList has to
     * notify this adapter after replacing them.
     */
    private inner class ViewPagerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            return TYPE_LIST_ITEM
        }

        // The titles are loaded once the activity is started; until then the pager is empty.
        override fun getItemCount(): Int = if (this@IntroActivity::titleAry.isInitialized) titleAry.size else 0

        /**
         * Both branches inflate the same layout. Pages get MATCH_PARENT size because ViewPager2
         * requires every page to fill the pager.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var listItemView: View? = null

            listItemView = if (viewType == TYPE_LIST_ITEM) {
                View.inflate(context as Context, R.layout.intro_list_item, null)
            } else {
                View.inflate(context as Context, R.layout.intro_list_item, null)
            }

            listItemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

            return ItemView(listItemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Every holder created by onCreateViewHolder is an ItemView, so this cast holds.
            val itemViewHolder = holder as ItemViewHolder

            itemViewHolder.onBindViewData(position)
        }

        override fun getItemId(position: Int): Long {
            // Using the position as the id stays consistent because the data is only ever replaced
            // as a whole.
            return position.toLong()
        }

        inner class ItemView: ItemViewHolder {
            constructor(itemView: View) : super(itemView) {
            }

            /**
             * An index missing from the subtitle or drawable array throws inside the try. The
             * error is printed, and the page keeps whatever was already set.
             */
            override fun onBindViewData(position: Int) {
                try {
                    itemView.findViewById<TextView>(R.id.titleTxt).text = titleAry[position]
                    itemView.findViewById<TextView>(R.id.contentTxt).text = subTitleAry[position]

                    val drawable = drawableAry.getDrawable(position)
                    Glide.with(context).load(drawable).into(itemView.findViewById(R.id.coverImg))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Lets onBindViewHolder bind through one abstract call whatever the concrete holder type.
         */
        abstract inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            abstract fun onBindViewData(position: Int)
        }
    }

    private companion object {
        /**
         * The only view type the adapter returns.
         */
        const val TYPE_LIST_ITEM = 0
    }
}
