/*
 * Supplies one row per lecture to a ListView, showing the subject name and a code-name line.
 * getCount and getView read the data list rather than the ArrayAdapter's own items, so the
 * superclass's String items and row layout go unused.
 */
package com.priderel.vws.Attandence

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.priderel.vws.DataObject.TodayObject
import com.priderel.vws.R

class TodaysFragmentAdapter(var ctx:Context,var data:List<TodayObject.Lectures>?): ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1) {

    override fun  getView(position:Int,convertView: View?,parent: ViewGroup?): View {
        var convertView = convertView
        val holder : ViewHolder
        // A fresh row is inflated and its two TextViews are cached in a ViewHolder tag. Recycled
        // rows reuse the tag and skip findViewById.
        if(convertView == null){
            convertView = LayoutInflater.from(ctx).inflate(R.layout.todays_inflater,parent,false)
            holder = ViewHolder()


            holder.subject_name = convertView.findViewById(R.id.subject_name)
            holder.subject_code = convertView.findViewById(R.id.subject_code)

            convertView.tag = holder
        }
        else{
            holder = convertView.tag as ViewHolder
        }
        if(data!=null){
            val objectData = data!![position]
            holder.subject_name?.text = objectData.subjectName
            // Joined with a hyphen, so code CS1 and name A show as CS1-A.
            holder.subject_code?.text = objectData.code+"-"+objectData.name
        }

        return convertView!!
    }

    override fun getCount(): Int {
        // A null list yields zero rows, so getView is never asked for a position.
        return if (data == null) 0 else data!!.size
    }

    inner class ViewHolder(){

        var subject_name:TextView? = null
        var subject_code:TextView? = null

    }

}
