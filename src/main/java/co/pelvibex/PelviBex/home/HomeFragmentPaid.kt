/*
 * Drives the paid home screen. onCreate fetches five view models from the hosting activity's
 * store, and a coroutine started at construction calls request on each of them once the lifecycle
 * first reaches RESUMED. onViewCreated finds the content sections, places the two banners,
 * attaches a scroll listener and applies the current language. The lifecycle callbacks and
 * ScrollListener share visiblePlayer and isPaused, so at most one container's player is meant to
 * run, and only while the fragment is resumed.
 */
package co.pelvibex.PelviBex.home

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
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
import co.pelvibex.PelviBex.player.exoplayer2.BrightcovePlayerHorizontalRecyclerView
import co.pelvibex.PelviBex.widget.BannerContainer
import co.pelvibex.PelviBex.widget.ComingSoonContainer
import co.pelvibex.PelviBex.widget.EditorPickContainer
import co.pelvibex.PelviBex.widget.LanguageChangable
import co.pelvibex.PelviBex.widget.MasterTeaserContainer
import co.pelvibex.PelviBex.widget.PlayerContainer
import co.pelvibex.PelviBex.widget.Top10LessonsContainer
import co.pelvibex.PelviBex.widget.WatchingContinueContainer
import co.pelvibex.PelviBex.widget.WatchingLaterContainer

import com.zenronex.library.template.BasicFragment
import com.zenronex.library.util.Setting

import kotlinx.coroutines.launch

/**
 * applyLanguage fulfils LanguageChangable and is also called once from onViewCreated to set the
 * initial text.
 */
class HomeFragmentPaid : BasicFragment(), LanguageChangable {

    /**
     * These are lateinit and assigned in onCreate. Because onCreate always precedes the first
     * resume, they are set before the whenResumed block in init reads them.
     */
    private lateinit var mastersViewModel: MastersViewModel
    private lateinit var bannerViewModel: BannerViewModel
    private lateinit var top10LessonViewModel: Top10LessonViewModel
    private lateinit var editorPickViewModel: EditorPickViewModel
    private lateinit var comingSoonViewModel: ComingSoonViewModel

    private lateinit var masterTeaserContainer: MasterTeaserContainer
    private lateinit var comingSoonContainer: ComingSoonContainer
    private lateinit var watchingLaterContainer: WatchingLaterContainer
    private lateinit var top10LessonsContainer: Top10LessonsContainer

    private lateinit var bannerTopContainer: BannerContainer
    private lateinit var bannerBottomContainer: BannerContainer

    /**
     * The container whose player should be playing. It is set to the teaser in onViewCreated,
     * changed by ScrollListener, and null when neither the teaser nor the coming-soon list is on
     * screen.
     */
    private var visiblePlayer: PlayerContainer? = null
    /**
     * True from onPause until onResume. ScrollListener checks it so scrolling can change the
     * target player without starting playback while the fragment is paused.
     */
    private var isPaused = false

    init {
        // Requests the home data once the fragment is resumed.
        lifecycleScope.launch {
            // The coroutine is launched only once, from init, so the requests run once per
            // fragment instance and not on every later resume.
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ${lifecycle.currentState}")
                mastersViewModel.request()
                bannerViewModel.request()
                top10LessonViewModel.request()
                editorPickViewModel.request()
                comingSoonViewModel.request()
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

        // The cast requires the host context to be a ViewModelStoreOwner, such as an activity;
        // otherwise it throws ClassCastException. Scoping to the activity lets other fragments of
        // that activity share these view models.
        mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MastersViewModel::class.java)
        bannerViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(BannerViewModel::class.java)
        top10LessonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(Top10LessonViewModel::class.java)
        editorPickViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(EditorPickViewModel::class.java)
        comingSoonViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(ComingSoonViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // contentView is kept so that onViewCreated, applyLanguage and ScrollListener can look up
        // child views and measure visibility.
        contentView = inflater.inflate(R.layout.home_fragment_paid, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        masterTeaserContainer = contentView.findViewById(R.id.masterTeaserContainer)

        comingSoonContainer = contentView.findViewById(R.id.comingSoonContainer)
        comingSoonContainer.setContainerGroup(contentView.findViewById(R.id.comingSoonGroup))

        watchingLaterContainer = contentView.findViewById(R.id.watchingLaterContainer)
        watchingLaterContainer.bindDividerView(contentView.findViewById(R.id.laterDivider))

        top10LessonsContainer = contentView.findViewById(R.id.topLessonsContainer)

        // Only a local is kept here. applyLanguage looks this container up again by id.
        val watchingContinueContainer = contentView.findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer)
        watchingContinueContainer.setContainerGroup(contentView.findViewById(R.id.watchingContinueGroup))

        bannerTopContainer = contentView.findViewById(R.id.bannerTopContainer)
        bannerTopContainer.setContainerGroup(contentView.findViewById(R.id.bannerTopGroup))
        // The two banner containers differ only in their group view and in the top or bottom
        // position constant.
        bannerTopContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_TOP)

        bannerBottomContainer = contentView.findViewById(R.id.bannerBottomContainer)
        bannerBottomContainer.setContainerGroup(contentView.findViewById(R.id.bannerBottomGroup))
        bannerBottomContainer.setPosition(BannerContainer.BANNER_CATEGORY_HOME, BannerContainer.BANNER_POSITON_BOTTOM)

        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(ScrollListener())

        // Setting the teaser before onResume runs lets the first resume start its player without
        // waiting for a scroll event.
        visiblePlayer = masterTeaserContainer

        // This must stay after every container assignment above, because applyLanguage reads those
        // lateinit fields and would throw if any were still unset.
        applyLanguage()

        requireView().findViewById<Button>(R.id.krBtn).setOnClickListener {
            // The three language buttons differ only in the stored value. Each saves it under
            // "language", reloads the language resources, and broadcasts ACTION_CHANGE_LANGUAGE
            // within the app process.
            Setting.putString("language", Key.Language.kr.toString())
            Key.setLanguageResources()
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(Key.ACTION_CHANGE_LANGUAGE))
        }
        requireView().findViewById<Button>(R.id.enBtn).setOnClickListener {
            Setting.putString("language", Key.Language.en.toString())
            Key.setLanguageResources()
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(Key.ACTION_CHANGE_LANGUAGE))
        }
        requireView().findViewById<Button>(R.id.jaBtn).setOnClickListener {
            Setting.putString("language", Key.Language.jp.toString())
            Key.setLanguageResources()
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(Key.ACTION_CHANGE_LANGUAGE))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared first so that scroll events arriving after this point may resume
        // players again.
        isPaused = false
        visiblePlayer?.resumePlayer()
    }

    override fun onPause() {
        super.onPause()

        isPaused = true
        visiblePlayer?.pausePlayer()
        // Banner swiping is stopped on pause, alongside the player.
        bannerTopContainer.stopBannerSwipe()
        bannerBottomContainer.stopBannerSwipe()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Only these two containers hold players. They are released together with the view, while
        // the view models live on in the activity.
        masterTeaserContainer.releasePlayer()
        comingSoonContainer.releasePlayer()
    }

    /**
     * Titles are re-read through Key.getString, and every list section is refreshed with
     * updateList. Because this uses requireView, it may only run while the fragment's view exists.
     */
    override fun applyLanguage() {
        Log.e(TAG, "applyLanguage()")
        masterTeaserContainer.applyLanguage()

        requireView().findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer).
            findViewById<AppCompatTextView>(R.id.titleTxt).apply {
                text = Key.getString(R.string.watching_continue)
            }
        requireView().findViewById<WatchingContinueContainer>(R.id.watchingContinueContainer).updateList()

        requireView().findViewById<Top10LessonsContainer>(R.id.topLessonsContainer).updateList()

        requireView().findViewById<EditorPickContainer>(R.id.editorPickContainer).
            findViewById<AppCompatTextView>(R.id.titleTxt).apply {
                text = Key.getString(R.string.editor_pick_classes)
            }
        requireView().findViewById<EditorPickContainer>(R.id.editorPickContainer).updateList()

        bannerTopContainer.updateList()
        bannerBottomContainer.updateList()

        watchingLaterContainer.findViewById<AppCompatTextView>(R.id.titleTxt).apply {
            text = Key.getString(R.string.watching_later)
        }
        watchingLaterContainer.updateList()

        comingSoonContainer.updateList()
    }

    // Plays the player of whichever container is on screen and pauses the previous one.
    inner class ScrollListener: NestedScrollView.OnScrollChangeListener {
        /**
         * These rects are reused on every scroll callback to avoid allocating on each event.
         * getGlobalVisibleRect overwrites them each time.
         */
        val contentViewRect = Rect()
        val teaserRect = Rect()
        val comingSoonListRect = Rect()

        /**
         * The teaser is checked first, so it wins when both sections are on screen. Rect.intersect
         * shrinks contentViewRect only when it returns true; when the teaser does not overlap, the
         * rect is left unchanged for the coming-soon test. For example, once the teaser scrolls
         * fully off screen its getGlobalVisibleRect returns false, and control falls through to
         * the coming-soon check.
         */
        override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            val contentViewVisible = contentView.getGlobalVisibleRect(contentViewRect)
            val teaserVisible = masterTeaserContainer.getGlobalVisibleRect(teaserRect)
            val comingSoonListVisible = requireView().findViewById<BrightcovePlayerHorizontalRecyclerView>(R.id.comingSoonList).
                getGlobalVisibleRect(comingSoonListRect)

            if (contentViewVisible && teaserVisible && contentViewRect.intersect(teaserRect)) {
                // A switch happens only when the target changes, so repeated scroll events over
                // the same section neither pause nor restart its player.
                if (visiblePlayer != masterTeaserContainer) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = masterTeaserContainer
                    // While paused, the new target is still recorded, and onResume resumes it
                    // later.
                    if (!isPaused)
                        visiblePlayer!!.resumePlayer()
                }
            }
            else if (contentViewVisible && comingSoonListVisible && contentViewRect.intersect(comingSoonListRect)) {
                if (visiblePlayer != comingSoonContainer) {
                    visiblePlayer?.pausePlayer()
                    visiblePlayer = comingSoonContainer
                    if (!isPaused)
                        visiblePlayer!!.resumePlayer()
                }
            }
            else if (visiblePlayer != null) {
                visiblePlayer?.pausePlayer()
                visiblePlayer = null
            }
        }
    }
}
