/*
 * Builds a home screen: it inflates one layout, binds content, banner and player containers, fills
 * localized texts, and switches which embedded player plays. View models come from the host
 * activity in onCreate, and each is asked once for data at the first resume. onViewCreated looks
 * up the containers, wires the buttons and the scroll listener, then calls applyLanguage. On
 * scroll, the first of the teaser, promotion and coming-soon areas still on screen becomes
 * visiblePlayer, and the lifecycle callbacks pause or resume that player, guided by isPaused.
 * Language buttons save a choice and broadcast it; the subscription button opens the purchase
 * screen.
 */
package co.pelvibex.PelviBex.home

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.BannerViewModel
import co.pelvibex.PelviBex.livedata.ComingSoonViewModel
import co.pelvibex.PelviBex.livedata.EditorPickViewModel
import co.pelvibex.PelviBex.livedata.MastersViewModel
import co.pelvibex.PelviBex.livedata.Top10LessonViewModel
import co.pelvibex.PelviBex.purchase.PurchaseActivity
import co.pelvibex.PelviBex.widget.BannerContainer
import co.pelvibex.PelviBex.widget.ComingSoonContainer
import co.pelvibex.PelviBex.widget.EditorPickContainer
import co.pelvibex.PelviBex.widget.HowAboutTheseContainer
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.MasterTeaserContainer
import co.pelvibex.PelviBex.widget.PlayerContainer
import co.pelvibex.PelviBex.widget.PromotionContainer
import co.pelvibex.PelviBex.widget.Top10LessonsContainer
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import kotlinx.coroutines.launch

class HomeFragmentFree : BasicFragment(), LanguageChangable, View.OnClickListener {

    /**
     * Rewrites the localized texts and refreshes the list containers. It reads the lateinit
     * container fields, so it may run only after onViewCreated has assigned them, which is where
     * it is first called.
     */
    override fun applyLanguage() {
        masterTeaserContainer.applyLanguage()
        topLessonsContainer.updateList()

        // Update texts in other containers
        requireView().findViewById<EditorPickContainer>(R.id.editorPickContainer).run {
            findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.editor_pick_classes)
            updateList()
        }

        requireView().findViewById<HowAboutTheseContainer>(R.id.howAboutTheseContainer).run {
            findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.how_about_these)
            updateList()
        }

        bannerTopContainer.updateList()
        bannerMiddleContainer.updateList()
        bannerBottomContainer.updateList()

        (requireView().findViewById<GridLayout>(R.id.featuresGrid) as ViewGroup).run {
            (getChildAt(0) as ViewGroup).apply { // First Feature
                // Only grid children 0, 2, 4 and 5 are filled here, so children 1 and 3 keep what
                // the layout gives them. Each title is set by resource id and each subtitle
                // through Key.getString.
                findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_exclusive_l)
                findViewById<TextView>(R.id.featureTitleTxt).run {
                    setText(R.string.exclusive)
                }
                findViewById<TextView>(R.id.featureSubtitleTxt).run {
                    text = Key.getString(R.string.feature_exclusive_subtitle)
                }
            }

            (getChildAt(2) as ViewGroup).apply { // Third Feature
                findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_multidevice_l)
                findViewById<TextView>(R.id.featureTitleTxt).run {
                    setText(R.string.multi_device)
                }
                findViewById<TextView>(R.id.featureSubtitleTxt).run {
                    text = Key.getString(R.string.feature_multi_device_subtitle)
                }
            }

            (getChildAt(4) as ViewGroup).apply { // Fifth Feature
                findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_workbook_l)
                findViewById<TextView>(R.id.featureTitleTxt).run {
                    setText(R.string.workbook)
                }
                findViewById<TextView>(R.id.featureSubtitleTxt).run {
                    text = Key.getString(R.string.feature_workbook_subtitle)
                }
            }

            (getChildAt(5) as ViewGroup).apply { // Sixth Feature
                findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_script_l)
                findViewById<TextView>(R.id.featureTitleTxt).run {
                    setText(R.string.script)
                }
                findViewById<TextView>(R.id.featureSubtitleTxt).run {
                    text = Key.getString(R.string.feature_script_subtitle)
                }
            }
        }

        comingSoonContainer.updateList()

        requireView().findViewById<TextView>(R.id.purchaseGuideTxt).run {
            text = Key.getString(R.string.purchase_guide)
        }

        requireView().findViewById<View>(R.id.priceDesc0).run {
            findViewById<ImageView>(R.id.iconImg).run {
                setImageResource(R.drawable.icon_all_xs)
            }
            findViewById<TextView>(R.id.titleTxt).run {
                // Inside run the receiver is a View, which has no getString, so title and price
                // here come from the fragment's own getString. Unit, period and content go through
                // Key.getString.
                text = getString(R.string.all_access)
            }
            findViewById<TextView>(R.id.priceUnit).run {
                text = Key.getString(R.string.price_unit)
            }
            findViewById<TextView>(R.id.priceTxt).run {
                text = getString(R.string.all_access_limited_time_price)
            }
            findViewById<TextView>(R.id.periodTxt).run {
                text = Key.getString(R.string.all_access_period)
            }
            findViewById<TextView>(R.id.contentTxt).run {
                text = Key.getString(R.string.all_access_content)
            }
        }

        requireView().findViewById<View>(R.id.priceDesc1).run {
            findViewById<ImageView>(R.id.iconImg).run {
                setImageResource(R.drawable.icon_single_s)
            }
            findViewById<TextView>(R.id.titleTxt).run {
                text = getString(R.string.single_class)
            }
            findViewById<TextView>(R.id.priceUnit).run {
                text = Key.getString(R.string.price_unit)
            }
            findViewById<TextView>(R.id.priceTxt).run {
                text = getString(R.string.single_class_price)
            }
            findViewById<TextView>(R.id.periodTxt).run {
                text = Key.getString(R.string.single_class_period)
            }
            findViewById<TextView>(R.id.contentTxt).run {
                text = Key.getString(R.string.single_class_content)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.subscriptionBtn).text = Key.getString(R.string.membership_subscription)
    }

    /**
     * Scoped to the host activity and assigned in onCreate; the init block asks each of them for
     * data.
     */
    private lateinit var mastersViewModel: MastersViewModel
    private lateinit var bannerViewModel: BannerViewModel
    private lateinit var top10LessonViewModel: Top10LessonViewModel
    private lateinit var editorPickViewModel: EditorPickViewModel
    private lateinit var comingSoonViewModel: ComingSoonViewModel

    /**
     * The teaser, promotion and coming-soon containers hold the players that the scroll listener
     * switches between and onDestroyView releases.
     */
    private lateinit var masterTeaserContainer: MasterTeaserContainer
    private lateinit var promotionContainer: PromotionContainer
    private lateinit var comingSoonContainer: ComingSoonContainer
    private lateinit var topLessonsContainer: Top10LessonsContainer

    /**
     * Three slots of one type, told apart only by the position set in onViewCreated; onPause stops
     * the swiping of all three.
     */
    private lateinit var bannerTopContainer: BannerContainer
    private lateinit var bannerMiddleContainer: BannerContainer
    private lateinit var bannerBottomContainer: BannerContainer

    /**
     * True between onPause and onResume, so a scroll that selects a new player during that time
     * does not start it.
     */
    private var isPaused = false
    /**
     * The one container whose player this class resumes, or null when no player area is on screen.
     * It starts as the teaser because scroll callbacks fire only once the user scrolls.
     */
    private var visiblePlayer: PlayerContainer? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Here context is the host activity, so these models belong to it and outlive this
        // fragment; a host that is not a ViewModelStoreOwner makes the cast throw.
        mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MastersViewModel::class.java)
        bannerViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(BannerViewModel::class.java)
        top10LessonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(Top10LessonViewModel::class.java)
        editorPickViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(EditorPickViewModel::class.java)
        comingSoonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(ComingSoonViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Stored in contentView, which onViewCreated, onClick and the scroll listener all read.
        // attachToParent is false because the fragment manager adds the view itself.
        contentView = inflater.inflate(R.layout.home_fragment_free, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        masterTeaserContainer = contentView.findViewById(R.id.masterTeaserContainer) as MasterTeaserContainer

        promotionContainer = contentView.findViewById(R.id.promotionContainer) as PromotionContainer

        comingSoonContainer = contentView.findViewById<ComingSoonContainer>(R.id.comingSoonContainer)
        comingSoonContainer.setContainerGroup(contentView.findViewById<Group>(R.id.comingSoonGroup))

        topLessonsContainer = contentView.findViewById(R.id.topLessonsContainer) as Top10LessonsContainer

        bannerTopContainer = contentView.findViewById(R.id.bannerTopContainer) as BannerContainer
        bannerTopContainer.setContainerGroup(contentView.findViewById<Group>(R.id.bannerTopGroup))
        bannerTopContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_TOP)

        bannerMiddleContainer = contentView.findViewById(R.id.bannerMiddleContainer) as BannerContainer
        bannerMiddleContainer.setContainerGroup(contentView.findViewById<Group>(R.id.bannerMiddleGroup))
        bannerMiddleContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_MIDDLE)

        bannerBottomContainer = contentView.findViewById(R.id.bannerBottomContainer) as BannerContainer
        bannerBottomContainer.setContainerGroup(contentView.findViewById<Group>(R.id.bannerBottomGroup))
        bannerBottomContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_BOTTOM)

        // From now on, every scroll re-runs the visibility check in ScrollListener.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(ScrollListener())

        // Default before any scroll: the teaser counts as the area on screen, and onResume will
        // start it.
        visiblePlayer = masterTeaserContainer

        requireView().findViewById<View>(R.id.purchaseGuideView).run {
            // Inside run, this is the guide view, so the fragment is named explicitly as the
            // listener; its onClick routes by view id.
            findViewById<MaterialButton>(R.id.subscriptionBtn).setOnClickListener(this@HomeFragmentFree)
        }

        // Runs once the containers and the click wiring are in place, filling all texts in the
        // current language.
        applyLanguage()

        // The three buttons differ only in the Language value saved. This screen's text is not
        // changed here, only if a receiver of ACTION_CHANGE_LANGUAGE calls applyLanguage.
        requireView().findViewById<Button>(R.id.krBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                Setting.putString("language", Key.Language.kr.toString())
                Key.setLanguageResources()

                val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        })

        requireView().findViewById<Button>(R.id.enBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                Setting.putString("language", Key.Language.en.toString())
                Key.setLanguageResources()

                val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        })

        requireView().findViewById<Button>(R.id.jaBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                Setting.putString("language", Key.Language.jp.toString())
                Key.setLanguageResources()

                val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Cleared before resuming so the scroll listener may start players again. visiblePlayer
        // may be null if the last scroll left no player area on screen.
        isPaused = false
        visiblePlayer?.resumePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Set first so that scroll events arriving while paused switch players without starting
        // one.
        isPaused = true
        visiblePlayer?.pausePlayer()
        bannerTopContainer.stopBannerSwipe()
        bannerMiddleContainer.stopBannerSwipe()
        bannerBottomContainer.stopBannerSwipe()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Players of this view's containers are released with the view, which may be recreated;
        // not when the fragment only pauses.
        masterTeaserContainer.releasePlayer()
        promotionContainer.releasePlayer()
        comingSoonContainer.releasePlayer()
    }

    init {
        // Launched once, when the fragment is constructed. whenResumed suspends until the first
        // resume, so these requests run once per fragment instance rather than on every resume,
        // and by then onCreate has set the view models.
        lifecycleScope.launch {
            whenResumed  {
                Log.e(TAG, "+ init{}.whenResumed: ")

                // Here we update our data
                mastersViewModel.request()
                bannerViewModel.request()
                top10LessonViewModel.request()
                editorPickViewModel.request()
                comingSoonViewModel.request()
            }
        }
    }

    override fun onClick(v: View) {
        // Closes any soft keyboard on contentView's window before acting on the click.
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(contentView.windowToken, 0)
        when (v.id) {
            R.id.subscriptionBtn -> {
                showPurchaseActivity()
            }
            else -> {
            }
        }
    }

    private fun showPurchaseActivity() {
        // Started through the activity with a custom animation: the purchase screen slides in from
        // the right while the current one slides out to the left.
        val intent = Intent(context, PurchaseActivity::class.java)
        requireActivity().startActivity(
            intent,
            ActivityOptions.makeCustomAnimation(
                context,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            ).toBundle()
        )
    }

    /**
     * Chooses which player may play from what is on screen, by a fixed priority: teaser first,
     * then promotion, then the coming-soon list.
     */
    inner class ScrollListener: NestedScrollView.OnScrollChangeListener {
        /**
         * Allocated once and refilled on each scroll event, rather than created per call.
         */
        val contentViewRect = Rect()
        val teaserRect = Rect()
        val promotionRect = Rect()
        val comingSoonListRect = Rect()

        override fun onScrollChange(
            v: NestedScrollView?,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {
            // Each view's on-screen part is read in screen coordinates into the reused rects.
            val contentViewVisible = contentView.getGlobalVisibleRect(contentViewRect)
            val teaserVisible = masterTeaserContainer.getGlobalVisibleRect(teaserRect)
            val promotionVisible = promotionContainer.getGlobalVisibleRect(promotionRect)
            // The coming-soon area is measured by its dummy player view, but the player that gets
            // switched is comingSoonContainer's.
            val comingSoonListVisible = this@HomeFragmentFree.requireView().findViewById<View>(R.id.comingSoonDummyPlayerView)
                .getGlobalVisibleRect(comingSoonListRect)

            // Rect.intersect shrinks contentViewRect to the overlap only when it returns true, and
            // the branch then ends the check, so later tests still see the full rect. Example:
            // content (0,200,1080,2000) overlaps teaser (0,100,1080,300), so the teaser wins even
            // if the promotion is fully visible below it.
            if (contentViewVisible && teaserVisible && contentViewRect.intersect(teaserRect)) {
                // Switching only when the choice changes avoids pausing and resuming the same
                // player on every scroll event.
                if (visiblePlayer != masterTeaserContainer) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = masterTeaserContainer
                    // While the fragment is paused, the new player is recorded but not started;
                    // onResume starts it later.
                    if (!isPaused) visiblePlayer!!.resumePlayer()
                }
            } else if (contentViewVisible && promotionVisible && contentViewRect.intersect(promotionRect)) {
                if (visiblePlayer != promotionContainer) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = promotionContainer
                    if (!isPaused) visiblePlayer!!.resumePlayer()
                }
            } else if (contentViewVisible && comingSoonListVisible && contentViewRect.intersect(comingSoonListRect)) {
                if (visiblePlayer != comingSoonContainer) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = comingSoonContainer
                    if (!isPaused) visiblePlayer!!.resumePlayer()
                }
            } else {
                // No player area is on screen: the last player is paused and cleared, so onResume
                // starts nothing until a scroll finds an area again.
                if (visiblePlayer != null) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = null
                }
            }
        }
    }
}
