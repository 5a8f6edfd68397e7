/*
 * Shows a list of notification entries, each with a title and a body that is shown one of three
 * ways. A body flagged onView is rendered as HTML with tappable links. A body that does not start
 * with "<" is shown as plain text. Any other body is left hidden and its row is made tappable. A
 * tap hands the row position to the NotificationListener. The list is held by reference, so the
 * caller edits it in place and then calls notifyDataSetChanged.
 */
package com.priderel.vws.ShooliniNotification

import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priderel.vws.DataObject.NotificationObject
import com.priderel.vws.R

class NotificationAdapter(var notificationData: MutableList<NotificationObject.Data>, var listener : NotificationListener) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>(){

    override fun onBindViewHolder(holder: NotificationViewHolder?, position: Int) {
            holder?.titleTxt?.text = notificationData[position]?.title
        // A recycled row starts as the layout has it: no description, the more icon shown, no tap.
        holder?.desc?.text = ""
        holder?.more?.visibility = View.VISIBLE
        holder?.itemView?.setOnClickListener(null)
        // With onView set, the full body is rendered inline as HTML, so the more icon is hidden.
        if(notificationData[position].onView) {
            val html: Spanned
            // The flag-taking fromHtml overload exists only from API 24 (N); older devices fall
            // back to the one-argument form.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                html = Html.fromHtml(notificationData[position]?.body, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                html = Html.fromHtml(notificationData[position]?.body)
            }
            holder?.desc?.text = html
            // LinkMovementMethod makes the links inside the rendered HTML respond to taps.
            holder?.desc?.movementMethod = LinkMovementMethod.getInstance()
            holder?.more?.visibility = View.GONE
        }
        else{
            // A body not starting with "<" is treated as plain text and shown as it stands.
            if(!notificationData[position].body.startsWith("<")) {
                holder?.desc?.text = notificationData[position]?.body
                holder?.more?.visibility = View.GONE
            }
            else if(notificationData[position].body.startsWith("<")){
                // An HTML body that is not flagged onView leaves the description empty and the
                // more icon visible. The tap passes this bound position to the listener, which
                // loads the body elsewhere.
                holder?.itemView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                          listener.onNotification(position)
                    }
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return notificationData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): NotificationViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.notification_inflater,parent,false)
        return NotificationViewHolder(itemView)
    }

    class NotificationViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
        /**
         * view!! throws if the holder is built without a view. more stays nullable because the
         * layout may lack that id.
         */
        var titleTxt: TextView = view!!.findViewById(R.id.notification_label)
        var desc: TextView = view!!.findViewById(R.id.notification_desc)
        var more: ImageView? = view!!.findViewById(R.id.more_there)
    }

    interface NotificationListener {
        fun onNotification(pos : Int)
    }
}
