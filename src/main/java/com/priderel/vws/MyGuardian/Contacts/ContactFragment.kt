/*
 * Loads the device's phone entries into a list of contacts shown by a ContactAdapter, together
 * with up to five recent contacts read from the default shared preferences. retrieve() must run
 * before filter(), setSearching(false) or getContacts(), because each of them dereferences
 * contactAdapter. In search mode, filter() swaps in an adapter over the matching names, and
 * setSearching(false) rebuilds the full adapter. Each replacement adapter is handed the current
 * adapter's results list, so that list carries over from one adapter to the next.
 */
package com.priderel.vws.MyGuardian.Contacts

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.support.annotation.RequiresApi
import android.support.v4.app.ListFragment
import android.util.Log
import android.view.View

import com.priderel.vws.R

class ContactFragment : ListFragment() {

    var contactAdapter : ContactAdapter? = null
    /**
     * Full list kept across searches; filter() reads it but never changes it.
     */
    private var contacts: ArrayList<Contact>? = null
    private var isSearching = false


    override fun onCreate(savedInstanceState: Bundle?) {
        isSearching = false
        // A fresh list is created on every onCreate, so contacts from an earlier instance are
        // dropped.
        contacts = ArrayList()
        super.onCreate(savedInstanceState)
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onResume() {
        super.onResume()
        // Fast scroll stays off while searching, matching what setSearching(true) sets.
        if (!isSearching) {
            listView.setFastScrollEnabled(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setFastScrollStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
            }
        }
    }

    fun retrieve() {
        // Rows come sorted by display name ascending, so rows for the same person arrive next to
        // each other, which the duplicate check below relies on.
        val cur = activity!!.contentResolver!!.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")
        contactAdapter= null
        // With an empty cursor the old list is kept and contactAdapter stays null, so the list is
        // shown with no adapter.
        if (cur!!.count > 0) {
            this.contacts?.clear()
            var prevContact: Contact? = null
            while (cur.moveToNext()) {
                // Only rows whose HAS_PHONE_NUMBER column parses to 1 are kept.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
                    val name = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    val photoId = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID))
                    // Each contact gets a color picked at random, so colors can change on every
                    // retrieve().
                    val color = getRandomMaterialColor("400")
                    val contact = Contact(name, number, color)

                    contact.photoId = photoId
                    // Skip consecutive rows that describe the same contact
                    if(contact != prevContact) {
                        contacts?.add(contact)
                        prevContact = contact
                    }
                }
            }
            Log.e("THE VALUE OF RECENT=>",this.contacts!!.size.toString())
            contactAdapter = ContactAdapter(activity!!,R.layout.contact_row,contacts!!, java.util.ArrayList<Contact>(), recentContacts())
        }
        listAdapter = contactAdapter
        listView.divider = null
        // The cursor is closed only after every row has been read.
        cur!!.close()
    }


    private fun recentContacts() : ArrayList<Contact>{
        val recentContacts = ArrayList<Contact>()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)!!
        // Reads slots 0 to 4, keyed as recent_contact[i][name] and recent_contact[i][number], and
        // stops at the first slot missing either value, so a gap hides all later slots.
        for (i in 0..4) {
            val name = sharedPref.getString("recent_contact["+i+"][name]", "")
            val number = sharedPref.getString("recent_contact["+i+"][number]", "")
            Log.d("WE GOT +++++=> ",name+" and "+number)
            if("" == name || "" == number) {
                Log.d("WE GOT +++++=> ","i braked")
                break
            }
            Log.d("WE GOT +++++=> ",name+" and "+number)
            val color = getRandomMaterialColor("400")
            recentContacts.add(Contact(name!!, number!!, color))
        }
        return recentContacts
    }

    fun filter(query : String?) {
        Log.e("THE SIZE AND SEARCH",this.isSearching.toString()+" "+this.contacts!!.size.toString())
        try {
            // Does nothing unless setSearching(true) was called.
            if (isSearching) {
                val filterContact = ArrayList<Contact>()
                for (contact in contacts!!) {
                    // Matching is a case-insensitive substring test, so "an" matches "Anna" and
                    // "Dan".
                    if (contact.name.toLowerCase().contains(query!!.toLowerCase())) {
                        Log.e("EVER GREEN ",contact.name+" nad "+contact.color)
                        filterContact.add(contact)
                    }
                }
                // With no matches, or no adapter or results, the previous adapter stays on screen.
                if (filterContact.size > 0 && contactAdapter != null && contactAdapter!!.results != null) {
                    Log.e("THE SIZE AND SEARCH",this.isSearching.toString()+" "+filterContact.size.toString())
                    // Search adapters get no recent contacts.
                    contactAdapter = ContactAdapter(activity!!,R.layout.contact_row,filterContact,contactAdapter!!.results!!,null)
                    listAdapter = contactAdapter
                }
            }
        }catch (ex : Exception) { ex.printStackTrace() }
    }


    fun getContacts() : ArrayList<Contact>? {
        return contactAdapter!!.results
    }


    fun setSearching(status: Boolean) {
        this.isSearching = status
        if (this.isSearching) {
            listView.setFastScrollEnabled(false)
        } else {
            listView.setFastScrollEnabled(true)
            // Leaving search rebuilds the full list and re-reads the recent contacts;
            // contactAdapter and its results must both be non-null.
            contactAdapter = ContactAdapter(activity!!,R.layout.contact_row,contacts!!,contactAdapter!!.results!!,recentContacts())
            listAdapter = contactAdapter
        }
    }

    private fun getRandomMaterialColor(typeColor: String): Int {
        var returnColor = Color.GRAY
        // An array resource named mdcolor_ followed by typeColor is looked up; id 0 means none
        // exists, and gray is returned.
        val arrayId = context!!.resources.getIdentifier("mdcolor_$typeColor", "array", context!!.packageName)

        if (arrayId != 0) {
            val colors = context!!.resources.obtainTypedArray(arrayId)
            // Math.random() is in [0, 1), so with 16 colors the index runs from 0 to 15.
            val index = (Math.random() * colors.length()).toInt()
            returnColor = colors.getColor(index, Color.GRAY)
            // The TypedArray is recycled only after the color has been read.
            colors.recycle()
        }
        return returnColor
    }
}
