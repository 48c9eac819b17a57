package co.pelvibex.PelviBex.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import co.pelvibex.PelviBex.R
import co.pelvibex.PelviBex.widget.LanguageChangable

import com.zenronex.library.template.BasicFragment

/**
 * The Discover tab of MainActivity. It hosts DiscoverListFragment, the masters grouped by
 * category, which is the same for every member type.
 */
class DiscoverHostFragment : BasicFragment(), LanguageChangable {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.discover_host_fragment, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Puts the list in place once; a list already hosted is kept.
     */
    fun initView() {
        if (view == null) return
        if (childFragmentManager.findFragmentById(R.id.discoverFragmentContainer) != null) return

        childFragmentManager.beginTransaction()
            .add(R.id.discoverFragmentContainer, DiscoverListFragment())
            .commitAllowingStateLoss()
    }

    /**
     * Rebinds every category of the list, whose master and class names follow the language.
     */
    override fun applyLanguage() {
        val fragment = childFragmentManager.findFragmentById(R.id.discoverFragmentContainer)
        if (fragment is DiscoverListFragment && fragment.view != null) {
            fragment.reloadList()
        }
    }
}
