package co.pelvibex.PelviBex.widget

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.ViewTreeLifecycleOwner

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.livedata.MastersViewModel

/**
 * The masters section of the signed-out home and the free My screen. It holds a
 * MasterTeaserContainer, whose MastersSnapList (mastersList) shows the masters and has that
 * container as its host: the master that settles in the middle plays its class teaser above the
 * list. The teaser is paused when the screen pauses and released with it.
 */
class MastersContainer : ConstraintLayout {

    var TAG = MastersContainer::class.java.simpleName
    private lateinit var mastersViewModel: MastersViewModel
    private lateinit var masterTeaserContainer: MasterTeaserContainer
    private var lifecycleObserver: LifecycleEventObserver? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        try {
            inflate(context, R.layout.masters_container, this)
            masterTeaserContainer = findViewById(R.id.masterTeaserContainer)

            // The list observes MastersViewModel itself; it is only asked for here when nothing
            // has asked for it yet.
            mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MastersViewModel::class.java)
            if (mastersViewModel.liveData.value == null) {
                mastersViewModel.request()
            }

            lifecycleObserver = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> masterTeaserContainer.pausePlayer()
                    Lifecycle.Event.ON_DESTROY -> masterTeaserContainer.releasePlayer()
                    else -> {}
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The teaser follows the lifecycle of the fragment view that holds it (else the activity's),
    // so it is paused and released with that view.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lifecycleObserver?.let { (ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner).lifecycle.addObserver(it) }
    }

    /**
     * Rebinds the masters from the view model and the teaser's texts in the current language.
     */
    @Synchronized
    fun updateList() {
        findViewById<MastersSnapList>(R.id.mastersList).updateList()
        masterTeaserContainer.applyLanguage()
    }
}
