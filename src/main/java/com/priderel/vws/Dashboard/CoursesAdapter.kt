/*
 * Shows a list of DbObject entries in a RecyclerView, each row with a Glide-loaded image and a
 * title. onCreateViewHolder inflates the row layout, and ViewHolder looks up its two views once.
 * onBindViewHolder fills them for each position and sets the click handler. Tapping a row whose
 * url is not empty starts DashboardWebHandler with that url in the "executeUrl" extra.
 */
package com.priderel.vws.Dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priderel.vws.DataObject.DbObject
import com.priderel.vws.R
import com.priderel.vws.Utils.Helper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * ctx must be an Activity, because the click handler casts it to one to apply the slide
 * transition.
 */
class CoursesAdapter(val ctx: Context,val taskList: List<DbObject>): RecyclerView.Adapter<CoursesAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // The image path is PRIDEREL_URL + type + "/" + image. For example, type "course" and image
        // "a.png" give PRIDEREL_URL + "course/a.png".
        Glide.with(ctx)
            .load(Helper.PRIDEREL_URL + taskList[position].type + "/" + taskList[position].image)
            .thumbnail(0.5f)
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder?.imageView);
        holder?.textView?.text = taskList[position].title
        // The listener captures the position of this bind, so a click reads the item at that index
        // in taskList.
        holder?.itemView?.setOnClickListener {
            if(taskList[position].url.length == 0){

            }else{
                val intent : Intent = Intent(ctx, DashboardWebHandler::class.java)
                intent.putExtra("executeUrl", validateUrl(taskList[position].url))
                ctx.startActivity(intent)
                (ctx as Activity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(ctx).inflate(R.layout.dashboard_item_courses_layout,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return taskList.size
    }

    private fun validateUrl(url: String): String {
        return if (!url.startsWith("https://") && !url.startsWith("http://")) {
            "https://$url"
        } else url;
    }

    class ViewHolder(view: View?): RecyclerView.ViewHolder(view){
        val imageView: ImageView = view!!.findViewById(R.id.course_image) as ImageView;
        val textView: TextView = view!!.findViewById(R.id.text_courses) as TextView;
    }
}
