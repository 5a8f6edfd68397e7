package com.priderel.vws.MyGuardian.Contacts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priderel.vws.R

class RecycleGuardianAdapter(ctx : Context): RecyclerView.Adapter<RecycleGuardianAdapter.CutomAdapter>() {

    private val context : Context = ctx
    private val name = ArrayList<Contact>()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CutomAdapter {
        val view : View = LayoutInflater.from(context).inflate(R.layout.view_contact_item, parent, false)
        return  CutomAdapter(view)
    }

    override fun getItemCount(): Int {
        // Same as name.size; an empty list gives 0 either way.
        return if (name.isEmpty()) 0 else name.size
    }


    override fun onBindViewHolder(holder: CutomAdapter?, position: Int) {
        holder?.textName?.text = name[position].name
        holder?.textName?.setTextColor(name[position].color)
        Log.d("ADdDING COLOR", ""+name[position].color)
        // Uses the first character as the initial; an empty name throws here.
        holder?.textIni?.text = name[position].name.substring(0, 1)
        holder?.textImg?.setImageResource(R.drawable.bg_circle)
        // Tints the circle with the same colour as the name text.
        holder?.textImg?.setColorFilter(name[position].color)
    }

    fun addContact(contact:Contact) {
        name.add(contact)
        // Refreshes the whole list, not just the inserted row.
        notifyDataSetChanged()
    }

    fun removeContact(contact : Contact) {
        // Removes the first equal entry. indexOf gives -1 for an absent contact, and removeAt(-1)
        // throws.
        name.removeAt(name.indexOf(contact))
        notifyDataSetChanged()
    }

    class CutomAdapter(view : View?): RecyclerView.ViewHolder(view!!) {
        var textName = itemView.findViewById(R.id.item_name) as TextView
        var textImg = itemView.findViewById(R.id.item_img) as ImageView
        var textIni = itemView.findViewById(R.id.text_initials) as TextView
    }
}
