/*
 * Builds the home screen, which fetches its content through five activity-scoped view models and
 * plays video only in the player container currently on screen. The view models are obtained in
 * onCreate, and a coroutine started at construction asks each of them to request data once the
 * fragment first resumes. onViewCreated wires the containers and buttons, then applies the current
 * language texts. As the user scrolls, ScrollListener hands playback between the teaser, promotion
 * and coming-soon players through the shared visiblePlayer field, while onResume, onPause and the
 * isPaused flag keep the chosen player in step with the fragment's lifecycle.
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
import co.pelvibex.PelviBex.livedata.TopTeaserViewModel
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView
import co.pelvibex.PelviBex.signin.SignInMainActivity
import co.pelvibex.PelviBex.widget.BannerContainer
import co.pelvibex.PelviBex.widget.ComingSoonContainer
import co.pelvibex.PelviBex.widget.EditorPickContainer
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.MastersContainer
import co.pelvibex.PelviBex.widget.PlayerContainer
import co.pelvibex.PelviBex.widget.PromotionContainer
import co.pelvibex.PelviBex.widget.TeaserContainer
import com.google.android.material.button.MaterialButton
import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting
import kotlinx.coroutines.launch

/**
 * Acts as its own click listener for both sign-in buttons, and implements LanguageChangable so
 * applyLanguage can rewrite all localized text in place.
 */
class HomeFragment : BasicFragment(), LanguageChangable, View.OnClickListener {

    private lateinit var teaserContainer: TeaserContainer
    private lateinit var promotionContainer: PromotionContainer
    private lateinit var comingSoonContainer: ComingSoonContainer

    /**
     * The player that should currently be playing; null when none of the three player areas is on
     * screen, so onResume and onPause then do nothing.
     */
    private var visiblePlayer: PlayerContainer? = null

    private lateinit var bannerTopContainer: BannerContainer
    private lateinit var bannerMiddleContainer: BannerContainer
    private lateinit var bannerBottomContainer: BannerContainer

    /**
     * Set by onResume and onPause so ScrollListener does not start a player while the fragment is
     * paused.
     */
    private var isPaused = false

    /**
     * Assigned in onCreate, before the whenResumed block below can run, so that block always finds
     * them set.
     */
    internal lateinit var topTeaserViewModel: TopTeaserViewModel
    internal lateinit var mastersViewModel: MastersViewModel
    internal lateinit var editorPickViewModel: EditorPickViewModel
    internal lateinit var comingSoonViewModel: ComingSoonViewModel
    internal lateinit var bannerViewModel: BannerViewModel


    /**
     * whenResumed suspends the block until the lifecycle reaches RESUMED, and the single launch
     * means each request() runs once per fragment instance, not on every resume.
     */
    init {
        lifecycleScope.launch {
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
                topTeaserViewModel.request()
                mastersViewModel.request()
                editorPickViewModel.request()
                comingSoonViewModel.request()
                bannerViewModel.request()
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The owner is the hosting context, so these view models live as long as the activity and
        // are shared with any other owner of it that asks for the same class; the cast throws if
        // the context is not a ViewModelStoreOwner.
        topTeaserViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(TopTeaserViewModel::class.java)
        mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MastersViewModel::class.java)
        editorPickViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(EditorPickViewModel::class.java)
        comingSoonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(ComingSoonViewModel::class.java)
        bannerViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(BannerViewModel::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Stored in the inherited contentView, which onViewCreated, onClick and ScrollListener
        // read later.
        contentView = inflater.inflate(R.layout.home_fragment, container, false)
        return contentView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All containers must be assigned before applyLanguage at the end of this method, because
        // it calls updateList on them.
        teaserContainer = contentView.findViewById(R.id.teaserContainer)
        promotionContainer = contentView.findViewById(R.id.promotionContainer)
        comingSoonContainer = contentView.findViewById(R.id.comingSoonContainer)
        comingSoonContainer.setContainerGroup(contentView.findViewById(R.id.comingSoonGroup))

        bannerTopContainer = contentView.findViewById(R.id.bannerTopContainer)
        bannerTopContainer.setContainerGroup(contentView.findViewById(R.id.bannerTopGroup))
        // The three banner containers share the home category and differ only in their top, middle
        // or bottom position.
        bannerTopContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_TOP)

        bannerMiddleContainer = contentView.findViewById(R.id.bannerMiddleContainer)
        bannerMiddleContainer.setContainerGroup(contentView.findViewById(R.id.bannerMiddleGroup))
        bannerMiddleContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_MIDDLE)

        bannerBottomContainer = contentView.findViewById(R.id.bannerBottomContainer)
        bannerBottomContainer.setContainerGroup(contentView.findViewById(R.id.bannerBottomGroup))
        bannerBottomContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_BOTTOM)

        requireView().findViewById<TextView>(R.id.topSignInBtn).setOnClickListener(this)

        requireView().findViewById<MaterialButton>(R.id.signInBtn).setOnClickListener(this)



        val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)

        scrollView.setOnScrollChangeListener(ScrollListener())



        // Playback starts on the teaser before any scroll event arrives, so onResume has a player
        // to resume.
        visiblePlayer = teaserContainer

        applyLanguage()

        requireView().findViewById<Button>(R.id.krBtn).setOnClickListener {

            // The three language handlers differ only in the Key.Language value; the setting is
            // saved and the resources switched before the broadcast, so anything reacting to it
            // reads the new language.
            Setting.putString("language", Key.Language.kr.toString())

            Key.setLanguageResources()

            val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)

            // Sent through LocalBroadcastManager, so only receivers inside this app process see
            // it; context!! throws if the fragment is detached.
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

        }


        requireView().findViewById<Button>(R.id.enBtn).setOnClickListener {

            Setting.putString("language", Key.Language.en.toString())

            Key.setLanguageResources()

            val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)

            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

        }


        requireView().findViewById<Button>(R.id.jaBtn).setOnClickListener {

            Setting.putString("language", Key.Language.jp.toString())

            Key.setLanguageResources()

            val intent = Intent(Key.ACTION_CHANGE_LANGUAGE)

            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)

        }


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onResume() {
        super.onResume()

        isPaused = false

        // Resumes only the player picked by the last scroll check, leaving the other two paused.
        visiblePlayer?.resumePlayer()

    }

    override fun onPause() {
        super.onPause()

        isPaused = true

        visiblePlayer?.pausePlayer()

    }

    /**
     * All three players are released no matter which one was visible.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        teaserContainer.releasePlayer()
        promotionContainer.releasePlayer()
        comingSoonContainer.releasePlayer()

    }


    override fun onClick(v: View) {

        // The soft keyboard is hidden before any click is dispatched; activity!! throws if the
        // fragment is no longer attached.
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)


        when(v.id) {

            // Both sign-in buttons lead to the same screen.
            R.id.topSignInBtn, R.id.signInBtn -> {

                showSignInMainActivity()

            }

        }

    }


    private fun showSignInMainActivity() {


        val intent = Intent(context, SignInMainActivity::class.java)

        // Passes the teaser's current cover image URL under the "url" key for the sign-in screen
        // to use.
        intent.putExtra("url", teaserContainer.getCurrentTeaserCoverImageUrl())

        // Opens with a slide-in-from-right, slide-out-to-left transition instead of the default
        // one.
        startActivity(intent, ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_right, R.anim.slide_out_left).toBundle())

    }


    override fun applyLanguage() {

        // Uses requireView, so it must only be called while the view exists; onViewCreated calls
        // it once, and later calls redo every text.
        requireView().findViewById<TextView>(R.id.topSignInBtn).text = Key.getString(R.string.sign_in)


        teaserContainer.updateList()

        requireView().findViewById<MaterialButton>(R.id.startBtn).text = Key.getString(R.string.start)

        requireView().findViewById<TextView>(R.id.mastersSubtitleTxt).text = Key.getString(R.string.masters_subtitle)

        requireView().findViewById<MastersContainer>(R.id.mastersContainer).updateList()


        bannerTopContainer.updateList()
        bannerMiddleContainer.updateList()
        bannerBottomContainer.updateList()


        (requireView().findViewById<GridLayout>(R.id.featuresGrid).getChildAt(0) as ViewGroup).apply {

            // Only grid children 0, 2, 4 and 5 are filled here, and the rest are left as the
            // layout defines them; titles go through setText with the resource id, while subtitles
            // go through Key.getString.
            findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_exclusive_l)
            findViewById<TextView>(R.id.featureTitleTxt).setText(R.string.exclusive)
            findViewById<TextView>(R.id.featureSubtitleTxt).text = Key.getString(R.string.feature_exclusive_subtitle)

        }


        (requireView().findViewById<GridLayout>(R.id.featuresGrid).getChildAt(2) as ViewGroup).apply {

            findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_multidevice_l)
            findViewById<TextView>(R.id.featureTitleTxt).setText(R.string.multi_device)
            findViewById<TextView>(R.id.featureSubtitleTxt).text = Key.getString(R.string.feature_multi_device_subtitle)

        }

        (requireView().findViewById<GridLayout>(R.id.featuresGrid).getChildAt(4) as ViewGroup).apply {

            findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_workbook_l)
            findViewById<TextView>(R.id.featureTitleTxt).setText(R.string.workbook)
            findViewById<TextView>(R.id.featureSubtitleTxt).text = Key.getString(R.string.feature_workbook_subtitle)

        }

        (requireView().findViewById<GridLayout>(R.id.featuresGrid).getChildAt(5) as ViewGroup).apply {

            findViewById<ImageView>(R.id.featureImg).setImageResource(R.drawable.icon_script_l)
            findViewById<TextView>(R.id.featureTitleTxt).setText(R.string.script)
            findViewById<TextView>(R.id.featureSubtitleTxt).text = Key.getString(R.string.feature_script_subtitle)

        }


        requireView().findViewById<EditorPickContainer>(R.id.editorPickContainer).apply {

            // The editor's pick title is set before updateList refreshes the container's list.
            findViewById<TextView>(R.id.titleTxt).text = Key.getString(R.string.editor_pick_classes)

        }


        requireView().findViewById<EditorPickContainer>(R.id.editorPickContainer).updateList()

        comingSoonContainer.updateList()


        requireView().findViewById<MaterialButton>(R.id.signInBtn).text = Key.getString(R.string.sign_in)


    }

    // Keeps only the player of the container currently visible on screen playing.
    inner class ScrollListener : NestedScrollView.OnScrollChangeListener {

        /**
         * The rectangles are reused on every scroll event so that no new objects are allocated per
         * callback.
         */
        val contentViewRect = Rect()
        val teaserRect = Rect()
        val promotionRect = Rect()
        val comingSoonListRect = Rect()

        /**
         * A branch acts only when the player it picks differs from visiblePlayer, so repeated
         * scroll events over the same section cause no extra pause or resume calls.
         */
        override fun onScrollChange(
            v: NestedScrollView,
            scrollX: Int,
            scrollY: Int,
            oldScrollX: Int,
            oldScrollY: Int
        ) {


            // getGlobalVisibleRect returns false when a view is entirely clipped or off screen,
            // and fills the rectangle with its on-screen bounds otherwise.
            val contentViewVisible = contentView.getGlobalVisibleRect(contentViewRect)
            val teaserVisible = teaserContainer.getGlobalVisibleRect(teaserRect)
            val promotionVisible = promotionContainer.getGlobalVisibleRect(promotionRect)

            // The coming-soon list is looked up on every scroll, while its player is still
            // switched through comingSoonContainer.
            val comingSoonListVisible = requireView().findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.comingSoonList).getGlobalVisibleRect(comingSoonListRect)

            // Checks run in a fixed order, teaser before promotion before coming-soon, so when two
            // sections are partly visible the higher one wins. Rect.intersect rewrites
            // contentViewRect only when it returns true, so a failed test leaves it intact for the
            // next branch.
            if (contentViewVisible && teaserVisible && contentViewRect.intersect(teaserRect)) {


                if (visiblePlayer != teaserContainer) {

                    visiblePlayer?.pausePlayer()

                    visiblePlayer = teaserContainer

                    // For example, when the teaser scrolls fully off screen and the promotion is
                    // partly visible, the teaser is paused first and the promotion starts only if
                    // the fragment is resumed.
                    if (!isPaused) visiblePlayer!!.resumePlayer()

                }

            }
            else if (contentViewVisible && promotionVisible && contentViewRect.intersect(promotionRect)) {

                if (visiblePlayer != promotionContainer) {

                    visiblePlayer?.pausePlayer()

                    visiblePlayer = promotionContainer

                    if (!isPaused) visiblePlayer!!.resumePlayer()

                }

            }
            else if (contentViewVisible && comingSoonListVisible && contentViewRect.intersect(comingSoonListRect)) {

                if (visiblePlayer != comingSoonContainer) {

                    visiblePlayer?.pausePlayer()

                    visiblePlayer = comingSoonContainer

                    if (!isPaused) visiblePlayer!!.resumePlayer()

                }

            }
            else {

                Log.e(TAG, "+ onScrollChange(): PlayerContainer invisible")

                // Pausing and then clearing visiblePlayer means a later onResume starts nothing
                // until a scroll brings a player area back into view.
                if (visiblePlayer != null) {

                    visiblePlayer?.pausePlayer()

                    visiblePlayer = null

                }

            }

        }

    }

}
