/*
 * Shows categories of master items as a stack of containers, fed by a MastersViewModel that is
 * shared through the host context. onCreate fetches the view model, and onViewCreated waits for
 * the first layout pass before it starts observing. On each UPDATE_LIST event, updateList copies
 * the view model's three lists into local snapshots and builds one MastersCategoriesContainer per
 * category, passing this fragment to each. The two lookup methods answer only from those
 * snapshots, so they return empty or null results until the first updateList has run, and
 * reloadList refreshes the containers that already exist without rebuilding them.
 */
package co.pelvibex.PelviBex.discover

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.livedata.MastersViewModel
import com.zenronex.library.template.BasicFragment

class DiscoverListFragment : BasicFragment() {

    // region - Properties
    lateinit var mastersViewModel: MastersViewModel

    /**
     * Snapshot of the view model's master items, refilled on every updateList and filtered by
     * getMasterListByCategory.
     */
    private val docsItems: ArrayList<Bundle> = ArrayList()
    /**
     * Snapshot of the category bundles; updateList creates one container per entry, in this order.
     */
    private val categoriesItems: ArrayList<Bundle> = ArrayList()
    /**
     * Snapshot of the view model's class items, searched by "id" in getClassTitle.
     */
    private val linkedDocsItems: ArrayList<Bundle> = ArrayList()
    // endregion

    // region - Life Cycle
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Casting the context to ViewModelStoreOwner scopes the view model to the host, so
        // fragments with the same host get the same instance; the cast throws if the context is
        // not a ViewModelStoreOwner.
        mastersViewModel = ViewModelProvider(context as ViewModelStoreOwner).get(MastersViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in contentView, which onViewCreated reads to attach its layout
        // listener.
        contentView = inflater.inflate(R.layout.discover_list_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Do things which are dependent the contentView.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first means the observer is registered once, on the first
                // layout pass; otherwise every later layout would add another observer.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                registerLiveDataObserver()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
    // endregion

    // region - Private Main Methods
    private fun registerLiveDataObserver() {
        // Observation follows this fragment's view lifecycle.
        mastersViewModel.liveData.observe(viewLifecycleOwner, object: Observer<Bundle> {
            override fun onChanged(bundle: Bundle) {
                val type: Int = bundle.getInt("type")
                // Only list updates rebuild the list; other types are ignored here.
                if (type == MastersViewModel.UPDATE_LIST) updateList()
            }
        })
        // A request is made only when the LiveData holds no value yet; if it already has one,
        // LiveData delivers that latest value to the new observer when it becomes active.
        if (mastersViewModel.liveData.getValue() == null) mastersViewModel.request()
    }
    // endregion

    // region - Public Main Methods
    @Synchronized fun updateList() {
        // Returns without touching the snapshots when the layout has no masterListContainer.
        val masterListContainer: LinearLayout? = requireView().findViewById<LinearLayout>(R.id.masterListContainer) ?: return
        docsItems.clear()
        docsItems.addAll(mastersViewModel.masterItems)
        categoriesItems.clear()
        categoriesItems.addAll(mastersViewModel.categoryItems)
        linkedDocsItems.clear()
        linkedDocsItems.addAll(mastersViewModel.classItems)
        // Clearing the old containers first keeps repeated updates from adding the categories
        // twice.
        requireView().findViewById<LinearLayout>(R.id.masterListContainer).removeAllViews()
        for (bundle in categoriesItems) {
            val categoryContainer: MastersCategoriesContainer = MastersCategoriesContainer(context!!, this, bundle)
            requireView().findViewById<LinearLayout>(R.id.masterListContainer).addView(categoryContainer)
        }
    }

    @Synchronized fun reloadList() {
        val masterListContainer: LinearLayout = requireView().findViewById<LinearLayout>(R.id.masterListContainer) ?: return
        val count: Int = masterListContainer.getChildCount()
        for(i in 0 until count) {
            // The cast relies on updateList adding only MastersCategoriesContainer children; any
            // other child view would throw here.
            val categoryContainer: MastersCategoriesContainer = requireView().findViewById<LinearLayout>(R.id.masterListContainer).getChildAt(i) as MastersCategoriesContainer
            categoryContainer.updateList()
        }
    }

    /**
     * Only the first entry of each item's "categoryIds" is compared, and items with a missing or
     * empty list are skipped; for example, an item with ["b", "a"] is returned for "b" but not for
     * "a".
     */
    fun getMasterListByCategory(searchCategoryId: String): ArrayList<Bundle> {
        val list: ArrayList<Bundle> = ArrayList()
        for (bundle in docsItems) {
            val categoryIds: ArrayList<String>? = bundle.getStringArrayList("categoryIds")
            if (categoryIds != null && categoryIds.isNotEmpty()) {
                val onecategoryId: String = categoryIds.get(0)
                if (onecategoryId.equals(searchCategoryId)) list.add(bundle)
            }
        }
        return list
    }

    fun getClassTitle(linkedId: String, language: String): String? {
        for (bundle in linkedDocsItems) {
            val _id: String? = bundle.getString("id")
            // The first bundle with a matching "id" decides the result, which is null when that
            // bundle has no "title" bundle or no entry for the language; null is also returned
            // when no id matches.
            if (_id == linkedId) return bundle.getBundle("title")?.getString(language)
        }
        return null
    }
    // endregion
}
