/*
 * Shows a bottom-sheet list of caption languages taken from the hosting activity and passes the
 * chosen language code back to it. The activity is cast to LessonPlayerFucntion in onCreate, and
 * the adapter reads getCaptionList() on every count and bind. A row's check mark comes from its
 * own "checked" flag or from the saved "player_caption_language" setting. Selecting a row calls
 * onSelectCaption with that row's language, which may be null, then hides the sheet and sends
 * onConfirm(null); the close button and remove() send onCancel.
 */
package co.pelvibex.PelviBex.player.brightcove

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.app.Key
import co.pelvibex.PelviBex.popup.BottomFragment
import com.google.android.material.button.MaterialButton
import com.zenronex.library.util.Setting

class SubtitleSettingFragment(listener: BottomFragment.OnActionListener? = null) : BottomFragment(), View.OnClickListener {
    private lateinit var listAdapter: ListAdapter
    private lateinit var host: LessonPlayerFucntion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the activity does not implement LessonPlayerFucntion, and it has to
        // run before the adapter touches host.
        host = activity as LessonPlayerFucntion
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        // The list layout goes into the frame that the base class created.
        View.inflate(context, R.layout.player_setting_list_fragment, contentContainer)
        return contentView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // applyLanguage uses view!!, which is set only after onCreateView has returned.
        applyLanguage()

        // 배경 dimed 처리 하지 않음
        setVisibleDimBackground(false)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.subtitleList)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false)
        recyclerView.setHasFixedSize(true)

        listAdapter = ListAdapter()
        recyclerView.adapter = listAdapter
        listAdapter.notifyDataSetChanged()

        requireView().findViewById<MaterialButton>(R.id.closeBtn).setOnClickListener(this)
        listAdapter.notifyDataSetChanged()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ItemViewHolder>() {
        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Exceptions while binding are printed, and the row is left as it was.
             */
            fun onBindViewData(item: Bundle) {
                try {
                    val itemView = itemView
                    val number = itemView.findViewById<TextView>(R.id.titleTxt)

                    // A caption entry with no "language" stands for turning captions off, so it
                    // gets the localized "not used" label instead of its title.
                    if (item.getString("language") == null) {
                        number.text = Key.getString(R.string.not_used)
                    } else {
                        number.text = item.getString("title")
                    }

                    // The check shows when either source matches. For example, if the saved
                    // setting is "en", the row whose language is "en" is checked even when its
                    // "checked" flag is false. More than one row can therefore show a check.
                    if (item.getBoolean("checked") || Setting.getString("player_caption_language") == item.getString("language")) {
                        itemView.findViewById<ImageView>(R.id.checkImg).setVisibility(View.VISIBLE)
                    } else {
                        itemView.findViewById<ImageView>(R.id.checkImg).setVisibility(View.INVISIBLE)
                    }
                    // The click handler holds this row's bundle, so the selection does not depend
                    // on the adapter position at tap time.
                    itemView.setOnClickListener(View.OnClickListener { view: View? -> selectItem(item) })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            // The count comes straight from the activity's current caption list.
            return host.getCaptionList().size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Without a parent, XML layout params are dropped. The next line restores full width
            // and wrap-content height.
            val view = View.inflate(getContext(), R.layout.player_setting_list_item, null)
            view.setLayoutParams(RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT))
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val list = host.getCaptionList()
            // The list is fetched again here, and the bundle at this position is bound.
            holder.onBindViewData(host.getCaptionList()[position])
        }
    }

    private fun applyLanguage() {
        val closeBtn = view!!.findViewById<MaterialButton>(R.id.closeBtn)

        closeBtn.text = Key.getString(R.string.cancel)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if(v.id == R.id.closeBtn) {
            hide()
            // The sheet is hidden first, and then the listener hears a cancel.
            if (mOnActionListener != null) {
                mOnActionListener!!.onCancel()
            }
        }
    }

    /**
     * Removal through remove() is also reported as onCancel.
     */
    override fun remove() {
        super.remove()

        if (mOnActionListener != null) {
            mOnActionListener!!.onCancel()
        }
    }

    internal fun selectItem(item: Bundle?) {
        // The language string, or null for the "not used" row, is what the activity receives. The
        // bundle always comes from a bound row, so the non-null assertion holds for calls from the
        // adapter.
        host.onSelectCaption(item!!.getString("language"))
        hide()
        if (mOnActionListener != null) {
            mOnActionListener!!.onConfirm(null)
        }
    }

    init {
        // The inherited field read by the click, remove and select paths is filled from the
        // constructor argument.
        mOnActionListener = listener
    }
}
