package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickTwo(private  val holder: DashboardMyShoolini.ViewHolder,
                              private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // Items with an empty url ignore clicks. Others open through handleIntent after
        // validateUrl.
        if (holder.taskList[position].url.length == 0) {
        } else {
            holder.shoolini.handleIntent(
                holder.shoolini.validateUrl(holder.taskList[position].url)
            )

        }
    }
}
