/*
 * Shows a notification list screen as a ViewPager2 of NotificationListFragment pages, with a
 * TabLayoutMediator labelling each tab by position. onCreate builds the title bar, pager, adapter
 * and tabs. A coroutine started in the constructor then runs init() once the lifecycle reaches
 * CREATED, to keep the launch intent's extras. The back button hides the keyboard and finishes
 * with a custom transition.
 */
package co.pelvibex.PelviBex.notification

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.widget.PelviBexActivity
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

class NotificationListActivity : PelviBexActivity() {
    private var args: Bundle? = null
    /**
     * Sets both the adapter's item count and the pager's offscreen limit. With 1, only position 0
     * (the NOTICE page) is created or shown as a tab, although both position switches handle
     * positions up to 2.
     */
    private val NOTICE_PAGE_COUNT = 1

    private lateinit var pagerAdapter: ListFragmentPagerAdapter

    init {
        // whenCreated suspends until the lifecycle is at least CREATED, so init() runs after
        // onCreate has started the activity and the intent can be read.
        lifecycleScope.launch {
            whenCreated {
                Log.e(TAG, "+ init{}.whenCreated: ")
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notification_list_activity)
        setTitleBar(Key.getString(R.string.notification_box), R.drawable.selector_button_back, 0, 0)
        val pager: ViewPager2 = findViewById(R.id.listFragmentPager)
        pager.offscreenPageLimit = NOTICE_PAGE_COUNT
        pagerAdapter = ListFragmentPagerAdapter(supportFragmentManager, lifecycle)
        pager.adapter = pagerAdapter
        TabLayoutMediator(findViewById(R.id.listTabLayout), findViewById(R.id.listFragmentPager)) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = Key.getString(R.string.notice)
                }
                1 -> {
                    tab.text = Key.getString(R.string.new_class)
                }
                2 -> {
                    tab.text = Key.getString(R.string.promotion)
                }
            }
        }.attach()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left)
    }

    fun init() {
        try {
            // also stores the extras in args before the null test, even when they are null, so the
            // early return changes nothing.
            if (intent.extras.also {
                    args = it
                } == null) return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onClick(v: View) {
        // 키보드 내림
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The content view's window token lets the keyboard be hidden whichever view has focus.
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        when (v.id) {
            R.id.imageLeft -> {
                finish()
            }
        }
    }

    private inner class ListFragmentPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {
        override fun getItemCount(): Int {
            return NOTICE_PAGE_COUNT
        }

        override fun createFragment(position: Int): Fragment {
            // Each position maps to a category string passed with the position. Because
            // getItemCount returns 1, only position 0 is requested.
            lateinit var fragment: NotificationListFragment
            when (position) {
                0 -> {
                    fragment = NotificationListFragment("NOTICE", position)
                }
                1 -> {
                    fragment = NotificationListFragment("NEW", position)
                }
                2 -> {
                    fragment = NotificationListFragment("PROMOTION", position)
                }
            }
            return fragment
        }
    }

    /**
     * Only logs the count; this class keeps no per-page totals.
     */
    fun updateItemCount(position: Int, itemCount: Int) {
        Log.i(TAG, "updateItemCount: $position -> $itemCount")
    }
}
