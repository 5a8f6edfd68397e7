/*
 * Backs a sectioned contact picker list. The constructor sorts the given contacts and puts any
 * recent ones found in the sorted list at the top. It then appends the full list and records the
 * list position of each section's header row. Header rows and contact rows share one position
 * space, so getCount, getItemViewType, getSectionForPosition and getView all convert positions
 * using alphaIndexer and sections, which stay fixed once the constructor ends. Each contact row's
 * ContactClickListener toggles the contact's checked flag, updates the shared results list,
 * reports 1 or -1 to the registered callback, and rewrites the selected-names bar in the hosting
 * Activity.
 */
package com.priderel.vws.MyGuardian.Contacts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.priderel.vws.MyGuardian.Utils.Analyser
import com.priderel.vws.MyGuardian.Utils.Guardian
import com.priderel.vws.R

import java.util.Collections

class ContactAdapter(ctx: Context, resourceId: Int, contactraw: ArrayList<Contact>,
                     result: ArrayList<Contact>, recent: ArrayList<Contact>?) :
        ArrayAdapter<Contact>(ctx, resourceId, contactraw), SectionIndexer {

    /**
     * Selected contacts; the click listener adds and removes entries here, so the caller's list
     * passed as result is changed in place.
     */
    var results: ArrayList<Contact>? = result
        private set
    /**
     * Contact rows in display order: the recent contacts found, then every contact from the sorted
     * list, so a recent contact appears twice.
     */
    var contacts: ArrayList<Contact>? = null

    /**
     * Maps a section name to the list position of its header row, counting header rows as well as
     * contact rows.
     */
    private var alphaIndexer: HashMap<String, Int>? = null
    /**
     * Section names in display order, alphabetical, with "Recent" first when any recent contact
     * was found.
     */
    private var sections: Array<String>
    private var analytics: Analyser? = null


    var layoutResourceId = 0
    var ctx: Context
    private var onItemClickCallback: OnItemClickCallback? = null

    init {


        this.layoutResourceId = resourceId
        this.ctx = ctx


        Log.e("I AM CALLED", contactraw.size.toString())
        analytics = Analyser(ctx.applicationContext as Guardian)
        // Sorting first is required: the binary search below and the same-name check both depend
        // on contactraw being in compareTo order.
        Collections.sort(contactraw)


        contacts = ArrayList()

        var recentnum = 0


        if (recent != null) {
            recentnum = recent.size

            Log.d("the recnet size", recent.size.toString())
            val recentTable = IntArray(recent.size)

            for (i in 0 until recentnum)
                recentTable[i] = getContactIndex(recent[i], contactraw)


            // recent contacts not found in the full list are skipped, and not counted
            for (i in recentTable) {
                if (i != -1) {
                    contacts!!.add(contactraw[i])
                }
            }
            // recentnum now counts only the recent contacts actually placed at the top, which is
            // where the alphabetical sections begin in contacts.
            recentnum = contacts!!.size
        }


        if (contactraw.isNotEmpty()) {
            contacts!!.add(contactraw[0])
        }

        // neighbouring contacts with the same name are flagged so their numbers get shown
        for (i in 1..contactraw.size - 1) {
            // Every contact needs a non-null name, or this throws.
            val name = contactraw[i].name!!.trim().toLowerCase()
            val previousName = contactraw[i - 1].name!!.trim().toLowerCase()

            if (name == previousName) {
                contactraw[i - 1].isMultiple = true
                contactraw[i].isMultiple = true
            }
            contacts!!.add(contactraw[i])
        }

        alphaIndexer = HashMap()

        var presectnumber = ""
        // multiple counts the header rows above the current one, starting at 1 when the "Recent"
        // header occupies position 0. For example, with no recents, A starting at index 0 and B at
        // index 3, A maps to 0 and B to 3+1=4.
        var multiple = if (recentnum > 0) 1 else 0

        // each section start is shifted by the separator rows placed before it
        for (i in recentnum..contacts!!.size - 1) {
            val name = contacts!![i].section!!

            if (presectnumber != name) {
                if (alphaIndexer != null)
                    alphaIndexer!!.put(name, i + multiple)
                presectnumber = name
                multiple++
            }

        }

        val sectionList = ArrayList(alphaIndexer!!.keys)

        // sort the list to ensure the sections are alphabetical
        Collections.sort(sectionList)

        if (recentnum > 0) {
            sectionList.add(0, "Recent")
        }
        // "Recent" is inserted after sorting so it stays first whatever its alphabetical place.
        sections = sectionList.toTypedArray()
        Log.e("the list is ", alphaIndexer!!.toString())
        if (recentnum > 0)
            // The "Recent" header is always position 0, followed by its contact rows.
            alphaIndexer!!.put("Recent", 0)


        Log.e("SECTION AM CALLED", contacts!!.size.toString())
        Log.e("I AM CALLED", sections.size.toString())
    }

    fun setOnItemClickCallBack(fragment: OnItemClickCallback) {
        onItemClickCallback = fragment
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var row = convertView
        val holder: ContactHolder


        Log.e("MY position => ", position.toString())


        if (getItemViewType(position) == ROW_VIEW_SEPARATOR) {

            // Header rows are inflated fresh each time rather than reusing convertView.
            row = LayoutInflater.from(ctx).inflate(R.layout.row_seprator, parent, false)

            val separator = row!!.findViewById(R.id.separator_text) as TextView
            separator.text = sections[getSectionForPosition(position)]
        } else {
            if (row == null) {
                val inflater = LayoutInflater.from(ctx)
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ContactHolder()
                holder.textView = row!!.findViewById<TextView>(R.id.txtName)
                holder.checkbox = row.findViewById<CheckBox>(R.id.checkBox)
                row.tag = holder
            } else {
                holder = row.tag as ContactHolder
            }

            // Subtracts the header rows up to and including this section's. For example, position
            // 5 in section index 1 maps to contacts[3].
            val contact = contacts!![position - (1 + getSectionForPosition(position))]


            val txt = contact.name

            if (contact.isMultiple) {
                holder.textView!!.text = Html.fromHtml(txt + "<br/><small>" + contact.number + "</small>")
            } else {
                holder.textView!!.text = txt
            }


            holder.textView!!.setOnClickListener(ContactClickListener(contact))
            holder.checkbox!!.setOnClickListener(ContactClickListener(contact))
            holder.checkbox!!.isChecked = contact.checked

        }
        return row
    }


    private fun getContactIndex(contact: Contact, contactraw: ArrayList<Contact>): Int {
        return applyBinarySearch(contact, contactraw, 0, contactraw.size)
    }

    /**
     * Searches the half-open range [from, length) and returns -1 when the contact is absent.
     */
    private fun applyBinarySearch(contact: Contact, list: ArrayList<Contact>, from: Int, length: Int): Int {
        // An empty range means the contact was not found.
        if (from >= length)
            return -1
        // For example, from 0 and length 5 give mid 2.
        val mid = (from + length) / 2
        val item = list[mid]
        val c = contact.compareTo(item)
        if (c < 0) {
            Log.d("IS IT RIGHT SUNNY=> ", c.toString())
            return applyBinarySearch(contact, list, from, mid)
        } else if (c > 0) {
            Log.d("IS IT RIGHT SUNNY 2=> ", c.toString())
            return applyBinarySearch(contact, list, mid + 1, list.size)
        } else {
            Log.d("RETUURN=> ", mid.toString())
            return mid
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A position is a header exactly when some section starts there; containsValue scans every
        // section.
        return if (alphaIndexer!!.containsValue(position)) {
            ROW_VIEW_SEPARATOR
        } else {
            ROW_VIEW_REGULAR
        }
    }

    override fun getSections(): Array<Any> {
        return sections as Array<Any>
    }

    override fun getSectionForPosition(position: Int): Int {
        // Returns the first section whose successor starts after position. This requires the
        // sections array order to match the order of their positions in alphaIndexer.
        for (i in 0..sections.size - 2) {
            if (position < alphaIndexer!![sections[i + 1]]!!.toInt()) {
                return i
            }
        }
        return sections.size - 1
    }

    override fun getPositionForSection(section: Int): Int {
        // Throws if the section index is out of range or the name is missing from alphaIndexer.
        return alphaIndexer!![sections[section]] as Int
    }

    override fun isEnabled(position: Int): Boolean {
        // Header rows cannot be clicked or selected.
        return getItemViewType(position) != ROW_VIEW_SEPARATOR
    }

    override fun getCount(): Int {
        // One extra row for each section header.
        return contacts!!.size + sections.size

    }

    companion object {
        private val ROW_VIEW_REGULAR = 0
        private var ROW_VIEW_SEPARATOR = 1
        private var ROW_VIEW_TYPE_COUNT = 2

        class ContactHolder {
            var textView: TextView? = null
            var checkbox: CheckBox? = null
        }
    }


    override fun getViewTypeCount(): Int {
        return ROW_VIEW_TYPE_COUNT
    }

    inner class ContactClickListener(contact: Contact) : View.OnClickListener {
        var selecting = false
        var newChecked = true
        var contact: Contact = contact

        override fun onClick(v: View?) {

            // ctx must be an Activity; the cast throws otherwise.
            val txtView = (ctx as Activity).findViewById<TextView>(R.id.friend_list)

            selecting = !contact.checked

            // A checked contact is being deselected, so it is removed and the names bar is rebuilt
            // from what remains.
            if (contact.checked) {
                if (results != null) {
                    results!!.removeAt(results!!.indexOf(contact))
                }


                if (onItemClickCallback != null) {
                    onItemClickCallback?.onItemClick(contact, -1)
                }


                val names = StringBuilder()
                // Joins the names with ", ", so an empty results list leaves the bar text empty.
                for (i in 0..results!!.size - 1) {
                    names.append(results!![i].name)
                    if (i != results!!.size - 1)
                        names.append(", ")
                }

                txtView.text = names.toString()

                if (results!!.size == 0) {
                    (ctx as Activity).findViewById<LinearLayout>(R.id.friend_list_bar).visibility = View.GONE
                }

            } else {
                // The bar is shown before the first selection is added.
                if (results!!.size == 0) {
                    (ctx as Activity).findViewById<LinearLayout>(R.id.friend_list_bar).visibility = View.VISIBLE
                }


                results!!.add(contact)

                if (onItemClickCallback != null) {
                    onItemClickCallback?.onItemClick(contact, 1)
                }

                Log.e("THe size of results => ", results!!.size.toString())
                if (txtView.text.isEmpty())
                    txtView.append(contact.name)
                else
                    txtView.append(", " + contact.name)

                val hscroll = (ctx as Activity).findViewById<HorizontalScrollView>(R.id.friend_list_wrapper)

                // The scroll is posted 80 ms later instead of running at once, so it acts after
                // the appended text has been laid out.
                Handler().postDelayed({ hscroll.fullScroll(View.FOCUS_RIGHT) }, 80)
            }
            if (contact.checked)
                newChecked = false
            // newChecked becomes false when the contact was checked, so this flips the flag.
            contact.checked = newChecked
            // getView then rebinds rows with new listeners and sets each checkbox from
            // contact.checked.
            notifyDataSetChanged()
        }
    }

}
