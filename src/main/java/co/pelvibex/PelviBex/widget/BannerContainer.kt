/*
 * A ConstraintLayout that shows a paged banner carousel of Bundle items taken from a
 * BannerViewModel shared through the context's ViewModelStore. After the first layout pass it
 * observes the model's live data. Each list update keeps only the items that have image files
 * under the key built from category, position and language. It then rebuilds the page dots and
 * refreshes the adapter, which reads the same docsItems list. A self-reposting Handler drives the
 * auto-swipe, and the host starts and stops it. setPosition must run before updates arrive,
 * because it changes which image key is looked up.
 */
package co.pelvibex.PelviBex.widget

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.livedata.BannerViewModel
import co.pelvibex.PelviBex.util.PelviBexUtil
import com.google.android.material.card.MaterialCardView
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zenronex.library.util.AppUtil
import com.zenronex.library.util.Setting
import kotlinx.android.synthetic.main.banner_container.view.*
import kotlinx.android.synthetic.main.banner_list_item.view.*

class BannerContainer : ConstraintLayout {
    companion object {
        val BANNER_CATEGORY_HOME = "home"
        val BANNER_CATEGORY_CLASS = "class"
        val BANNER_POSITON_TOP = 0
        val BANNER_POSITON_MIDDLE = 1
        val BANNER_POSITON_BOTTOM = 2
    }

    var TAG = BannerContainer::class.java.simpleName
    private lateinit var bannerViewModel: BannerViewModel

    internal lateinit var containerGroup: Group
    internal lateinit var pagerAdapter: PagerAdapter
    // The filtered list that the adapter, the page dots and the swipe handler all read; only
    // updateList clears and refills it.
    internal var docsItems = ArrayList<Bundle>()

    // These two values feed generateBannerImageKey; the defaults give keys that start with
    // "homeBannerTop".
    private var position = BANNER_POSITON_TOP
    private var category = BANNER_CATEGORY_HOME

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
            inflate(context, R.layout.banner_container, this)
            Log.e(TAG, "init()")

            // The context must be a ViewModelStoreOwner; if the cast fails, the exception lands in
            // the catch below and the rest of init is skipped.
            bannerViewModel = ViewModelProvider((context as ViewModelStoreOwner)).get(BannerViewModel::class.java)

            bannerPager.let {
                pagerAdapter = PagerAdapter()
                pagerAdapter.setHasStableIds(false)
                it.adapter = pagerAdapter
                it.registerOnPageChangeCallback(onPageChangeCallback)
            }

            // Start observing the view model only once the view has been laid out
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerLiveDataObserver()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerLiveDataObserver() {
        // The lifecycle is the holding fragment view's, else the context's (a LifecycleOwner), and
        // updates arrive only while that lifecycle is active.
        bannerViewModel.liveData.observe(ViewTreeLifecycleOwner.get(this) ?: context as LifecycleOwner, object : Observer<Bundle> {
            override fun onChanged(bundle: Bundle) {
                val type = bundle.getInt("type")
                // Only a list update rebuilds the pages; every other type is ignored here.
                if (type == BannerViewModel.UPDATE_LIST) {
                    updateList()
                }
            }
        })
    }

    // Synchronized on this view; it rebuilds the list, then the dots, then the adapter, so all
    // three agree on the item count.
    @Synchronized
    fun updateList() {
        docsItems.clear()
        // getFileId reads the files bundle with !!, so every model item must carry one; items
        // whose list under the current key is null or empty are dropped.
        for (item in bannerViewModel.docsItems) {
            val fileId = getFileId(item)
            if (!fileId.isNullOrEmpty()) {
                docsItems.add(item)
            }
        }

        pagerIndicator.removeAllViews()
        initPageIndicator()

        pagerAdapter.notifyDataSetChanged()

        // containerGroup is optional: until setContainerGroup is called, visibility is left alone;
        // afterwards an empty list hides the whole group.
        if (this::containerGroup.isInitialized)
            containerGroup.visibility = if (docsItems.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)

            // Dot index matches page index because initPageIndicator adds exactly one dot per item
            // in list order; checking this dot marks the current page.
            if (pagerIndicator?.childCount!! > 0) {
                val child = this@BannerContainer.findViewById<RadioGroup>(R.id.pagerIndicator).getChildAt(position)
                (child as MaterialRadioButton).isChecked = true
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
        }
    }

    private fun initPageIndicator() {
        val indicatorContainer = findViewById<RadioGroup>(R.id.pagerIndicator)
        indicatorContainer.removeAllViews()

        val count = docsItems.size
        // One dot per item; tapping a dot smooth-scrolls to its page, and the first dot starts
        // checked.
        for (index in docsItems.indices) {
            val pagerDotView = inflate(
                context,
                R.layout.pager_indicator_dot_small_item, null
            ) as MaterialRadioButton
            pagerDotView.layoutParams = RadioGroup.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.page_indicator_dot_small_width),
                resources.getDimensionPixelSize(R.dimen.page_indicator_dot_small_height)
            )
            indicatorContainer.addView(pagerDotView)
            pagerDotView.setOnClickListener { bannerPager.setCurrentItem(index, true) }

            if (index == 0) {
                pagerDotView.isChecked = true
            }

            // With exactly one item the dots are hidden but keep their space; with no items the
            // loop never runs, so the indicator keeps its previous visibility.
            if (docsItems.size == 1) {
                indicatorContainer.visibility = View.INVISIBLE
            } else {
                indicatorContainer.visibility = View.VISIBLE
            }
        }
    }

    // Delay in milliseconds between automatic page advances.
    val AUTO_SWIPE_INTERVAL: Long = 3000

    // Advances to the next page every AUTO_SWIPE_INTERVAL ms, wrapping around to the first page
    private val swipeHandler: Handler = object : Handler() {
        val TAG = "swipeHandler"
        override fun handleMessage(msg: Message) {
            if (docsItems.size > 0) {
                // Wrap example: with 3 pages and currentItem 2, 2 + 1 > 2, so the pager jumps to
                // page 0 without animation.
                if (bannerPager.currentItem + 1 > pagerAdapter.itemCount - 1) {
                    bannerPager.setCurrentItem(0, false)
                } else {
                    bannerPager.setCurrentItem(bannerPager.currentItem + 1, false)
                }
                // The handler reposts only while items exist, so an empty list ends the loop until
                // startBannerSwipe is called again.
                sendEmptyMessageDelayed(0, AUTO_SWIPE_INTERVAL)
            }
        }
    }

    fun startBannerSwipe() {
        Log.e(TAG, "+ startBannerSwipe(): ")
        // Each call queues another message, and each message reposts itself.
        swipeHandler.sendEmptyMessageDelayed(0, AUTO_SWIPE_INTERVAL)
    }

    fun stopBannerSwipe() {
        Log.e(TAG, "+ stopBannerSwipe(): ")
        // Clears every pending message from this handler, which ends the swipe loop.
        swipeHandler.removeCallbacksAndMessages(null)
    }

    fun setContainerGroup(containerGroup: Group) {
        Log.e(TAG, "setContainerGroup()")
        this.containerGroup = containerGroup
    }

    // This only changes the key for later updates and binds; it does not refresh pages that are
    // already shown.
    fun setPosition(category: String, position: Int) {
        Log.e(TAG, "setPosition()")
        this.category = category
        this.position = position
    }

    // Returns the file id list stored under the generated key in the item's files bundle, or null
    // when that key is absent.
    fun getFileId(item: Bundle): ArrayList<String>? {
        val imageKey = generateBannerImageKey(item)
        val fileBundle = item.getBundle(Key.files)!!
        return fileBundle.getStringArrayList(imageKey)
    }

    // The card colour comes from the userData string "background_<image key>" and is passed to
    // Color.parseColor.
    fun setItemBackground(v: View, item: Bundle) {
        val imageKey = generateBannerImageKey(item)
        val userDataBundle = item.getBundle("userData")
        val background = userDataBundle?.getString("background_$imageKey")
        val background_card = v.findViewById<MaterialCardView>(R.id.bannerCard)
        if (background_card != null) {
            background_card.setCardBackgroundColor(Color.parseColor(background))
        }
    }

    // Builds a key such as "homeBannerTop_kr" from category, position and current language
    fun generateBannerImageKey(item: Bundle): String {
        // The language comes from the stored setting, defaulting to kr; any value other than jp or
        // en also falls back to "_kr", and an unknown position falls back to "Top".
        val language = Setting.getString("language", Key.Language.kr.toString())
        val fileId = StringBuilder()
        fileId.append("${category}Banner")
        if (position == BANNER_POSITON_TOP) {
            fileId.append("Top")
        } else if (position == BANNER_POSITON_MIDDLE) {
            fileId.append("Middle")
        } else if (position == BANNER_POSITON_BOTTOM) {
            fileId.append("Bottom")
        } else {
            fileId.append("Top")
        }

        if (language == Key.Language.jp.toString()) {
            fileId.append("_jp")
        } else if (language == Key.Language.en.toString()) {
            fileId.append("_en")
        } else {
            fileId.append("_kr")
        }
        return fileId.toString()
    }

    inner class PagerAdapter : RecyclerView.Adapter<PagerAdapter.ItemViewHolder>() {

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Loads the first file id into coverImg, or clears it when there is none, so a
             * recycled page never shows another item's image. Any exception leaves the page partly
             * bound.
             */
            fun onBindViewData(item: Bundle) {
                try {
                    val view = itemView
                    val language = Setting.getString("language", Key.Language.kr.toString())

                    val itemId = item.getString(Key.id)!!
                    val fileId = getFileId(item)
                    if (fileId != null && fileId.isNotEmpty()) {
                        PelviBexUtil.downloadImage(itemId, fileId[0], view.coverImg, view.context)
                    } else {
                        PelviBexUtil.clearImage(view.coverImg, view.context)
                    }
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // The click target is the subtitle bundle's entry for the language
                            // read at bind time, trimmed.
                            val subtitleBundle = item.getBundle("subtitle")
                            val clickUrl = subtitleBundle?.getString(language)?.trim()
                            Log.e(TAG, "+ onBindViewData(): clickUrl=$clickUrl")
                            AppUtil.runBrowserApp(clickUrl)
                        }
                    })

                    setItemBackground(view, item)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return docsItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // ViewPager2 requires each page view to have MATCH_PARENT width and height.
            val view = View.inflate(context, R.layout.banner_list_item, null)
            view.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
            )
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = docsItems[position]
            holder.onBindViewData(item)
        }
    }
}
