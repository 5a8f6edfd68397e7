/*
 * Lets the user pick guardians from a contact list fragment, shows the picked ones in a horizontal
 * strip and starts a trip by handing route data plus the picked contacts to a TaskManager.
 * onCreate wires the fragment and the strip, and the shared callback turns fragment item clicks
 * into strip additions or removals. The search menu switches the fragment into search mode,
 * filters it on each keystroke and re-attaches the callback each time. addContacts reads route
 * values from the default shared preferences and builds a positional argument list. It then runs
 * the "start" task and, on a parsable response, stores the trip fields, updates the recent
 * contacts and opens the Guardian activity.
 */
package com.priderel.vws.MyGuardian.Contacts

import android.Manifest
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.priderel.vws.MyGuardian.Utils.Analyser
import com.priderel.vws.MyGuardian.Utils.AsyncCallback
import com.priderel.vws.MyGuardian.Utils.General
import com.priderel.vws.MyGuardian.Utils.Guardian
import com.priderel.vws.MyGuardian.Utils.TaskManager
import com.priderel.vws.R

import java.util.ArrayDeque

import org.json.JSONObject

class ContactActivity : AppCompatActivity() {

    private var analytics : Analyser? = null
    private lateinit var analyser : Analyser
    private lateinit var sharedPref : SharedPreferences
    private var flag : Boolean = false
    private lateinit var recycleGuardianList : RecyclerView
    private var recycleGuardianAdapter : RecycleGuardianAdapter? = null
    private var contactFragment : ContactFragment? = null
    private lateinit var adapter : RecycleGuardianAdapter

    companion object {
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult only reacts to
         * this value.
         */
        val CONTACTS_PERMISSION_IDENTIFIER = 0
        /**
         * Name of a private preferences file opened in addContacts.
         */
        private var CONTACTS_FILE = "guardian_contact_ids"
        /**
         * Private preferences file that addContacts clears and then refills on every submit, one
         * entry per selected contact, keyed by the normalized number.
         */
        private var CONTACTS_HASH = "guardian_contact_hash"
        /**
         * Upper bound on how many recent contacts saveRecentContacts keeps; readable from outside
         * but only settable here.
         */
        var MAX_RECENT_CONTACTS = 5
            private set
    }


    /**
     * Guards addContacts against double submission: set when a submit starts and reset only in the
     * task callback, so taps while a request is pending are ignored.
     */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        submitting = false
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_activity)
        val tool = findViewById<Toolbar>(R.id.ma_tool)
        setSupportActionBar(tool)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        title = "My Guradian"
        setTitleColor(resources.getColor(R.color.android_back))
        // The layout must contain a ContactFragment under this id, because the non-null cast
        // throws otherwise.
        contactFragment = supportFragmentManager.findFragmentById(
                R.id.contactFragment) as ContactFragment
        // With permission already granted the contacts load now; otherwise loading waits for
        // onRequestPermissionsResult after the user answers.
        if (hasContactsPermissions()) {
            contactFragment?.retrieve()
        } else {
            requestContactsPermissionsBeforeRetrieve()
        }
        analyser = Analyser((application as Guardian))
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        recycleGuardianList = findViewById(R.id.show_contact_user)
        // Horizontal strip that shows the guardians picked so far, fed by the callback below.
        recycleGuardianList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        adapter = RecycleGuardianAdapter(
                this)
        recycleGuardianList.adapter = adapter
        // Fragment list clicks reach the strip only through this callback. The same registration
        // is repeated after search expand, collapse, each query change and a permission grant, so
        // the adapter the fragment holds at those moments reports here.
        contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)

    }

    override fun onResume() {
        super.onResume()
        (application as Guardian).setCurrentActivity(this)
        Log.e("TAG","Where are you..." )
    }

    override fun onDestroy() {
        super.onDestroy()
        (application as Guardian).clearCurrentActivity(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.e("OPTION MENU CALLEDD", "==========================>")
        menuInflater.inflate(R.menu.contact_menu , menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Assumes the framework passes a non-null menu, since the search item is looked up right
        // after inflating into it.
        val searchItem = menu!!.findItem(R.id.search_contacts)
        val searchView = searchItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Expanding the search item puts the fragment into search mode and collapsing it leaves
        // search mode, so the fragment always knows whether a filter is active.
        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                Log.e("Setting searching true", "Yes")
                contactFragment?.setSearching(true)
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                contactFragment?.setSearching(false)
                contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
                return true
            }

        })
        searchView.setOnQueryTextListener(OnQueryChange())
        // When the search field loses focus the item collapses, which in turn runs
        // onMenuItemActionCollapse above and turns search mode off.
        searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus == false)
                    searchItem.collapseActionView()
            }

        })
        return true
    }

    val callback = object : OnItemClickCallback{
        // change is 1 to add the contact to the selected strip and -1 to remove it. Any other value
        // only scrolls the list.
        override fun onItemClick(contact: Contact, change: Int) {
            if(change == 1 )
            adapter.addContact(contact)
            else if(change == -1 )
                adapter.removeContact(contact)

            // Scrolls to the last strip item so a newly added guardian is visible; this also runs
            // for removals and other change values.
            recycleGuardianList.scrollToPosition((recycleGuardianList.adapter.itemCount-1))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Submitting does nothing but still returns true to consume the event, so filtering happens
     * only through text changes.
     */
    inner class OnQueryChange : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            // A null query throws instead of being treated as empty, so every change must supply
            // text.
            if(newText == null) throw NullPointerException()
            contactFragment?.filter(newText)
            Log.e("Called", "immetatdiau")
            contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)

            return true
        }

    }

    /**
     * Same expand and collapse behaviour as the anonymous listener in onCreateOptionsMenu, written
     * against the platform MenuItem interface.
     */
    inner class ActionExpendLisetner : MenuItem.OnActionExpandListener {

        override fun onMenuItemActionExpand(p0: MenuItem?): Boolean {
            Log.e("Setting searching true", "Yes")
            contactFragment?.setSearching(true)
            contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            return true
        }

        override fun onMenuItemActionCollapse(p0: MenuItem?): Boolean {
            contactFragment?.setSearching(false)
            contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
            return true
        }

    }

    /**
     * Takes a View so it fits a layout click handler; returns at once while a submit is already in
     * progress.
     */
    fun addContacts(view: View) {
        if (!submitting) {
            submitting = true
            val proDialog = ProgressDialog.show(this, "Please Wait...",
                    "Adding Guardian's..")
            // Both this non-null assertion and the one on contactList below require the fragment
            // to return a list, even an empty one.
            val contactList = contactFragment!!.getContacts()

            // Map containing the contact
            // and its key which is phone number
            val contactsTable = HashMap<String, Contact>()

            var contactIDs = ArrayList<String>()
            val list = ArrayList<String>()

            val cachedContactIDs = getSharedPreferences(CONTACTS_FILE, Context.MODE_PRIVATE)

            val cachedContactHash = getSharedPreferences(CONTACTS_HASH, Context.MODE_PRIVATE)
            // Clearing first leaves only the current selection's entries; apply writes
            // asynchronously, but the later edits are applied after this clear.
            cachedContactHash.edit().clear().apply()

            for (c in contactList!!) {
                val number = c.number!!

                // Building the map
                contactsTable[number] = c

                try {
                    val jObj = JSONObject()
                    // Keeps only digits and prefixes 91 when at most 10 remain: "98765 43210"
                    // becomes "9876543210" and then "919876543210", while "+91 98765-43210"
                    // already has 12 digits and is kept as "919876543210".
                    val phNum = number.replace("[^0-9]".toRegex(), "")
                    val ph = if (phNum.length <= 10) "91$phNum" else phNum
                    jObj.put("phone_number" , ph)
                    jObj.put("name" , c.name)
                    jObj.put("id" , ph)
                    Log.d("Hash Contact=>",jObj.toString())

                    cachedContactHash.edit().putString(ph, jObj.toString()).apply()
                } catch (e: Exception) {
                    Log.e("Error Occured Hasing", "While Hashing")
                }
                Log.d("Else executed", "As there is no hash")

                // Repeats the same normalization so the id in the list matches the key used in the
                // hash file.
                val getId = number.replace("[^0-9]".toRegex(), "")
                val id = if (getId.length <= 10) "91$getId" else getId
                var name = c.name

                if (name == null || name == "") {
                    name = "N/A"
                }

                // Each contact becomes one "id&name" string, for example "919876543210&N/A" when
                // the name is missing or empty.
                list.add("$id&$name")
            }

            Log.e("THE SIZE OF EVERYTHING", list.size.toString() + " <=> "
                    + contactIDs.size.toString())

            // Whether the route is in wander mode (no destination).
            val isWander = sharedPref.getInt("route_mode", 7) == 8
            Log.d("Is Wnader mode =>",isWander.toString())
            // The task receives this list by position: origin lat and lon, then target lat and
            // lon, duration, arrival text, "duration / distance", transport, user id, username and
            // the contact strings. Wander mode omits the target pair, arrival text and
            // duration/distance, so it has 6 fixed entries instead of 10 before the contacts.
            val routeInfo = ArrayList<String>()
            routeInfo.add(sharedPref.getString("org_lat" , ""))
            routeInfo.add(sharedPref.getString("org_lon" , ""))
            Log.e("The org values=> " , sharedPref.getString("org_lat" , "") + " and " + sharedPref.getString("org_lon" , ""))

            if(!isWander) {
                routeInfo.add(sharedPref.getString("target_lat", ""))
                routeInfo.add(sharedPref.getString("target_lon", ""))

                Log.e("The org values=> ", sharedPref.getString("target_lat", "") + " and " + sharedPref.getString("target_lon", ""))
            }
            routeInfo.add(sharedPref.getString("duration" , ""))
            if(!isWander) {
                routeInfo.add(sharedPref.getString("arrival_time", "N/A") + " arrival")
                routeInfo.add(sharedPref.getString("duration", "N/A") + " / " + sharedPref.getString("distance", "N/A"))
                Log.e("Arrival time =>" , sharedPref.getString("arrival_time", "N/A") + " arrival")
                Log.e("Duration time =>" , sharedPref.getString("duration", "N/A") + " / " + sharedPref.getString("distance", "N/A"))
            }

            // The transport mode.
            if (sharedPref.getInt("transport_mode", 4) == 5) {
                routeInfo.add("driving")
            } else if (sharedPref.getInt("transport_mode", 4) == 6) {
                routeInfo.add("transit")
            } else {
                routeInfo.add("walking")
            }

            routeInfo.add(sharedPref.getString("user_id", "0"))
            routeInfo.add(sharedPref.getString("username", ""))
            routeInfo.addAll(list)

            Log.e("The RouteInfo Obj =>",routeInfo.toString())

            val csrfToken = sharedPref.getString("csrf_token", "0")

            val taskManager = TaskManager(csrfToken , "start" , object : AsyncCallback {
                override fun onTaskCompleted(result: String?) {
                    // Cleared before the outcome is checked, so the user can submit again after
                    // success or any failure.
                    submitting = false
                    /*
                    * We are getting the Trip data
                    *
                    * trip_id
                    * route_created_at
                    * slug
                    *
                    * */
                    if (result == null) {
                        proDialog.cancel()
                        Toast.makeText(this@ContactActivity, "Error in response", Toast.LENGTH_SHORT).show()
                    } else {
                        try {
                            // The trip fields are saved and the recent contacts updated only after
                            // the response parses and contains trip_id, slug and route_created_at.
                            // Otherwise the exception skips navigation and the error is shown.
                            val jsonObj = JSONObject(result.toString())
                            // getString throws if trip_id is absent, which sends control to the
                            // catch block before anything is saved.
                            Log.e("The Trip response=>", jsonObj.getString("trip_id"))
                            (application as Guardian).sendTrackerData( "Trip data", "Start Trip", "severe", "data")
                            /*Save this Trip Data To Shared Preferences*/
                            sharedPref.edit()
                                    .putString("trip_id", jsonObj.getString("trip_id"))
                                    .putString("slug", jsonObj.getString("slug"))
                                    .putString("route_created_at", jsonObj.getString("route_created_at"))
                                    .apply()

                            // Remember the selected guardians as recent contacts
                            saveRecentContacts(contactList)
                            proDialog.cancel()

                            val intent = Intent(this@ContactActivity,
                                    com.priderel.vws.MyGuardian.Activity.Guardian::class.java)
                            intent.putExtra("mode", 1)
                            // CLEAR_TOP pops activities above an existing Guardian instance, so it
                            // is reused rather than stacked twice.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            proDialog.cancel()
                            Toast.makeText(this@ContactActivity, "Error in response", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
            // Spreads the positional list as vararg parameters; the callback above runs when the
            // task reports its result.
            taskManager.execute(*routeInfo.toTypedArray())
        }
    }

    /**
     * Merges the stored recent contacts with the current selection, newest first, capped at
     * MAX_RECENT_CONTACTS. Example with stored [A, B, C] and selection [B, D]: reading keeps A and
     * C because B is selected, giving [A, C]. Adding B and then D at the front gives [D, B, A, C],
     * so the last selected contact ends up first.
     */
    fun saveRecentContacts(contactList: ArrayList<Contact>) {
        var recents = ArrayDeque<Contact>()
        for (i in 0..MAX_RECENT_CONTACTS - 1) {
            var name = sharedPref.getString("recent_contact[$i][name]", "")
            val number = sharedPref.getString("recent_contact[$i][number]", "")

            // Reading stops at the first slot with an empty name or number, so stored slots are
            // expected to be contiguous from 0.
            if (name == "" || number == "") {
                break
            } else {
                var contact = Contact(name, number)
                // Skips stored contacts that are in the new selection, as decided by Contact's
                // equality, so none appears twice after the selection is prepended.
                if (!contactList.contains(contact)) {
                    recents.addLast(contact)
                }
            }
        }
        for (i in 0..contactList.size - 1) {
            // When the deque is full, the oldest entry at the tail is dropped before each
            // insertion, keeping the size at or below the cap.
            if (recents.size == MAX_RECENT_CONTACTS) {
                recents.removeLast()
            }
            recents.addFirst(contactList[i])
        }
        var i = 0
        val editor = sharedPref.edit()
        // Writes slots 0 upward in deque order, so slot 0 always holds the most recently added
        // selection.
        while (!recents.isEmpty()) {
            var c = recents.removeFirst()
            Log.d("I m putting =>", "recent_contact[" + i + "][name]" + " and " + c.name + " and " + c.number)
            editor.putString("recent_contact[" + i + "][name]", c.name)
            editor.putString("recent_contact[" + i + "][number]", c.number)
            ++i
        }
        Log.d("I m grtting =>", sharedPref.getString("recent_contact[0][name]", "no value"))
        editor.apply()
    }

    private fun hasContactsPermissions() =
            ContextCompat.checkSelfPermission(this@ContactActivity ,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun requestContactsPermissionsBeforeRetrieve() {
        ActivityCompat.requestPermissions(
                this@ContactActivity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                CONTACTS_PERMISSION_IDENTIFIER)
    }

    /**
     * Only the contacts request code is handled. An empty result array, as when the request is
     * interrupted, is treated like a denial and shows the permission message from General.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            CONTACTS_PERMISSION_IDENTIFIER ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    contactFragment?.retrieve()
                    contactFragment?.contactAdapter?.setOnItemClickCallBack(callback)
                } else {
                    General(this@ContactActivity).showContactsPermissions()
                }
        }
    }
}
