/*
 * RecyclerView adapter that shows PlaceObject items, binding each one's name and description into
 * a results_layout row. setPlaces and clear both refresh the whole list.
 */
package com.priderel.vws.MyGuardian.Utils

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.priderel.vws.R

class SearchAdapter: RecyclerView.Adapter<PlaceViewHolder>(){
    var placeList:ArrayList<PlaceObject> = ArrayList()
    override fun onBindViewHolder(holder: PlaceViewHolder?, position: Int) {
        holder?.view?.findViewById<TextView>(R.id.text_primary)?.text=placeList[position].name
        holder?.view?.findViewById<TextView>(R.id.subtext)?.text=placeList[position].description
    }

    override fun getItemCount(): Int {
        return placeList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PlaceViewHolder {
        return PlaceViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.results_layout,parent,false))
    }
    fun setPlaces(placeData: ArrayList<PlaceObject>) {
        // The adapter keeps the caller's list object itself, so clear later empties that same
        // list.
        placeList = placeData
        this.notifyDataSetChanged()

    }
    fun clear() {
            placeList.clear()
        this.notifyDataSetChanged()
    }
    fun getPlace(position: Int): PlaceObject {
        return placeList[position]
        }
}
