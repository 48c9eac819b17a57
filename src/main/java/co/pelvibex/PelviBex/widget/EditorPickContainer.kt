package co.pelvibex.PelviBex.widget

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.livedata.EditorPickViewModel

/**
 * Horizontal list of the editor's picked classes (EditorPickViewModel).
 */
class EditorPickContainer : ClassListContainer {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // The hosting context must be a ViewModelStoreOwner; the view model is shared with the
    // fragments of the same activity.
    private val viewModel get() = ViewModelProvider(context as ViewModelStoreOwner).get(EditorPickViewModel::class.java)

    override val layoutRes get() = R.layout.editor_pick_container
    override val listId get() = R.id.editorPickList
    override val liveData get() = viewModel.liveData
    override val updateListType get() = EditorPickViewModel.UPDATE_LIST
    override val items get() = viewModel.docsItems
    override fun request() = viewModel.request()
}
