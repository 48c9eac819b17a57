/*
 * Calls the subclass's refresh() once the host activity is created, but only when refreshOnInit
 * was set true before that point.
 */
package com.zenronex.library.widget;

import android.os.Bundle;

import com.zenronex.library.template.BasicFragment;

public abstract class RefreshableFragment extends BasicFragment {

    protected boolean refreshOnInit = false; //是否在初始化後自動呼叫 refresh()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is checked once per onActivityCreated, so refresh runs again only if the
        // fragment goes through that callback again.
        if (refreshOnInit) {
            refresh();
        }
    }

    /**
     * 設定是否在 onActivityCreated() 呼叫 refresh();
     */
    @Override
    public void setRefreshOnInit(boolean onInit) {
        // Only takes effect if called before onActivityCreated; a later change waits until that
        // callback runs again.
        try {
            refreshOnInit = onInit;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public abstract void refresh();
}
