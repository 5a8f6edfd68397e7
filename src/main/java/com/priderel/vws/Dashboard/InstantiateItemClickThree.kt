package com.priderel.vws.Dashboard

import android.view.View

internal class InstantiateItemClickThree(private  val holder: DashboardMyShoolini.ViewHolder,
                                private val position: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        // A blank url means no action. Any other url is scheme-checked, then handed to
        // handleIntent.
        if (holder.taskList[position].url.length == 0) {
        } else {
            holder.shoolini.handleIntent(
                holder.shoolini.validateUrl(holder.taskList[position].url)
            )

        }
    }
}
