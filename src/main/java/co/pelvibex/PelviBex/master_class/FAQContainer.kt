/*
 * Shows a list of FAQ entries in a vertical RecyclerView whose rows expand and collapse their
 * answer when the title is tapped. addListItems copies the caller's Bundles into listItems and
 * refreshes the adapter. Each bind reads a localized title and HTML answer from a Bundle and
 * restores the row's open or closed look from its "checked" flag. A title tap runs toggleExpand,
 * which flips that same flag and animates the answer's height, alpha and arrow together, so the
 * flag in the shared Bundle is what carries each row's state across rebinds.
 */
package co.pelvibex.PelviBex.master_class

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import com.zenronex.library.util.Setting
import com.zenronex.library.util.TextUtil

class FAQContainer : ConstraintLayout {

    var TAG = FAQContainer::class.java.simpleName

    private lateinit var listAdapter: ListAdapter
    private var listItems = ArrayList<Bundle>()
    private var curExpandItemIdx = -1

    /**
     * Only the context-plus-attributes constructor exists, so the view is built by layout
     * inflation; the adapter is attached here, so listAdapter is always set before addListItems
     * can run.
     */
    constructor( context: Context, attrs: AttributeSet? ) : super( context, attrs ) {

        View.inflate( context, R.layout.faq_container, this )

        val listView = findViewById<RecyclerView>( R.id.faqList )
        listView.layoutManager = LinearLayoutManager( context, RecyclerView.VERTICAL, false )
        // With no item animator, RecyclerView runs no row animations of its own; the only motion
        // comes from toggleExpand.
        listView.itemAnimator = null
        listAdapter = ListAdapter()
        listView.adapter = listAdapter
        curExpandItemIdx = -1
    }

    /**
     * Locks on this instance and always replaces the whole list; a null or empty argument leaves
     * an empty list but still refreshes the adapter so old rows disappear.
     */
    @Synchronized
    fun addListItems( listItems: ArrayList<Bundle>? ) {

        this.listItems.clear()
        curExpandItemIdx = -1

        if( listItems == null || listItems.isEmpty() ) {
            listAdapter.notifyDataSetChanged()
            return
        }

        // addAll copies references, not Bundles, so "checked" flags written by toggleExpand show
        // up in the caller's Bundles too.
        this.listItems.addAll( listItems )
        listAdapter.notifyDataSetChanged()
    }

    inner class ListAdapter: RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {

        override fun getItemCount(): Int {
            return listItems.size
        }

        override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ): ItemViewHolder {

            // Inflating with a null root drops the XML's root layout params, which is why
            // full-width, wrap-height params are set explicitly on the next line.
            val view = inflate( context, R.layout.faq_list_item, null )
            view.layoutParams = RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT )

            val itemViewHolder = ItemViewHolder( view )

            return itemViewHolder
        }

        override fun onBindViewHolder( holder: ItemViewHolder, position: Int ) {

            val itemData = listItems[ position ]

            holder.onBindViewData( itemData )
        }

        override fun getItemId( position: Int ): Long {
            // Item ids are just positions, so an id names a slot, not a particular FAQ entry.
            return position.toLong()
        }

        // ----------------------------------------------//
        // Item ViewHolder class
        // ----------------------------------------------//

        inner class ItemViewHolder( itemView: View ): RecyclerView.ViewHolder( itemView ) {

            fun onBindViewData( itemData: Bundle ) {

                try {
                    // The chosen language code falls back to Korean when no "language" setting is
                    // stored.
                    val curLang = Setting.getString( "language", Key.Language.kr.toString() )
                    var title: String? = itemData.getBundle( "title" )?.
                        getString( curLang )

                    // fall back to the Korean title when the current language has none
                    if ( itemData.getBundle( "title" ) == null || title == null ) {
                        // For example, with language "en" and a title Bundle that has only a "kr"
                        // key, the Korean title is shown; with no title Bundle at all, title stays
                        // null and the TextView is cleared.
                        title = itemData.getBundle( "title" )?.
                            getString( Key.Language.kr.toString() )
                    }

                    itemView.findViewById<TextView>( R.id.titleTxt ).
                        text = title

                    val userData = itemData.getBundle( "userData" )

                    // When "userData" is absent this block is skipped and contentTxt keeps
                    // whatever text the recycled view last held.
                    userData?.run {

                        val allFaqContent =

                            when ( curLang ) {
                                Key.Language.en.toString() -> {
                                    getString( "allfaqContentEn" )
                                }
                                Key.Language.jp.toString() -> {
                                    getString( "allfaqContentJp" )
                                }
                                else -> {

                                    val decodeContent = getString( "allfaqContentKr" )
                                    decodeContent
                                }
                            }

                        // The HTML is turned into styled text, and trim drops leading and trailing
                        // whitespace the markup leaves behind.
                        itemView.findViewById<TextView>( R.id.contentTxt ).
                            text = TextUtil.fromHtml( allFaqContent ).trim()

                        itemView.findViewById<TextView>( R.id.contentTxt ).
                            movementMethod = LinkMovementMethod.getInstance()
                    }

                    // Restore the row's expanded or collapsed look from the item's "checked" flag.
                    val contentGroup = itemView.findViewById<LinearLayout>( R.id.contentGroup )
                    val expanded = itemData.getBoolean( "checked" )
                    val contentParams = contentGroup.layoutParams
                    // Set on every bind because a recycled row may still hold a fixed pixel
                    // height, alpha or rotation left by an earlier animation.
                    contentParams.height = if( expanded ) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                    contentGroup.layoutParams = contentParams
                    contentGroup.visibility = if( expanded ) View.VISIBLE else View.GONE
                    contentGroup.alpha = if( expanded ) 1f else 0f
                    itemView.findViewById<AppCompatImageView>( R.id.arwImg ).
                        rotation = if( expanded ) 180f else 0f

                    // The listener is reattached on each bind so a tap always toggles the Bundle
                    // currently bound to this row.
                    itemView.findViewById<TextView>( R.id.titleTxt ).
                        setOnClickListener () {

                            toggleExpand( itemData )
                        }
                }

                catch ( e: Exception ) {

                    // Any failure is only printed, leaving the row partly bound.
                    e.printStackTrace()
                }
            }

            /**
             * Expects to be called on the row showing itemInfo, since it animates this holder's
             * views while changing that Bundle's flag.
             */
            fun toggleExpand( itemInfo: Bundle ) {

                // measure the full content height to animate towards
                itemView.findViewById<LinearLayout>( R.id.contentGroup ).
                    measure(
                        MeasureSpec.makeMeasureSpec( this@FAQContainer.width, MeasureSpec.EXACTLY ),
                        MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED )
                    )

                // Measured at the container's exact width with unbounded height, this is the
                // answer's natural height, for example 320 px, which the height animation runs
                // toward or away from.
                val expandHeight = itemView.findViewById<LinearLayout>( R.id.contentGroup ).
                    measuredHeight

                Log.e( TAG, "+ toggleExpand(): contentGroup expandHeight=${expandHeight}" )

                val scaleAni: ValueAnimator
                val alphaAni: ObjectAnimator
                val arwRotateAni: ObjectAnimator

                // The flag is flipped before the animation starts, so the listeners below see the
                // new state: true at start means opening.
                if( itemInfo.getBoolean( "checked" ) ) {
                    scaleAni = ValueAnimator.ofInt( expandHeight, 0 )
                    alphaAni = ObjectAnimator.ofFloat( itemView.findViewById<LinearLayout>( R.id.contentGroup ), ALPHA, 1f, 0f )
                    // Rotation animators get only an end value, so they start from the arrow's
                    // current angle.
                    arwRotateAni = ObjectAnimator.ofFloat( itemView.findViewById<AppCompatImageView>( R.id.arwImg ), ROTATION, 0f )
                    itemInfo.putBoolean( "checked", false )
                }
                else {
                    scaleAni = ValueAnimator.ofInt( 0, expandHeight )
                    alphaAni = ObjectAnimator.ofFloat( itemView.findViewById<LinearLayout>( R.id.contentGroup ), ALPHA, 0f, 1f )
                    arwRotateAni = ObjectAnimator.ofFloat( itemView.findViewById<AppCompatImageView>( R.id.arwImg ), ROTATION, 180f )
                    itemInfo.putBoolean( "checked", true )
                }

                val animSet = AnimatorSet()
                animSet.playTogether( scaleAni, alphaAni, arwRotateAni )
                animSet.interpolator = AccelerateDecelerateInterpolator()
                // All three animations share one 400 ms ease-in-out timing, keeping height, fade
                // and arrow in step.
                animSet.duration = 400
                animSet.addListener( object: Animator.AnimatorListener {
                    override fun onAnimationEnd( animator: Animator ) {

                        // Collapsing hides the group only at the end so the shrink and fade stay
                        // visible; after opening, the height stays at the measured pixel value
                        // until the next bind sets WRAP_CONTENT.
                        if( !itemInfo.getBoolean( "checked" ) ) {

                            itemView.findViewById<LinearLayout>( R.id.contentGroup ).
                                visibility = View.GONE
                        }
                    }

                    override fun onAnimationRepeat( animator: Animator ) {
                    }

                    override fun onAnimationCancel( animator: Animator ) {
                    }

                    override fun onAnimationStart( animator: Animator ) {

                        // Opening makes the group visible at the start, since it was GONE while
                        // collapsed.
                        if( itemInfo.getBoolean( "checked" ) ) {

                            itemView.findViewById<LinearLayout>( R.id.contentGroup ).
                                visibility = View.VISIBLE
                        }
                    }
                })

                scaleAni.addUpdateListener (object: ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate( animation: ValueAnimator ) {

                        // Each frame writes the current height in pixels, so opening to 320 px
                        // steps from 0 up to 320.
                        val animVal = animation.animatedValue as Int
                        val layoutParams: ViewGroup.LayoutParams = itemView.findViewById<LinearLayout>( R.id.contentGroup ).layoutParams
                        layoutParams.height = animVal
                        // Reassigning layoutParams, rather than only changing the height field,
                        // asks the view to lay out again with the new height.
                        itemView.findViewById<LinearLayout>( R.id.contentGroup ).
                            layoutParams = layoutParams
                    }
                })

                animSet.start()
            }
        }
    }
}
