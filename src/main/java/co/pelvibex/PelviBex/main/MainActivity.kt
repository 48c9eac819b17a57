/*
 * Runs the app's main screen. A sign-in fragment is laid over the content, and each value its live
 * data emits picks a path: a nonzero value loads purchase history and the private player config,
 * and zero loads only the public config. Either path ends in initContentView, which registers the
 * broadcast receiver, subscribes to push messages and builds the four-page pager. The receiver,
 * onResume and the purchase popups later reach those pages through pagerAdapter. Every onResume
 * refreshes purchases and the three list view models. The update manager is started from the
 * remote config callback, checked on each resume and restarted from onActivityResult.
 */
package co.pelvibex.PelviBex.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.comingsoon.ComingSoonFragment
import co.pelvibex.PelviBex.discover.DiscoverHostFragment
import co.pelvibex.PelviBex.fcm.MyFirebaseMessagingService
import co.pelvibex.PelviBex.home.HomeContainerFragment
import co.pelvibex.PelviBex.http.PelviBexRestRequestor
import co.pelvibex.PelviBex.livedata.MyNoteViewModel
import co.pelvibex.PelviBex.livedata.PlayLogViewModel
import co.pelvibex.PelviBex.livedata.PurchaseHistory
import co.pelvibex.PelviBex.livedata.WatchingContinueViewModel
import co.pelvibex.PelviBex.livedata.WatchingLaterViewModel
import co.pelvibex.PelviBex.my.MyContainerFragment
import co.pelvibex.PelviBex.popup.ConfirmPopUp
import co.pelvibex.PelviBex.purchase.InAppManager
import co.pelvibex.PelviBex.remote_config.MyRemoteConfig
import co.pelvibex.PelviBex.signin.SignInBackendFragment
import co.pelvibex.PelviBex.test.SharedElementTransitionTActivity
import co.pelvibex.PelviBex.update.UpdateManager
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.android.billingclient.api.Purchase
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.install.model.InstallStatus
import com.google.firebase.messaging.FirebaseMessaging
import com.zenronex.library.util.Setting
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : PelviBexActivity() {

    /**
     * These objects live in the companion, so they outlive any one activity instance and are
     * shared by every instance in the process. setNavigationMode and onResume both await
     * mPurchaseHistory.
     */
    companion object {
        val mPurchaseHistory = PurchaseHistory()
        val mPlayLogViewModel = PlayLogViewModel()
    }

    /**
     * Holds the launching intent's extras once init() has run. It stays null when the intent has
     * none.
     */
    private var args: Bundle? = null

    /**
     * Assigned in onCreate. onResume, onActivityResult and onDestroy all dereference it, so they
     * rely on onCreate having run first.
     */
    private lateinit var updateManager: UpdateManager

    /**
     * Stays null until initContentView builds the pager. Every use goes through pagerAdapter?., so
     * a broadcast or purchase result that arrives earlier does nothing to the pages.
     */
    internal var pagerAdapter: NavigationFragmentPagerAdapter? = null
    internal lateinit var watchContinueViewModel: WatchingContinueViewModel
    internal lateinit var watchLaterViewModel: WatchingLaterViewModel
    internal lateinit var myNoteViewModel: MyNoteViewModel
    /**
     * Assigned only in onResume, and only when signInType is nonzero. The warning popup's confirm
     * handler calls it, so that path needs a signed-in resume to have happened first.
     */
    internal lateinit var inAppManager: InAppManager

    /**
     * Each field keeps the request in flight, so a second call made while it is still active
     * returns null instead of sending another request.
     */
    private var playerPrivateConfigJob: Deferred<Boolean>? = null
    private var playerPublicConfigJob: Deferred<Boolean>? = null

    /**
     * One instance of each fragment is created with the activity and reused by the sign-in overlay
     * and the pager; a recreated activity uses the ones the system restored instead.
     */
    private lateinit var mSignInBackendFragment: SignInBackendFragment
    private val mDiscoverHostFragment = DiscoverHostFragment()
    private val mComingSoonFragment = ComingSoonFragment()
    private val mHomeContainerFragment = HomeContainerFragment()
    private val mMyContainerFragment = MyContainerFragment()

    /**
     * Four matches the four tabs, so the pager keeps every page created. The same value is also
     * the initial capacity of the adapter's list.
     */
    val OFF_SCREEN_PAGE_LIMIT = 4

    /**
     * The coroutine is launched at construction, when the intent cannot yet be read. whenStarted
     * holds the block until the lifecycle reaches STARTED, so init() runs once per instance, after
     * onCreate and onStart.
     */
    init {
        lifecycleScope.launch {
            whenStarted {
                Log.e(TAG, "+ init{}.whenStarted: ")

                init()
            }
        }
    }

    /**
     * The return inside the inline apply leaves init() itself, so args keeps its old value when
     * the intent has no extras. Any exception is only printed.
     */
    internal fun init() {
        try {
            intent.apply {
                args = extras ?: return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        // The progress bar shows until initContentView hides it, which happens after sign-in state
        // and player config have been resolved.
        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).apply {
            visibility = View.VISIBLE
        }
        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()

        // Navigation view
        findViewById<BottomNavigationView>(R.id.navigation).apply {
            // Clearing the tint list makes the items draw their icons in their own colours rather
            // than a single tint.
            itemIconTintList = null
        }
        findViewById<BottomNavigationView>(R.id.navigation).menu.apply {
            for (i in 0 until size()) {
                val item = getItem(i)
                // A long-click listener that returns true consumes the long press on each item, so
                // the view's default long-press handling does not run.
                findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(item.itemId).setOnLongClickListener { true }
            }
        }

        // Check Google Play Service available
        GoogleApiAvailability.getInstance().apply {
            // Asks Google Play services to prompt the user when the services are missing or out of
            // date. The returned task is not waited on, so startup continues either way.
            makeGooglePlayServicesAvailable(this@MainActivity)
        }

        // Scoping the providers to this activity keeps the three view models across configuration
        // changes. Each one is refreshed in onResume.
        ViewModelProvider(this).apply {
            // View models for continue watching, watch later and my note
            watchContinueViewModel = get(WatchingContinueViewModel::class.java)
            watchLaterViewModel = get(WatchingLaterViewModel::class.java)
            myNoteViewModel = get(MyNoteViewModel::class.java)
        }

        // Show sign in fragment first
        mSignInBackendFragment = supportFragmentManager.findFragmentById(android.R.id.content)
                as? SignInBackendFragment ?: SignInBackendFragment()
        // After recreation, the fragment manager already holds the restored sign-in fragment in
        // android.R.id.content. It is reused and not added a second time. commitAllowingStateLoss
        // lets the add go through even if state has already been saved.
        if (!mSignInBackendFragment.isAdded) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, mSignInBackendFragment).commitAllowingStateLoss()
        }

        mSignInBackendFragment.apply {
            // Every emission re-runs setNavigationMode, so a later sign-in or sign-out changes
            // signInType and reloads config again.
            liveData.observe(this@MainActivity) {
                Log.e(TAG, "+ observe()-> $it")
                setNavigationMode(it)
            }
        }

        findViewById<ImageView>(R.id.testCoverImg).apply {
            // Starts the test activity with a scene transition that shares this image under its
            // transitionName.
            setOnClickListener { view ->
                val intent = Intent(this@MainActivity.context, SharedElementTransitionTActivity::class.java)
                findViewById<ImageView>(R.id.testCoverImg).apply {
                    val pair = Pair.create<View, String>(this, this.transitionName)
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this@MainActivity, pair).apply {
                        startActivity(intent, this.toBundle())
                    }
                }
            }
        }

        // Update app
        updateManager = UpdateManager(this).apply {
            // A DOWNLOADED status immediately calls completeUpdate to install the update.
            // INSTALLED and every other status are only logged.
            registerListener { installStatus ->
                when (installStatus) {
                    InstallStatus.DOWNLOADED -> {
                        Log.d(TAG, "Downloaded")
                        updateManager.completeUpdate()
                    }
                    InstallStatus.INSTALLED -> {
                        Log.d(TAG, "Installed")
                    }
                    else -> {
                        Log.d(TAG, "installStatus = ${installStatus}")
                    }
                }
            }
        }

        // The update check starts only inside the remote config fetch callback, so it runs after
        // that fetch has reported back.
        MyRemoteConfig.fetch {
            updateManager.startUpdate()
        }
    }

    /**
     * Maps the sign-in result to the stored signInType. Any nonzero result stores 2 for a
     * purchasing user and 1 otherwise; for example, result 3 with no purchases stores 1. Zero
     * stores 0. When a request returns null, nothing is awaited and initContentView runs straight
     * away.
     */
    private fun setNavigationMode(result: Int) {
        when {
            result != 0 -> {
                // Show content and navigation
                lifecycleScope.launch {
                    // Get purchase history
                    mPurchaseHistory.request(lifecycleScope)?.await()

                    Setting.putInt(
                        "signInType", when {
                            mPurchaseHistory.isPurchasingUser() -> 2
                            else -> 1
                        }
                    )

                    requestPlayerPrivateConfig()?.await()
                    initContentView()
                }
            }
            else -> {
                Setting.putInt("signInType", 0)
                // Hide content and navigation
                lifecycleScope.launch {
                    requestPlayerPublicConfig()?.await()
                    initContentView()
                }
            }
        }
    }

    /**
     * Sends the request on IO, then moves back to Main to parse it, write Setting and show toasts.
     * The Deferred yields true only when the response is available; a null response yields false
     * without a toast. Only entries whose mode is "PUBLIC" are stored. For example, a config list
     * holding a PUBLIC entry with userData writes accountId_public and policyId_public, and
     * entries with any other mode are skipped.
     */
    internal suspend fun requestPlayerPublicConfig(): Deferred<Boolean>? {
        // A request already running is not started again
        playerPublicConfigJob?.takeIf { it.isActive }?.apply {
            return null
        }

        // Because the job is async in lifecycleScope, it is cancelled when the activity is
        // destroyed, and its result can still be awaited by the caller.
        playerPublicConfigJob = lifecycleScope.async {

            var result = false
            val apiUrl = "https://api.videoapp.example/v2/brightcove/noauthconfig"

            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                val payload = PelviBexRestRequestor.buildPayload()
                val resBundle = PelviBexRestRequestor.get(apiUrl, null, payload, showDebug = false, includeResStr = true)
                resBundle?.apply {
                    withContext(Dispatchers.Main) {
                        if (PelviBexRestRequestor.isAvailable(this@apply)) {
                            // The !! assumes that every response passing isAvailable carries a
                            // resBody bundle.
                            this@apply.getBundle("resBody")!!.apply {
                                // Set accountId, policyId value by mode
                                getParcelableArrayList<Bundle>("config")?.takeIf { !it.isEmpty() }?.forEach {
                                    if (it.getString("mode", "") == "PUBLIC") {
                                        val userData = it.getBundle("userData")
                                        userData?.apply {
                                            Setting.putString("accountId_public", getString("accountId"))
                                            Setting.putString("policyId_public", getString("policyId"))
                                        }
                                    }
                                }
                            }
                            result = true
                        } else {
                            // When the response is not available, the server's resMessage is shown
                            // and the result stays false.
                            showToast(getString("resMessage"), false)
                        }
                    }
                }
            }
            return@async result
        }
        return playerPublicConfigJob
    }

    /**
     * Works like the public request, but sends the stored access token as a bearer Authorization
     * header and stores both modes. A list with one PUBLIC and one PRIVATE entry writes all four
     * account and policy keys. An entry whose userData is missing writes nothing for its mode.
     */
    internal suspend fun requestPlayerPrivateConfig(): Deferred<Boolean>? {
        // A request already running is not started again
        playerPrivateConfigJob?.takeIf { it.isActive }?.apply {
            return null
        }

        playerPrivateConfigJob = lifecycleScope.async {

            var result = false
            val apiUrl = "https://api.videoapp.example/v2/brightcove/config"

            // The parent context is combined with the IO dispatcher, so the work stays in the
            // lifecycle's job and is cancelled along with it.
            withContext(lifecycleScope.coroutineContext + Dispatchers.IO) {
                val header = JSONObject().apply {
                    put("Authorization", "Bearer ${Setting.getString("accessToken")}")
                }
                val payload = PelviBexRestRequestor.buildPayload()
                val resBundle = PelviBexRestRequestor.get(apiUrl, header, payload, showDebug = false, includeResStr = true)
                resBundle?.apply {
                    withContext(Dispatchers.Main) {
                        if (PelviBexRestRequestor.isAvailable(this@apply)) {
                            this@apply.getBundle("resBody")!!.apply {
                                // Set accountId, policyId value by mode
                                getParcelableArrayList<Bundle>("config")?.takeIf { !it.isEmpty() }?.forEach {
                                    if (it.getString("mode", "") == "PUBLIC") {
                                        val userData = it.getBundle("userData")
                                        userData?.apply {
                                            Setting.putString("accountId_public", getString("accountId"))
                                            Setting.putString("policyId_public", getString("policyId"))
                                        }
                                    }
                                    if (it.getString("mode", "") == "PRIVATE") {
                                        val userData = it.getBundle("userData")
                                        userData?.apply {
                                            Setting.putString("accountId_private", getString("accountId"))
                                            Setting.putString("policyId_private", getString("policyId"))
                                        }
                                    }
                                }
                            }

                            result = true
                        } else {
                            showToast(getString("resMessage"), false)
                        }
                    }
                }
            }

            result
        }

        return playerPrivateConfigJob
    }

    /**
     * Builds the tabbed content once sign-in state and config are settled. The order matters: the
     * adapter is filled before it is set on the pager, and the navigation listener is attached
     * only after the pager exists, because that listener calls setCurrentItem.
     */
    private fun initContentView() {

        IntentFilter().apply {
            addAction(Key.ACTION_SHOW_TAB)
            addAction(Key.ACTION_CHANGE_LANGUAGE)
            addAction(Key.ACTION_UPDATE_MY_NOTE)
            addAction(Key.ACTION_PURCHASE_COMPLETE)

            // Registration is local to the app process, and onDestroy undoes it.
            LocalBroadcastManager.getInstance(this@MainActivity).registerReceiver(eventReceiver, this)
        }

        // [START subscribe_topics]
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_channel_id))
        // [END subscribe_topics]

        MyFirebaseMessagingService.sendRegistrationToServer(this@MainActivity)

        // Menu fragments pager
        findViewById<ViewPager2>(R.id.menuFragmentPager).apply {
            // Input is disabled, so swiping cannot change pages; only the bottom navigation
            // switches them.
            offscreenPageLimit = OFF_SCREEN_PAGE_LIMIT
            isUserInputEnabled = false

            pagerAdapter = NavigationFragmentPagerAdapter(this@MainActivity).apply {
                // init() fills the four pages before the adapter is attached, because getItemCount
                // is simply the list's size.
                init()
            }

            adapter = pagerAdapter
            registerOnPageChangeCallback(onPageChangeCallback)
        }

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(navigationSelectedListener)

        findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).apply {
            // Hides the progress bar that onCreate showed.
            hide()
        }
    }

    /**
     * Page 0 gets a status bar whose alpha is 00, which makes it fully transparent. Every other
     * page gets the same colour at full alpha.
     */
    private val onPageChangeCallback: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            when {
                (position != 0) -> {
                    window.statusBarColor = Color.parseColor("#ff090909")
                }
                else -> {
                    window.statusBarColor = Color.parseColor("#00090909")
                }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }
    }

    /**
     * Returning false on a reselect leaves both the selection and the page unchanged. Setting
     * selectedItemId in code also calls this listener, and that is how ACTION_SHOW_TAB moves the
     * pager.
     */
    private val navigationSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

            Log.e(TAG, "+ navigationSelectedListener: menuItem=${menuItem.title}")

            // Ignore reselecting the current tab
            val oldSelectedItemId = findViewById<BottomNavigationView>(R.id.navigation).selectedItemId
            val oldeSelectedMenuItem = findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(oldSelectedItemId)
            when {
                (oldeSelectedMenuItem === menuItem) -> {
                    return false
                }
                else -> {}
            }

            // Each menu item maps to the page with the same index. The jump has no scroll
            // animation because smoothScroll is false.
            when (menuItem.itemId) {
                R.id.mainMenu0 -> {
                    findViewById<ViewPager2>(R.id.menuFragmentPager).setCurrentItem(0, false)
                }
                R.id.mainMenu1 -> {
                    findViewById<ViewPager2>(R.id.menuFragmentPager).setCurrentItem(1, false)
                }
                R.id.mainMenu2 -> {
                    findViewById<ViewPager2>(R.id.menuFragmentPager).setCurrentItem(2, false)
                }
                R.id.mainMenu3 -> {
                    findViewById<ViewPager2>(R.id.menuFragmentPager).setCurrentItem(3, false)
                }
            }
            // Returning true lets the view show the item as selected. A menu id outside these four
            // still selects the item but leaves the page unchanged.
            return true
        }
    }

    /**
     * Any exception inside a branch is printed and swallowed. For example, an "id" extra that is
     * not a resource makes getResourceEntryName throw before the tab changes. A missing extra
     * falls back to the first tab. The two pagerAdapter branches do nothing until initContentView
     * has run.
     */
    private val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var action: String? = null
            try {
                action = intent.action ?: return

                when {
                    action == Key.ACTION_SHOW_TAB -> {
                        // Switch to select tab
                        val id = intent.getIntExtra("id", R.id.mainMenu0)
                        val idName = resources.getResourceEntryName(id)
                        Log.i(TAG, "+ ACTION_SHOW_TAB: id=${idName}")
                        findViewById<BottomNavigationView>(R.id.navigation).apply {
                            selectedItemId = id
                        }
                    }
                    (action == Key.ACTION_CHANGE_LANGUAGE) -> pagerAdapter?.apply {
                        // Each page is cast to LanguageChangable; a page that fails the cast
                        // throws, which ends the loop inside the try.
                        for (fragment in fragmentList()) {
                            Log.e(TAG, "+ ACTION_CHANGE_LANGUAGE: LanguageChangable=${fragment is LanguageChangable}")
                            (fragment as LanguageChangable).applyLanguage()
                        }
                    }
                    (action == Key.ACTION_PURCHASE_COMPLETE) -> pagerAdapter?.apply {
                        update()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on every resume. Purchase history is awaited first, then signInType decides whether
     * billing runs. Verification starts only when both the product and purchase maps are
     * non-empty, and the pages refresh only when no product fails. The connection is ended on both
     * branches once the query has answered.
     */
    override fun onResume() {
        super.onResume()

        lifecycleScope.launch {
            // Get purchase history
            mPurchaseHistory.request(lifecycleScope)?.apply {
                await()
            }

            // Restore purchases
            val loginState = Setting.getInt("signInType", 0)
            if (loginState != 0) {
                // A new billing manager is created on every resume of a signed-in user, replacing
                // the previous one.
                inAppManager = InAppManager(lifecycleScope, this@MainActivity, null)
                inAppManager.connect {
                    inAppManager.queryPurchasesAsync { productMap, purchaseMap ->
                        if (productMap.size > 0 && purchaseMap.size > 0) {
                            inAppManager.verifyPurchase(productMap, purchaseMap) { failedVerifyProducts ->
                                // Check verified
                                if (failedVerifyProducts.size > 0) {
                                    // Failed products are not reported here
                                } else {
                                    pagerAdapter?.apply {
                                        update()
                                    }
                                }

                                inAppManager.endConnection()
                            }
                        } else {
                            inAppManager.endConnection()
                        }
                    }
                }
            }

            /** Update continue watching */
            watchContinueViewModel.request()

            /** Update watch later */
            watchLaterViewModel.request()

            /** Update my note */
            myNoteViewModel.request()
        }

        // Runs at once, outside the coroutine, so the update check does not wait for purchase
        // history.
        updateManager.handleUpdate()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration made in initContentView and detaches the install status listener
        // set in onCreate.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
        updateManager.unregisterListener()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // RESULT_OK leaves the update flow alone. Any other result, such as the user backing
            // out, restarts it.
            UpdateManager.REQUEST_CODE_IMMEDIATE_UPDATE -> {
                if (resultCode == Activity.RESULT_OK) {
                    return
                }

                updateManager.startUpdate()
            }
        }
    }

    /**
     * While one of these is non-null, a second popup of that kind is not shown. The warning field
     * is cleared once its re-verification finishes; the failure field is cleared when its popup is
     * confirmed.
     */
    var verifyPrchasesWarningPopup: ConfirmPopUp? = null
    var verifyPrchasesFailPopup: ConfirmPopUp? = null

    /**
     * Confirming runs verification again with the same maps. Any failed product leads to the
     * failure popup, and a clean result refreshes the pages. The connection is ended in both
     * cases. This relies on inAppManager having been set by onResume.
     */
    private fun showWarningVerifyPurchasesPopUp(productMap: HashMap<String, Bundle>, purchaseMap: HashMap<String, Purchase>) {
        if (verifyPrchasesWarningPopup != null) {
            return
        }

        verifyPrchasesWarningPopup = ConfirmPopUp.show(this@MainActivity, R.string.inapp_verify_purchases_warning_title, R.string.inapp_verify_purchases_warning_body, false,
            object : ConfirmPopUp.DialogListener {
                override fun onConfirm() {
                    inAppManager.verifyPurchase(productMap, purchaseMap) { failedVerifyProducts ->
                        // Check verified
                        if (failedVerifyProducts.size > 0) {
                            showFailedVerifyPurchasesPopUp()
                        } else {
                            pagerAdapter?.apply {
                                update()
                            }
                        }

                        inAppManager.endConnection()
                        verifyPrchasesWarningPopup = null
                    }
                }

                override fun onCancel() {}
            })
    }

    /**
     * The popup is informational: confirming only clears the guard field so it can be shown again.
     */
    internal fun showFailedVerifyPurchasesPopUp() {
        if (verifyPrchasesFailPopup != null) {
            return
        }

        verifyPrchasesFailPopup = ConfirmPopUp.show(this@MainActivity, R.string.inapp_verify_purchases_fail_title, R.string.inapp_verify_purchases_fail_body, false,
            object : ConfirmPopUp.DialogListener {
                override fun onConfirm() {
                    verifyPrchasesFailPopup = null
                }

                override fun onCancel() {}
            })
    }

    /**
     * Serves the held fragment instances instead of creating new ones. Positions are fixed: 0
     * home, 1 discover, 2 coming soon, 3 my. update() re-runs initView on pages 0 and 3 after
     * purchase data changes.
     */
    inner class NavigationFragmentPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Starts empty, so getItemCount is 0 until init() runs.
         */
        private val fragmentList: ArrayList<Fragment> = ArrayList(OFF_SCREEN_PAGE_LIMIT)

        override fun getItemCount(): Int {
            return fragmentList.size
        }

        override fun createFragment(position: Int): Fragment {
            // Returns the same instance for a position each time, so that fragment's state is kept
            // for the lifetime of the list.
            return fragmentList[position]
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
        }

        /**
         * Exposes the live list so the language broadcast can reach every page.
         */
        fun fragmentList(): ArrayList<Fragment> {
            return fragmentList
        }

        /**
         * Update view after update data
         */
        fun update() {
            (fragmentList[0] as HomeContainerFragment).initView()
            (fragmentList[3] as MyContainerFragment).initView()
        }

        /**
         * Each page reuses a fragment the manager restored under that pager tag when one exists,
         * and falls back to the field instance otherwise. Insertion is by explicit index from 0 to
         * 3 on an empty list.
         */
        fun init() {

            Log.e(TAG, "NavigationFragmentPagerAdapter init, sign in type is ${Setting.getInt("signInType", 0)}")

            // The pager tags its pages "f" and the position; restored pages are found by that tag.
            fragmentList.add(0, supportFragmentManager.findFragmentByTag("f0") ?: mHomeContainerFragment)
            fragmentList.add(1, supportFragmentManager.findFragmentByTag("f1") ?: mDiscoverHostFragment)
            fragmentList.add(2, supportFragmentManager.findFragmentByTag("f2") ?: mComingSoonFragment)
            fragmentList.add(3, supportFragmentManager.findFragmentByTag("f3") ?: mMyContainerFragment)
        }
    }
}
