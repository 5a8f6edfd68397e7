package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickOne(private  val holder: DashboardMyShoolini.ViewHolder,
                              private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // An empty url makes the click a no-op. Otherwise the url gets a scheme before
        // handleIntent.
        if (holder.taskList[position].url.length == 0) {
        } else {
            holder.shoolini.handleIntent(
                holder.shoolini.validateUrl(holder.taskList[position].url)
            )

        }
    }
}
