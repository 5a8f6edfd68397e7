package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickThree(private  val adapter: DashboardMyShoolini.TaskPagerAdapter,
                                private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // A blank url means no action. Any other url is scheme-checked, then handed to
        // openInWebHandler.
        if (adapter.taskList[position].url.length == 0) {
        } else {
            adapter.shoolini.openInWebHandler(
                adapter.shoolini.validateUrl(adapter.taskList[position].url)
            )

        }
    }
}
