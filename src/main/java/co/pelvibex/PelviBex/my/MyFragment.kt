/*
 * Shows an intro pager with a matching row of indicator buttons, above email, Apple, Google and
 * Facebook sign-in buttons. The email button opens a separate activity, and the other three call
 * into a child SignInTaskFragment. On the first resume, applyLanguage relabels the buttons and
 * calls updateList. updateList loads the title, subtitle and drawable arrays, rebuilds the
 * indicator row and refreshes the pager adapter. The adapter must already exist when updateList
 * runs, so onViewCreated has to complete before the first applyLanguage call.
 */
package co.pelvibex.PelviBex.my

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.app.MyApp
import co.pelvibex.PelviBex.signin.SignInEmailActivity
import co.pelvibex.PelviBex.signin.SignInTaskFragment
import co.pelvibex.PelviBex.widget.DepthPageTransformer
import co.pelvibex.PelviBex.widget.LanguageChangable
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.zenronex.library.template.BasicFragment
import kotlinx.coroutines.launch

class MyFragment : BasicFragment(), LanguageChangable, View.OnClickListener {

    /**
     * One instance per MyFragment. onViewCreated places it in the contentView container, and the
     * Apple, Google and Facebook buttons forward their clicks to it.
     */
    private val signInTaskFragment = SignInTaskFragment()

    init {
        // Launched when the fragment is constructed. whenResumed holds the block until the
        // lifecycle reaches RESUMED, so requireView() inside applyLanguage has a view. The block
        // runs once, not on every resume.
        lifecycleScope.launch {
            whenResumed {
                Log.e(TAG, "+ init{}.whenResumed: ")
                applyLanguage()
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
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept in the inherited contentView field so onClick can use its window token to hide the
        // keyboard.
        contentView = inflater.inflate(R.layout.my_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // replace, rather than add, keeps a recreated view from stacking a second copy.
        // commitAllowingStateLoss does not throw if the host state was already saved.
        childFragmentManager.beginTransaction().replace(R.id.contentView, signInTaskFragment).commitAllowingStateLoss()

        requireView().findViewById<ViewPager2>(R.id.introPager).apply {
            setPageTransformer(DepthPageTransformer())

            // Assigned here, before any resume, because updateList calls
            // pagerAdapter.notifyDataSetChanged and would fail on an uninitialized lateinit.
            pagerAdapter = ViewPagerAdapter()
            pagerAdapter.setHasStableIds(true)
            adapter = pagerAdapter

            registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Keeps the indicator in step with the pager. For example, selecting page 2
                    // checks the third radio button, and the RadioGroup unchecks the others. The
                    // childCount guard skips this while updateList has not yet built any
                    // indicators.
                    requireView().findViewById<RadioGroup>(R.id.pagerIndicator)?.let {
                        if (it.childCount > 0) {
                            with(requireView().findViewById<RadioGroup>(R.id.pagerIndicator).getChildAt(position) as MaterialRadioButton) {
                                isChecked = true
                            }
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }
            })
        }


        requireView().findViewById<TextView>(R.id.emailSignInBtn).apply {
            setOnClickListener(this@MyFragment)
        }
        requireView().findViewById<MaterialButton>(R.id.appleSignInBtn).apply {
            setOnClickListener(this@MyFragment)
        }
        requireView().findViewById<MaterialButton>(R.id.googleSignInBtn).apply {
            setOnClickListener(this@MyFragment)
        }
        requireView().findViewById<MaterialButton>(R.id.facebookSignInBtn).apply {
            setOnClickListener(this@MyFragment)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onClick(v: View) {
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(contentView.windowToken, 0)
        // Ids not listed here are ignored.
        when (v.id) {
            R.id.emailSignInBtn -> showSignInEmailActivity()
            R.id.appleSignInBtn -> signInTaskFragment.signInApple()
            R.id.googleSignInBtn -> signInTaskFragment.signInGoogle()
            R.id.facebookSignInBtn -> signInTaskFragment.signInFacebook()
        }
    }


    /**
     * Adapter
     */
    private inner class ViewPagerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // Reports zero pages until updateList has set titleAry, so the pager shows nothing
            // instead of throwing on an uninitialized property.
            return if (this@MyFragment::titleAry.isInitialized) titleAry.size else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = requireContext()
            return ItemView(
                View.inflate(context, R.layout.intro_list_item, null).apply {
                    // ViewPager2 requires each page to fill the pager in both directions.
                    // Inflating with a null parent leaves no layout params, so they are set
                    // explicitly here.
                    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
                }
            )
        }

        /**
         * The cast holds because onCreateViewHolder only creates ItemView.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder).onBindViewData(position)
        }

        /**
         * Position-based ids go with the setHasStableIds(true) call in onViewCreated.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        abstract inner class ItemViewHolder constructor(itemrView: View): RecyclerView.ViewHolder(itemrView) {
            abstract fun onBindViewData(position: Int)
        }

        inner class ItemView constructor(itemrView: View): ItemViewHolder(itemrView) {
            override fun onBindViewData(position: Int) {
                // Any failure during binding is printed and leaves the page partly bound. For
                // example, if subTitleAry is shorter than titleAry, the title is set but the
                // subtitle and image are not.
                try {
                    itemView.findViewById<TextView>(R.id.titleTxt).run {
                        text = titleAry[position]
                    }
                    itemView.findViewById<TextView>(R.id.contentTxt).run {
                        text = subTitleAry[position]
                    }
                    // The drawable is resolved from the typed array at the same index as the
                    // title, then loaded by Glide into coverImg.
                    drawableAry.getDrawable(position).let {
                        Glide.with(requireContext())
                            .load(it)
                    }.into(itemView.findViewById<ImageView>(R.id.coverImg))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Data
     */
    private lateinit var pagerAdapter: ViewPagerAdapter
    /**
     * The only public data field. The page count and the number of indicators both follow its
     * size.
     */
    lateinit var titleAry: Array<String>
    private lateinit var subTitleAry: Array<String>
    private lateinit var drawableAry: TypedArray


    /**
     * Order matters here. The arrays are loaded first, the old TypedArray is recycled before a new
     * one is obtained, the indicators are rebuilt to match, and the adapter is notified last. This
     * method needs the view and pagerAdapter to exist.
     */
    fun updateList() {
        // The !! throws if Key returns no array for the resource.
        titleAry = Key.getStringArray(R.array.intro_title)!!
        subTitleAry = Key.getStringArray(R.array.intro_subtitle)!!
        // Skipped on the first call, when no typed array is held yet. On later calls, the previous
        // one is released before being replaced.
        if (this::drawableAry.isInitialized) drawableAry.recycle()
        drawableAry = MyApp.get().resources.obtainTypedArray(R.array.intro_drawable)
        initPageIndicator()
        pagerAdapter.notifyDataSetChanged()
    }


    /**
     * Clears the indicator group and adds one fixed-size radio button per title, so three titles
     * give three buttons. The first button is checked, whatever page the pager is showing.
     */
    private fun initPageIndicator() {
        requireView().findViewById<RadioGroup>(R.id.pagerIndicator).removeAllViews()

        this@MyFragment.titleAry.forEachIndexed { index, _ ->
            (View.inflate(requireContext(), R.layout.pager_indicator_rect_item, null) as MaterialRadioButton).apply {
                requireView().findViewById<RadioGroup>(R.id.pagerIndicator).addView(this,
                    RadioGroup.LayoutParams(
                        this@MyFragment.resources.getDimensionPixelSize(R.dimen.page_indicator_rect_width),
                        this@MyFragment.resources.getDimensionPixelSize(R.dimen.page_indicator_rect_height)
                    )
                )

                if (0 == index) {
                    isChecked = true
                }

                // Jumps the pager to this page without animation. The pager's onPageSelected
                // callback then checks this button.
                setOnClickListener {
                    requireView().findViewById<ViewPager2>(R.id.introPager).setCurrentItem(index, false)
                }
            }
        }
    }


    /**
     * Opens the email sign-in screen, sliding the new screen in from the right and the current one
     * out to the left.
     */
    private fun showSignInEmailActivity() {
        startActivity(
            Intent(requireActivity(), SignInEmailActivity::class.java),
            ActivityOptions.makeCustomAnimation(requireContext(), R.anim.slide_in_right, R.anim.slide_out_left).toBundle()
        )
    }


    /**
     * Relabels the sign-in buttons and rebuilds the pager and indicator with strings for the current
     * language.
     */
    override fun applyLanguage() {
        // Each label is read through Key.getString at call time, so repeated calls pick up
        // whatever strings Key currently returns.
        requireView().findViewById<TextView>(R.id.emailSignInBtn).run {
            text = Key.getString(R.string.sign_in)
        }
        requireView().findViewById<MaterialButton>(R.id.appleSignInBtn).text = Key.getString(R.string.sign_in_apple)
        requireView().findViewById<MaterialButton>(R.id.googleSignInBtn).text = Key.getString(R.string.sign_in_google)
        requireView().findViewById<MaterialButton>(R.id.facebookSignInBtn).text = Key.getString(R.string.sign_in_facebook)

        // Reloads the pager content and indicators along with the button labels.
        updateList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
