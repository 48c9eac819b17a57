/*
 * Shows a bottom-sheet list of playback speeds supplied by the hosting activity and reports the
 * chosen one back to it. The activity is captured in onCreate and must implement
 * LessonPlayerFucntion. The adapter reads getSpeedList() on every count and bind, so the rows
 * follow that list as it currently stands. Tapping a row calls onSelectSpeed with the row's index,
 * hides the sheet and sends onConfirm(null) to the optional listener; the close button and
 * remove() send onCancel instead.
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

/**
 * The listener defaults to null, and every callback below checks for null before use.
 */
class SpeedSettingFragment(listener: BottomFragment.OnActionListener? = null) : BottomFragment(), View.OnClickListener {
    private lateinit var listAdapter: ListAdapter
    private lateinit var host: LessonPlayerFucntion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the activity does not implement LessonPlayerFucntion. It must run
        // here, before any adapter call, because the adapter reads host.
        host = activity as LessonPlayerFucntion
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        // The base class builds the sheet frame, and the list layout is inflated into its
        // contentContainer.
        View.inflate(context, R.layout.player_setting_list_fragment, contentContainer)
        return contentView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() and view are usable here because the view returned by onCreateView is
        // already attached.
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
             * Each item is a Bundle whose "title" is the row label and whose "checked" flag marks
             * the current speed. If an exception is thrown while binding, it is logged and the row
             * keeps whatever it showed before.
             */
            fun onBindViewData(item: Bundle) {
                try {
                    val itemView = itemView
                    val number = itemView.findViewById<TextView>(R.id.titleTxt)

                    number.text = item.getString("title")

                    // INVISIBLE rather than GONE keeps the check icon's space, so labels stay
                    // aligned across rows.
                    if (item.getBoolean("checked")) {
                        itemView.findViewById<ImageView>(R.id.checkImg).setVisibility(View.VISIBLE)
                    } else {
                        itemView.findViewById<ImageView>(R.id.checkImg).setVisibility(View.INVISIBLE)
                    }
                    itemView.setOnClickListener(View.OnClickListener { view: View? -> selectItem(item) })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            // The list is read live from the activity and is never copied into the adapter.
            return host.getSpeedList().size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // The view is inflated with no parent, so the XML root layout params are not applied.
            // The next line sets full-width params so rows fill the list.
            val view = View.inflate(getContext(), R.layout.player_setting_list_item, null)
            view.setLayoutParams(RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT))
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.onBindViewData(host.getSpeedList()[position])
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
            // Cancel is reported only after the sheet has been hidden.
            if (mOnActionListener != null) {
                mOnActionListener!!.onCancel()
            }
        }
    }

    /**
     * Any removal through remove() also reports onCancel to the listener.
     */
    override fun remove() {
        super.remove()

        if (mOnActionListener != null) {
            mOnActionListener!!.onCancel()
        }
    }

    internal fun selectItem(item: Bundle?) {
        // The bundle is the same object that was bound from getSpeedList(), so indexOf returns its
        // row position. For example, the third row gives 2.
        host.onSelectSpeed(host.getSpeedList().indexOf(item))
        hide()
        if (mOnActionListener != null) {
            mOnActionListener!!.onConfirm(null)
        }
    }

    init {
        // The constructor listener is stored in the inherited field that onClick, remove and
        // selectItem read.
        mOnActionListener = listener
    }
}
