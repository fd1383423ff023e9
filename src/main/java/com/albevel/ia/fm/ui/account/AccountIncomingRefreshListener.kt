/*
 * Reloads or pages the account list on pull-to-refresh and load-more, choosing methods by the
 * activity's accountType; types other than 0 and 1 do nothing.
 */
package com.albevel.ia.fm.ui.account

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

internal class AccountIncomingRefreshListener(private val activity: FmAccountIncomingActivity) :
    OnRefreshListener {
    override fun onRefresh(mySwipeRefreshLayout:RefreshLayout) {
        // The refresh animation closes after a fixed 2000 ms delay, whether or not the data load
        // has finished.
        mySwipeRefreshLayout.finishRefresh(2000)
        when(activity.accountType){
            0-> activity.refreshData0()
            1-> activity.refreshData1()
        }
        // Each refresh replaces the load-more listener, which reads accountType when it fires.
        mySwipeRefreshLayout.setOnLoadMoreListener {
            when(activity.accountType){
                0-> activity.loadMoreData0()
                1-> activity.loadMoreData1()
            }
            mySwipeRefreshLayout.finishLoadMore(2000)
        }
    }
}
