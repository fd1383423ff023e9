/*
 * Sends a pull-to-refresh to the activity's reload method for the current tab (0 or 1), then sets
 * a load-more listener that picks its loader by tab in the same way.
 */
package com.albevel.ia.fm.ui.account

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

internal class AccountPayingRefreshListener(private val activity: FmAccountPayingActivity) 
    : OnRefreshListener {

    override fun onRefresh(mySwipeRefreshLayout: RefreshLayout) {
        // Ends the refresh animation after a fixed 2000 ms delay, whether or not the reload has
        // finished.
        mySwipeRefreshLayout.finishRefresh(2000)
        when (activity.tabIndex) {
            0 -> activity.refreshData0()
            1 -> activity.refreshData1()
        }
        // Set again on every refresh, and reads tabIndex only when the load-more fires.
        mySwipeRefreshLayout.setOnLoadMoreListener {
            when (activity.tabIndex) {
                0 -> activity.loadMoreData0()
                1 -> activity.loadMoreData1()
            }
            mySwipeRefreshLayout.finishLoadMore(2000)
        }
    }
}
