/*
 * Shows a growing and shrinking set of chosen contacts in a RecyclerView, each drawn as a name and
 * a circle tinted with the contact's color, with the name's first character on top. addContact and
 * removeContact change the private list and then call notifyDataSetChanged, which redraws every
 * row.
 */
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

class RecycleGuardianAdapter(ctx : Context): RecyclerView.Adapter<RecycleGuardianAdapter.ContactViewHolder>() {

    private val context : Context = ctx
    private val contacts = ArrayList<Contact>()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ContactViewHolder {
        val view : View = LayoutInflater.from(context).inflate(R.layout.view_contact_item, parent, false)
        return  ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Same as contacts.size; an empty list gives 0 either way.
        return if (contacts.isEmpty()) 0 else contacts.size
    }


    override fun onBindViewHolder(holder: ContactViewHolder?, position: Int) {
        holder?.textName?.text = contacts[position].name
        holder?.textName?.setTextColor(contacts[position].color)
        Log.d("ADdDING COLOR", ""+contacts[position].color)
        // Assumes each name has at least one character; substring(0, 1) throws on an empty name.
        holder?.textInitials?.text = contacts[position].name.substring(0, 1)
        holder?.circleImage?.setImageResource(R.drawable.bg_circle)
        holder?.circleImage?.setColorFilter(contacts[position].color)
    }

    fun addContact(contact:Contact) {
        contacts.add(contact)
        notifyDataSetChanged()
    }

    fun removeContact(contact : Contact) {
        // Only the first equal entry is removed, and the contact must be in the list: indexOf
        // gives -1 otherwise, which removeAt rejects.
        contacts.removeAt(contacts.indexOf(contact))
        notifyDataSetChanged()
    }

    /**
     * Looks up the three child views once per inflated row, so binding can reuse them.
     */
    class ContactViewHolder(view : View?): RecyclerView.ViewHolder(view!!) {
        var textName = itemView.findViewById(R.id.item_name) as TextView
        var circleImage = itemView.findViewById(R.id.item_img) as ImageView
        var textInitials = itemView.findViewById(R.id.text_initials) as TextView
    }
}
