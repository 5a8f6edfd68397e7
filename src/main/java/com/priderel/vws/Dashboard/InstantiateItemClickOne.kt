package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickOne(private  val adapter: DashboardMyShoolini.TaskPagerAdapter,
                              private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // An empty url makes the click a no-op. Otherwise the url gets a scheme before
        // openInWebHandler.
        if (adapter.taskList[position].url.length == 0) {
        } else {
            adapter.shoolini.openInWebHandler(
                adapter.shoolini.validateUrl(adapter.taskList[position].url)
            )

        }
    }
}
