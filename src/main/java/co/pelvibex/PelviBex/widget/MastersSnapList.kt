/*
 * A horizontal carousel that shows master items as cover images, snaps one item to the centre and
 * passes the centred item's linked document to its host for playback. Setup runs in init: a view
 * model supplies the data, a custom linear layout manager shrinks children by their distance from
 * the centre while scrolling, and after the first layout the side padding is set so an item can
 * sit centred, and only then are LiveData updates observed. An UPDATE_LIST message copies the view
 * model's lists and selects the first item. A programmatic selection smooth-scrolls, and when
 * scrolling goes idle the snapped item is checked and host.playVideo is called. Selection state
 * lives both in selectedItem and in a "checked" boolean written into the shared item bundles,
 * which the adapter reads when binding.
 */
package co.pelvibex.PelviBex.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.Rect
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.SnapHelper
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.livedata.MastersViewModel
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.google.android.material.card.MaterialCardView
import kotlin.math.abs
import kotlin.math.min

class MastersSnapList : RecyclerView {
    var TAG = MastersSnapList::class.java.simpleName
    /**
     * Must be assigned before any selection completes, since checkItem calls host.playVideo
     * without a check and an unset lateinit property throws.
     */
    lateinit var host: MasterTeaserContainer
    private lateinit var snapHelper: SnapHelper
    private lateinit var listAdapter: ListAdapter
    lateinit var mastersViewModel: MastersViewModel
    /**
     * These lists hold the same Bundle instances as the view model's lists, so writing "checked"
     * into an item here also changes the bundle the view model holds.
     */
    private var docsItems = ArrayList<Bundle>()
    private var categoriesItems = ArrayList<Bundle>()
    private var linkedDocsItems = ArrayList<Bundle>()
    /**
     * The bundle currently flagged "checked", compared by identity; until checkItem runs again it
     * still points to the bundle chosen before the last updateList.
     */
    private var selectedItem: Bundle? = null
    /**
     * Key into each item's "files" bundle naming the image list whose first URL becomes the cover;
     * a change only shows on items bound afterwards.
     */
    var coverImgKey: String = "masterImage1on1"

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Any exception during setup, such as a context that is not a ViewModelStoreOwner, is printed
     * and skips the remaining steps, leaving the list partly configured.
     */
    private fun init() {
        try {
            // The view model is scoped to the hosting context, so other views using the same owner
            // share this instance and its LiveData.
            mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(
                MastersViewModel::class.java
            )

            layoutManager = LayoutManagerHelper(context, LinearLayoutManager.HORIZONTAL, false)
            // Adds the same right gap after every item, read once from resources when the
            // decoration is created.
            addItemDecoration(object : ItemDecoration() {
                val right: Int

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                    outRect.right = right
                }

                init {
                    right = resources.getDimensionPixelSize(R.dimen.masters_snap_list_item_right_space)
                }
            })
            setHasFixedSize(true)
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

            snapHelper = LinearSnapHelper()
            // findViewById on a view also matches the view itself, so this attaches the snap
            // helper to this list when its id is mastersList.
            snapHelper.attachToRecyclerView(findViewById<MastersSnapList>(R.id.mastersList))

            listAdapter = ListAdapter()
            adapter = listAdapter

            addOnScrollListener(onScrollListener)

            // The width is only known after the first layout pass
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes this run once; later layouts keep the
                    // padding from the first pass.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)

                    val mMasterItemSize = resources.getDimensionPixelSize(R.dimen.masters_snap_list_item_size)
                    val mMasterItemSpaceRight = resources.getDimensionPixelSize(R.dimen.masters_snap_list_item_right_space)
                    // Equal side padding lets the first and last items reach the centre; for
                    // example, a width of 1080 and an item size of 400 give 340 px on each side.
                    val padding = (width - mMasterItemSize) / 2

                    setPadding(padding, 0, padding, 0)

                    // The observer is registered only here, so no list update is applied before
                    // the padding exists.
                    registerLiveDataObserver()
                }
            })


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerLiveDataObserver() {
        // The lifecycle owner comes from the view tree when one is set, otherwise the context is
        // cast to one; LiveData drops the observer when that owner is destroyed.
        mastersViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, object : Observer<Bundle> {
            override fun onChanged(bundle: Bundle) {
                // Only UPDATE_LIST is handled; other type values are ignored.
                when (bundle.getInt("type")) {
                    MastersViewModel.UPDATE_LIST -> {
                        updateList()
                    }
                }
            }
        })
    }

    private val onScrollListener: OnScrollListener = object : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only the idle state is acted on, so an item is checked once a fling or smooth scroll
            // has settled, not on every frame.
            if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                val snapView = snapHelper.findSnapView(layoutManager)
                if (snapView != null) {
                    // The snapped view's adapter position picks the item; when nothing is snapped,
                    // as in an empty list, nothing is checked.
                    val snapPosition = layoutManager!!.getPosition(snapView)
                    Log.i(TAG, "onScrollStateChanged: SCROLL_STATE_IDLE / snapPosition=$snapPosition")
                    checkItem(snapPosition)

                }

            }

        }
    }

    private fun onScrollChanged() {
        post {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val childCenterX = (child.left + child.right) / 2
                val scale = getGaussianScale(childCenterX, 1.0f, 1.0f, 150.0)
                child.scaleX = scale
                child.scaleY = scale
            }
        }
    }

    private fun colorView(child: View, scaleValue: Float) {
        val colorMatrix: ColorMatrix = ColorMatrix()
        val saturation: Float = (scaleValue - 1) / 1.0f
        colorMatrix.setSaturation(saturation)
    }

    /**
     * Returns minScaleOffset plus scaleFactor times a Gaussian of the distance between
     * childCenterX and the midpoint of this list's left and right; with arguments 1, 1 and 150, a
     * distance of 0 gives 2.0 and a distance of 150 gives about 1.61.
     */
    private fun getGaussianScale(childCenterX: Int, minScaleOffset: Float, scaleFactor: Float, spreadFactor: Double): Float {
        return (minScaleOffset + scaleFactor * Math.pow(
            Math.E,
            -Math.pow((childCenterX - (left + right) / 2).toDouble(), 2.0) / (2 * Math.pow(spreadFactor, 2.0))
        )).toFloat()
    }

    /**
     * The item count and binding both read docsItems, so every change to that list must be
     * followed by a notify call, as updateList does.
     */
    internal inner class ListAdapter : Adapter<ListAdapter.ItemViewHolder?>() {
        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Inflated without a parent, the view has no layout params, so wrap_content params are
            // set here before RecyclerView measures it.
            val view: View = inflate(context, R.layout.masters_snap_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(docsItems[position])
        }

        internal inner class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
            fun onBindViewData(item: Bundle) {
                try {
                    // A missing "id", "userData" or "files" entry throws at the !!, the exception
                    // is printed, and the view keeps the image, checked state and click handler
                    // from its earlier binding.
                    val doc_id = item.getString("id")!!
                    val readableUserData = item.getBundle("userData")!!
                    val readableFiles = item.getBundle("files")!!
                    val images = readableFiles.getStringArrayList(coverImgKey)
                    if(!images.isNullOrEmpty()){
                        val imageURL = images[0]
                        PelviBexUtil.downloadImage(
                            doc_id,
                            imageURL,
                            itemView.findViewById<View>(R.id.coverImg) as ImageView,
                            itemView.context
                        )
                    } else {
                        // Clearing the image when there is no URL stops a recycled view from
                        // showing the previous item's cover.
                        PelviBexUtil.clearImage(
                            itemView.findViewById<View>(R.id.coverImg) as ImageView,
                            itemView.context
                        )
                    }
                    val imgCard = itemView.findViewById<View>(R.id.imgCard) as MaterialCardView
                    // The flag written by checkItem drives the card's checked look; an item
                    // without the flag reads as false.
                    imgCard.isChecked = item.getBoolean("checked")
                    // The position is looked up at click time rather than bind time; Bundle does
                    // not override equals, so indexOf finds this exact instance.
                    itemView.findViewById<View>(R.id.coverImg).setOnClickListener { v: View? -> selectItem(docsItems.indexOf(item)) }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Synchronized
    fun updateList() {
        docsItems.clear()
        docsItems.addAll(mastersViewModel.masterItems)
        categoriesItems.clear()
        categoriesItems.addAll(mastersViewModel.categoryItems)
        linkedDocsItems.clear()
        linkedDocsItems.addAll(mastersViewModel.classItems)

        // A full refresh rebinds every visible item before the first one is selected.
        listAdapter.notifyDataSetChanged()

        // Index 0 is either checked at once when it is already snapped, or scrolled to and then
        // checked by the idle callback.
        selectItem(0)
    }

    /**
     * Linear search by "id" that returns the first match, or null for a null id or when nothing
     * matches.
     */
    private fun getLinkedDoc(doc_id: String?): Bundle? {
        if (doc_id != null) {
            for (readableItem01: Bundle in linkedDocsItems) {
                if (readableItem01.getString("id") == doc_id) return readableItem01
            }
        }
        return null
    }

    /**
     * position must be a valid index into docsItems, since the guard below only covers an empty
     * list.
     */
    fun checkItem(position: Int) {
        if(docsItems.isEmpty()){
            return
        }
        // The old selection is unflagged and redrawn before the new one is flagged, so this path
        // leaves at most one bundle with checked set to true.
        selectedItem?.let {
            it.putBoolean("checked", false)
            listAdapter.notifyItemChanged(docsItems.indexOf(selectedItem!!))
        }
        selectedItem = docsItems[position]
        selectedItem!!.putBoolean("checked", true)
        listAdapter.notifyItemChanged(docsItems.indexOf(selectedItem!!))
        // Only the first linked id is used; without a "linkedIds" list the id is null and
        // playVideo receives null.
        val linkedId = selectedItem?.getStringArrayList("linkedIds")?.get(0)
        host.playVideo(getLinkedDoc(linkedId))
    }

    fun selectItem(position: Int) {
        if(docsItems.isEmpty()){
            return
        }
        // If the wanted item is already snapped, no scroll starts. No idle event follows, so the
        // item is checked here directly unless it is already the selected one.
        snapHelper.findSnapView(layoutManager)?.let {
            val currentPosition = layoutManager!!.getPosition(it)
            if (currentPosition == position) {
                if (docsItems[position] !== selectedItem) {
                    checkItem(position)
                }
                return
            }
        }
        // The speed is 200 ms per inch divided by the screen density; for example, 200 / 480 dpi
        // is about 0.42 ms per pixel, so a 1000 px scroll takes about 417 ms.
        val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {
            val MILLISECONDS_PER_INCH = 200f
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
            }
        }
        linearSmoothScroller.targetPosition = position
        // Selection completes when this scroll ends: onScrollStateChanged sees idle and calls
        // checkItem for the snapped item.
        layoutManager?.startSmoothScroll(linearSmoothScroller)
    }

    fun selectINextItem() {
        if(docsItems.isEmpty()){
            return
        }
        // With no selection yet, nothing happens. After the last item it wraps to 0; for example,
        // with 5 items a selection at index 4 gives 5, which is more than 4, so item 0 is
        // selected.
        selectedItem?.let {
            val selectedPosition = docsItems.indexOf(it)
            val nextPosition = selectedPosition + 1
            if (nextPosition <= docsItems.size - 1) {
                selectItem(nextPosition)
            } else {
                selectItem(0)
            }
        }
    }

    /**
     * Shrinks children linearly with their distance from the list's centre along the scroll axis;
     * scales are only recomputed inside the scroll calls, not on a plain layout.
     */
    class LayoutManagerHelper : LinearLayoutManager {
        /**
         * With a shrink amount of 1 the scale at the far end (d1) is 0, and a shrink distance of 2
         * makes the full-shrink distance (d0) twice the half-size, that is, the whole width or
         * height.
         */
        private val mShrinkAmount = 1.0f
        private val mShrinkDistance = 2f

        constructor(context: Context?) : super(context)
        constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(
            context,
            orientation,
            reverseLayout
        )

        constructor(
            context: Context?,
            attrs: AttributeSet?,
            defStyleAttr: Int,
            defStyleRes: Int
        ) : super(context, attrs, defStyleAttr, defStyleRes)

        override fun scrollVerticallyBy(dy: Int, recycler: Recycler, state: State): Int {
            // Returning 0 for the other axis means this manager never scrolls across its
            // orientation.
            return if (orientation == VERTICAL) {
                val scrolled = super.scrollVerticallyBy(dy, recycler, state)
                val mid = height / 2.0f
                val d0 = mShrinkDistance * mid
                val d1 = 1.0f - mShrinkAmount
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    val childMid = (getDecoratedTop(child!!) + getDecoratedBottom(child)) / 2.0f
                    val d = min(d0.toDouble(), abs((mid - childMid).toDouble())).toFloat()
                    // The scale works out to 1 - d / d0; in an 800 px tall list, a child 200 px
                    // off centre gets 0.75.
                    val scale = 1.0f + (d1 - 1.0f) * (d - 0.0f) / (d0 - 0.0f).toFloat()
                    child.scaleX = scale
                    child.scaleY = scale
                }
                scrolled
            } else 0
        }

        override fun scrollHorizontallyBy(dx: Int, recycler: Recycler, state: State): Int {
            return if (orientation == HORIZONTAL) {
                val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
                val mid = width / 2.0f
                val d0 = mShrinkDistance * mid
                val d1 = 1.0f - mShrinkAmount
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    val childMid = (getDecoratedLeft(child!!) + getDecoratedRight(child)) / 2.0f
                    val d = min(d0.toDouble(), abs((mid - childMid).toDouble())).toFloat()
                    // Same rule across the width. In a 1080 px list, a child 270 px off centre
                    // gets scale 0.75, and anything at least 1080 px away gets 0.
                    // A list not laid out yet (width 0) has no centre to measure from: full size.
                    val scale = if (d0 == 0.0f) 1.0f else 1.0f + (d1 - 1.0f) * (d - 0.0f) / (d0 - 0.0f)
                    child.scaleX = scale
                    child.scaleY = scale
                }
                scrolled
            } else 0
        }
    }
}
