package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickTwo(private  val adapter: DashboardMyShoolini.TaskPagerAdapter,
                              private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // Items with an empty url ignore clicks. Others open through openInWebHandler after
        // validateUrl.
        if (adapter.taskList[position].url.length == 0) {
        } else {
            adapter.shoolini.openInWebHandler(
                adapter.shoolini.validateUrl(adapter.taskList[position].url)
            )

        }
    }
}
