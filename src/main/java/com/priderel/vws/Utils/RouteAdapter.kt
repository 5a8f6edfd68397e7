/*
 * List adapter that shows each string of list as a bold white label on a blue row, built with the
 * Anko layout DSL. routeData plays no part in drawing and is only handed back through getData.
 * Item ids are simply positions.
 */
package com.priderel.vws.Utils

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.priderel.vws.DataObject.RouteDataa

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView

class RouteAdapter(val list: MutableList<String> = mutableListOf(), val routeData: RouteDataa? = null) : BaseAdapter(){

    /**
     * A new row is built on every call and convertView is ignored. parent must not be null,
     * because its context creates the views.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        with(parent!!.context){
            return relativeLayout {
                backgroundColor = Color.rgb(54,127,169)
                textView(list[position]){
                    padding = dip(8)
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                    textColor = Color.WHITE
                }
            }
        }
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * This returns the adapter's own mutable list, so changes made through it change what the
     * adapter shows.
     */
    val getList: MutableList<String>
        get() = list

    val getData: RouteDataa?
        get() = routeData

}
