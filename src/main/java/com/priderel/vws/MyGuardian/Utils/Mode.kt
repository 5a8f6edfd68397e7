/*
 * Switches the home map screen between four screen modes and three transport modes. Both modes are
 * kept in the default shared preferences, so they survive restarts. mode() reads current_mode and
 * calls normalMode, navMode, alertMode or guardianMode. Each of these first calls setMode, which
 * records previous_mode, picks which toolbar becomes the support action bar and caches it in
 * actionBar. It then inflates a custom bar for that mode and shows or hides views on the Guardian
 * activity. The transport buttons are restored by transportMode() and highlighted with setBorder,
 * and the contact buttons are built by joining server JSON against a second preferences file.
 */
package com.priderel.vws.MyGuardian.Utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.priderel.vws.R
import com.priderel.vws.MyGuardian.Activity.Guardian
import org.json.JSONException
import org.json.JSONObject

/**
 * Most methods reach into the Guardian activity. They only work when the constructor context is
 * that activity, because homeActvity and guardian are assigned nowhere else. With any other
 * context, the first access throws UninitializedPropertyAccessException.
 */
class Mode (context: Context) {

    /**
     * Assigned only in setUpActionBar, which setMode calls. setUpActionBarView and the mode
     * methods that touch actionBar rely on setMode having run first.
     */
    private lateinit var actionBar: ActionBar
    /**
     * Kept in memory only, never written to preferences. It starts at 0 and becomes 7 once
     * setNormalRouteMode runs in normal mode.
     */
    private var routeMode = 0
    /**
     * Name of the separate private preferences file that maps a guardian_id to stored contact
     * JSON.
     */
    private val CONTACTS_HASH = "guardian_contact_hash"
    private var sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Read by updateGuardiansIcons. A contact whose guardian_id has no entry here gets no button.
     */
    private var contactHash: SharedPreferences = context.getSharedPreferences(CONTACTS_HASH, Context.MODE_PRIVATE)
    private lateinit var homeActvity: Guardian
    /**
     * The fully qualified type is needed because the activity class has the same simple name. The
     * cast fails unless the application object is this Utils.Guardian class.
     */
    private lateinit var guardian: com.priderel.vws.MyGuardian.Utils.Guardian

    init {
        // A context that is not the activity leaves both lateinit fields unset.
        if (context is Guardian) {
            homeActvity = context
            guardian = homeActvity.application as com.priderel.vws.MyGuardian.Utils.Guardian
        }
    }

    /**
     * Mode value 4 means walking, and it is also the default the transportMode getter returns. The
     * clicked view must be the walking ImageButton. The other two buttons are looked up on the
     * activity so that exactly one of the three shows the opaque icon and the border.
     */
    fun setWalkingMode(view: View) {
        //sets walking mode
        if (transportMode != 4) {
            transportMode = 4
        }
        val walkingBt = view as ImageButton
        val bussingBt = homeActvity!!.findViewById(R.id.bussing_button) as ImageButton
        val drivingBt = homeActvity!!.findViewById(R.id.driving_button) as ImageButton
        walkingBt.setImageResource(R.drawable.ic_walking_opaque)
        bussingBt.setImageResource(R.drawable.ic_bussing)
        drivingBt.setImageResource(R.drawable.ic_driving)
        setBorder(walkingBt, true)
        setBorder(bussingBt, false)
        setBorder(drivingBt, false)
    }

    /**
     * Stores 5 for driving, then makes the driving button the one marked as selected. The bussing
     * and walking buttons are reset to their plain icons without a border.
     */
    fun setDrivingMode(view: View) {
        if (transportMode != 5) {
            transportMode = 5
        }
        //changes the drivingMode
        // set's driving transport mode
        val drivingBt = view as ImageButton
        val bussingBt = homeActvity!!.findViewById(R.id.bussing_button) as ImageButton
        val walkingBt = homeActvity!!.findViewById(R.id.walking_button) as ImageButton
        drivingBt.setImageResource(R.drawable.ic_driving_opaque)
        bussingBt.setImageResource(R.drawable.ic_bussing)
        walkingBt.setImageResource(R.drawable.ic_walking)
        setBorder(drivingBt, true)
        setBorder(bussingBt, false)
        setBorder(walkingBt, false)
    }

    /**
     * Stores 6 for bussing, then marks the bussing button as selected and resets driving and
     * walking.
     */
    fun setBusingMode(view: View) {
        if (transportMode != 6) {
            transportMode = 6
        }
        //changes the busing mode
        //setsBussing Mode
        val bussingBt = view as ImageButton
        val drivingBt = homeActvity!!.findViewById(R.id.driving_button) as ImageButton
        val walkingBt = homeActvity!!.findViewById(R.id.walking_button) as ImageButton
        bussingBt.setImageResource(R.drawable.ic_bussing_opaque)
        drivingBt.setImageResource(R.drawable.ic_driving)
        walkingBt.setImageResource(R.drawable.ic_walking)
        setBorder(bussingBt, true)
        setBorder(drivingBt, false)
        setBorder(walkingBt, false)
    }

    /**
     * Each call replaces the layout params with width 0 and weight 0.33, so the three transport
     * buttons share the row equally. For a selected button, a 3dp bottom margin plus a 3dp top
     * padding shifts the icon down by 3dp. For example, at density 2.0 that is 6px on each side.
     * An unselected button gets both set back to zero. The params are LinearLayout ones, so the
     * view's parent must be a LinearLayout.
     */
    fun setBorder(view: View, visible: Boolean) {
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.33f)

        if (visible) {
            val px = dpTopx(3)
            params.setMargins(0, 0, 0, px)
            view.setPadding(0, px, 0, 0)
        } else {
            params.setMargins(0, 0, 0, 0)
            view.setPadding(0, 0, 0, 0)
        }
        view.layoutParams = params
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel by adding
     * 0.5 before truncating. For example, 60dp at density 1.5 gives 90.0, so 90px. 5dp at 1.5
     * gives 7.5, then 8.0 after adding 0.5, so 8px.
     */
    private fun dpTopx(dp: Int): Int {
        val r = homeActvity!!.application.resources
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
                r.displayMetrics).toFloat()
        return (px + 0.5f).toInt()
    }

    /**
     * Re-applies whatever mode is stored, for example when the screen is rebuilt. Values 0, 1 and
     * 2 map straight to their methods, and any unknown value falls back to normal mode.
     */
    fun mode() {
        when (getMode()) {
            1 -> navMode()
            2 -> alertMode()
            // Guardian mode needs the watched guardian's data. It is taken from the
            // active_guardian JSON, from the entry whose guardian_name equals the stored slug.
            3 -> try {
                val activeGuardian = JSONObject(sharedPref.getString("active_guardian", ""))
                val guardians = activeGuardian.getJSONArray("guardian")

                for (i in 0..guardians.length() - 1) {
                    if (guardians.getJSONObject(i).getString("guardian_name").equals(
                                    sharedPref.getString("slug", ""))) {
                        Log.e("Guardian mode =>", "Executed bro......")
                        // Only the first matching entry is used, because of the break below. If
                        // nothing matches, no mode method is called and the screen stays as it
                        // was.
                        guardianMode(guardians.getJSONObject(i).getString("guardian_name"),
                                guardians.getJSONObject(i))
                        break
                    }
                }

            } catch (x: Exception) {
                // Any parse or lookup failure is printed and swallowed, which also leaves the
                // screen unchanged.
                x.printStackTrace()
            }

            0 -> normalMode()
            else -> normalMode()
        }
    }

    /**
     * Backed by transport_mode in preferences, so each read goes to the stored value. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    var transportMode: Int
        get() = sharedPref.getInt("transport_mode",
                4)
        set(mode) {
            sharedPref.edit().putInt("transport_mode", mode).apply()
        }

    /**
     * Any stored value other than 5 or 6 selects walking, including the default 4.
     */
    fun transportMode() {
        //restores the transport mode buttons from the saved transport mode
        when (transportMode) {
            5 -> setDrivingMode(homeActvity!!.findViewById(
                    R.id.driving_button))
            6 -> setBusingMode(homeActvity!!.findViewById(
                    R.id.bussing_button))
            else -> setWalkingMode(homeActvity!!.findViewById(R.id.walking_button))
        }
    }

    /**
     * setMode(0) must come first. It makes the search toolbar the action bar before that toolbar
     * gets its click listener, and setNormalRouteMode only acts when the stored mode is 0.
     */
    fun normalMode() {
        //sets normal mode
        setMode(0)
        homeActvity!!.invalidateOptionsMenu()
        val toolbar = homeActvity!!.findViewById(R.id.srch_bar) as Toolbar
        toolbar.setOnClickListener(SearchClickListener())
        // Normal mode hides the call button and empties and hides the companion buttons. It also
        // leaves fullscreen, stops fall detection and stops watching the stored guardian route by
        // passing false.
        homeActvity!!.resetLocation()
        homeActvity!!.findViewById<Button>(R.id.call_companion).visibility = View.GONE
        val country_enum = sharedPref?.getString("country_enum", "error")
        if (country_enum != null) {
            if (country_enum == "error") {
            }
        }
        val companionHolder = homeActvity!!.findViewById(
                R.id.companion_holder) as LinearLayout
        companionHolder.removeAllViewsInLayout()
        companionHolder.visibility = View.GONE
        homeActvity!!.changeColor(1)
        homeActvity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // FULLSCREEN is cleared and FORCE_NOT_FULLSCREEN is added, so the status bar shows again
        // after alert mode hid it.
        homeActvity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        homeActvity!!.stopFallDetection()
        homeActvity!!.setGuardianWatching(
                sharedPref.getString("watching_route_id", "0"),
                sharedPref.getString("watching_slug", ""), false)
        homeActvity!!.setMyLocationEnabled(true)
        setNormalRouteMode()
    }

    /**
     * The mode check means this only restyles the bars and sets routeMode to 7 when normal mode is
     * really stored. In that case it shows the transport bar, hides the wander bar and paints the
     * secondary bar with app_fore.
     */
    private fun setNormalRouteMode() {
        if (getMode() == 0) {
            val secondaryBar = homeActvity!!.findViewById(R.id.secondary_bar) as RelativeLayout
            secondaryBar.setBackgroundColor(
                    ContextCompat.getColor(homeActvity!!, R.color.app_fore))
            val transportationModeBar = homeActvity!!.findViewById(
                    R.id.transportation_mode_bar) as LinearLayout
            transportationModeBar.visibility = View.VISIBLE

            val wanderModeBar = homeActvity!!.findViewById(R.id.wander_mode_bar) as LinearLayout
            wanderModeBar.visibility = View.GONE
            routeMode = 7
        }
    }

    /**
     * Shows the route being travelled. setMode(1) caches actionBar before setUpActionBarView uses
     * it.
     */
    fun navMode() {
        setMode(1)
        Log.e("The nav mode called==>", "yesssssssssssssss")
        homeActvity!!.invalidateOptionsMenu()
        setUpActionBarView(R.layout.navigation_bar_layout)
        val colorPrimary = homeActvity!!.resources.getColor(R.color.colorPrimary)
        actionBar!!.setBackgroundDrawable(ColorDrawable(colorPrimary))
        // displays bottom nav bar
        homeActvity!!.findViewById<BottomNavigationView>(R.id.custom_nav).visibility = View.VISIBLE
        homeActvity!!.findViewById<RelativeLayout>(R.id.hello11).visibility = View.VISIBLE
        val callButton = homeActvity!!.findViewById(R.id.call_companion) as Button
        callButton.visibility = View.GONE
        val startTrip = homeActvity!!.findViewById(R.id.start_trip) as Button
        startTrip.visibility = View.GONE
        val country_enum = sharedPref?.getString("country_enum", "error")
        if (country_enum != null) {
            if (country_enum == "error") {
            }
        }

        homeActvity!!.findViewById<LinearLayout>(R.id.companion_holder).visibility = View.VISIBLE
        homeActvity!!.changeColor(1)
        // A stored route_mode of 8 marks a wander trip. In that case the arrival and distance text
        // is left unset, and the value is also passed to setAlarm.
        val isWanderMode = sharedPref.getInt("route_mode",
                7) == 8

        val view = actionBar!!.customView

        if (!isWanderMode) {
            val time_taken = sharedPref.getString("duration", "")
            val min_distance = sharedPref.getString("distance", "")
            Log.d("AT THIS TIME VALUE ARE", "$time_taken and $min_distance")

            // The texts come from strings saved elsewhere. For example, arrival_time "10:30",
            // distance "2 km" and duration "25 min" give "10:30 arrival" on top and "2 km / 25
            // min" below.
            val top = view.findViewById(R.id.top_text) as TextView
            val bottom = view.findViewById(R.id.bottom_text) as TextView
            val arrivalTime = sharedPref.getString("arrival_time", "N/A")
            top.text = "$arrivalTime arrival"
            bottom.text = min_distance + " / " + time_taken
        }
        // clears fullscreens window flag
        //this disables the systemui overlay that hides the system realated views (navbar , status bar ) in fullscreen.
        homeActvity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        homeActvity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        // Alarms and triggers are set up before the route is drawn. Any guardian route being
        // watched is released with false, so navigation and watching do not run together.
        guardian!!.setAlarm(isWanderMode)
        guardian!!.registerTriggers()
        homeActvity!!.createRouteMarkers()
        val transportationModeBar = homeActvity!!.findViewById(
                R.id.transportation_mode_bar) as LinearLayout
        transportationModeBar.visibility = View.GONE
        val wanderModeBar = homeActvity!!.findViewById(R.id.wander_mode_bar) as LinearLayout
        wanderModeBar.visibility = View.GONE
        homeActvity!!.setGuardianWatching(
                sharedPref.getString("watching_route_id", "0"),
                sharedPref.getString("watching_slug", ""), false)
        homeActvity!!.drawWalkingRoute()
        homeActvity!!.drawBubblePath()
        homeActvity!!.clearLocationPicker()
        // Padding level 2 is shared with alert mode. Guardian mode uses 1.
        homeActvity!!.setMapPadding(2)

        homeActvity!!.setMyLocationEnabled(true)
    }

    /**
     * Inflating from the action bar's themed context makes the custom view use the toolbar's theme
     * rather than the activity's. The custom view fills the bar in both directions.
     */
    private fun setUpActionBarView(layout: Int) {
        val navigationBar = LayoutInflater.from(actionBar!!.themedContext).
                inflate(layout, null)
        actionBar!!.setCustomView(navigationBar, ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT))
        actionBar!!.setDisplayShowCustomEnabled(true)
    }


    /**
     * Returns only the in-memory value, which is 0 until normal mode has run in this instance.
     */
    fun getRouteMode(): Int {
        return routeMode
    }

    /**
     * previous_mode is written only when the mode actually changes, so repeating a call keeps the
     * earlier history. For example, with current 1, setMode(2) stores previous 1 and current 2.
     * Calling setMode(2) again changes nothing stored. setUpActionBar runs every time, so the
     * toolbar is re-chosen even when the mode is unchanged.
     */
    fun setMode(mode: Int) {
        //sets mode
        if (sharedPref.getInt("current_mode", 0) != mode) {
            if (mode == 3) {
                Log.e("Mode =>", "Watcher mode appeared")
            }
            if (sharedPref.getInt("current_mode", 0) == 3) {
                Log.e("Mode =>", "Watcher mode appeared")
            }
            val editor = sharedPref.edit()
            editor.putInt("previous_mode", sharedPref.getInt("current_mode", 0))
            editor.putInt("current_mode", mode)
            editor.apply()
        }
        setUpActionBar()
    }


    /**
     * Mode 0 uses the search toolbar as the support action bar and hides app_bar. Every other mode
     * does the reverse. The rebuilt action bar is cached in actionBar with its home button, title
     * and logo turned off.
     */
    private fun setUpActionBar() {
        val mode = getMode()
        val toolbar: Toolbar
        val searchbar: Toolbar
        toolbar = homeActvity!!.findViewById(R.id.app_bar) as Toolbar
        if (toolbar != null) {
            searchbar = homeActvity!!.findViewById(R.id.srch_bar) as Toolbar
            if (searchbar != null) {
                if (mode == 0) {
                    Log.e("=================", "==================================================================")

                    homeActvity!!.setSupportActionBar(searchbar)
                    toolbar.visibility = View.GONE
                    searchbar.visibility = View.VISIBLE

                } else {
                    homeActvity!!.setSupportActionBar(toolbar)
                    toolbar.visibility = View.VISIBLE
                    searchbar.visibility = View.GONE
                    // A custom_bar_layout left inside app_bar by an earlier mode is removed before
                    // the new mode adds its own bar.
                    val removed = toolbar.findViewById<View>(R.id.custom_bar_layout)
                    if (removed != null) {
                        toolbar.removeView(removed)
                    }
                }
                actionBar = homeActvity!!.supportActionBar!!
                if (actionBar != null) {
                    actionBar!!.setDisplayHomeAsUpEnabled(false)
                    actionBar!!.setDisplayShowTitleEnabled(false)
                    actionBar!!.setDisplayUseLogoEnabled(false)
                }


            }
        }
    }

    /**
     * watchersJson must be JSON with a "contacts" array whose entries carry guardian_id and is_accepted.
     * Only contacts with an entry in contactHash, keyed by guardian_id and holding JSON with
     * "name", get a button. A matching existing button is re-coloured and re-tagged; otherwise a
     * new one is added. Every child of the holder must be tagged with a JSONObject that has "id",
     * or the cast fails. Any exception stops the remaining contacts.
     */
    fun updateGuardiansIcons(watchersJson: String) {
        // In guardian mode the holder keeps its current visibility, because guardianMode hides it.
        // In every other mode, new data makes it visible.
        val holder = homeActvity!!.findViewById(
                R.id.companion_holder) as LinearLayout
        if (getMode() != 3) {
            holder.visibility = View.VISIBLE
        }
        try {
            // updates the button of each stored guardian contact, or adds one, coloured by whether the guardian accepted
            val contacts = JSONObject(watchersJson)
            val guardianArray = contacts.getJSONArray("contacts")
            for (i in 0..guardianArray.length() - 1) {

                val contact = guardianArray.getJSONObject(i)
                Log.e("Json con from server=> ", contact.toString())
                Log.e("Hash from pref=> ",
                        "" + contactHash.getString(contact.getString("guardian_id"), null))
                if (contactHash.getString(contact.getString("guardian_id"), null) != null) {
                    val string = contactHash.getString(contact.getString("guardian_id"), null)
                    val storedContact = JSONObject(string)
                    var inserted = false
                    var j = 0
                    Log.d("Child count=> ", holder.childCount.toString() + "")
                    // All children are scanned, even after a match. If several buttons carry the
                    // same id, each one is recoloured and re-tagged.
                    while (j < holder.childCount) {

                        // A child whose tag is not a JSONObject with an id throws here. The outer
                        // catch then ends processing of the remaining contacts.
                        if ((holder.getChildAt(j).tag as JSONObject).getString("id") ==
                                contact.getString("guardian_id")) {


                            // An is_accepted value of 1 gives the pressed background. Any other
                            // value gives button_1.
                            if (contact.getInt("is_accepted") == 1) {
                                (holder.getChildAt(j) as Button).setBackgroundDrawable(
                                        homeActvity!!.resources.getDrawable(R.drawable.button_pressed))
                            } else {
                                (holder.getChildAt(j) as Button).setBackgroundDrawable(
                                        homeActvity!!.resources.getDrawable(R.drawable.button_1))
                            }
                            inserted = true

                            (holder.getChildAt(j) as Button).tag = storedContact
                            j++
                            continue
                        }


                        j++
                        Log.d("INSIDE incre j => ", j.toString() + "")
                    }
                    // A contact that already has a button is done. Only contacts with no matching
                    // button fall through to creating one.
                    if (inserted) {
                        Log.d("INSIDE second continue", inserted.toString() + "")

                        continue
                    } else {

                        Log.d("INSIDE outer else", inserted.toString() + "")
                        val name = storedContact.getString("name")
                        // The button shows the first character of the stored name. An empty name
                        // makes substring throw, which ends the loop through the outer catch.
                        val first = name.substring(0, 1)
                        val guardianIcon = Button(homeActvity!!)
                        guardianIcon.text = first
                        guardianIcon.gravity = Gravity.CENTER
                        guardianIcon.textSize = 18f
                        guardianIcon.tag = storedContact
                        guardianIcon.setTextColor(
                                homeActvity!!.resources.getColor(R.color.app_fore))


                        if (contact.getInt("is_accepted") == 1) {
                            guardianIcon.setBackgroundDrawable(
                                    homeActvity!!.resources.getDrawable(R.drawable.button_pressed))
                        } else {
                            guardianIcon.setBackgroundDrawable(
                                    homeActvity!!.resources.getDrawable(R.drawable.button_1))
                        }

                        // Each new button is a 60dp square with 5dp side and 2dp vertical margins,
                        // converted to pixels for the current density.
                        val iconWidth = dpTopx(60)
                        val iconHeight = dpTopx(60)
                        val lparam = LinearLayout.LayoutParams(iconWidth, iconHeight)
                        lparam.setMargins(dpTopx(5), dpTopx(2), dpTopx(5), dpTopx(2))

                        guardianIcon.layoutParams = lparam
                        // Clicks go to the activity, so it must implement View.OnClickListener or
                        // this cast throws.
                        guardianIcon.setOnClickListener(homeActvity as View.OnClickListener)
                        holder.addView(guardianIcon)
                    }
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * guardianName is only used for the call button label. The previously watched route is released before
     * the new trip_id and guardian_name are saved and watched with true. If the JSON lacks a
     * field, the stored watch pair stays as it was.
     */
    fun guardianMode(guardianName: String, guardian: JSONObject) {

        Log.d("THE HALL CALED", "YESSS")
        var routeId = ""
        setMode(3)
        // The old watch is released only when both stored values differ from the defaults read
        // here. Otherwise there is assumed to be no earlier watch to drop.
        var route_id = sharedPref.getString("watching_route_id", "0")
        var slug = sharedPref.getString("watching_slug", "")
        if ("0" != route_id && "" != slug) {
            homeActvity!!.setGuardianWatching(route_id, slug, false)
        }

        homeActvity!!.invalidateOptionsMenu()
        // setMode(3) has already made app_bar the action bar. The guardian bar is inflated into it
        // and coloured with colorPrimary.
        setUpActionBarView(R.layout.guardian_bar_layout)
        val colorPrimary = homeActvity!!.resources.getColor(R.color.colorPrimary)
        actionBar!!.setBackgroundDrawable(ColorDrawable(colorPrimary))

        val callButton = homeActvity!!.findViewById(R.id.call_companion) as Button
        callButton.visibility = View.VISIBLE
        // The button label is built from the name, for example guardianName "mom" gives "Call
        // mom".
        callButton.text = "Call " + guardianName
        val start_trip = homeActvity!!.findViewById(R.id.start_trip) as Button
        start_trip.visibility = View.GONE
        (homeActvity!!.findViewById(R.id.custom_nav) as BottomNavigationView).visibility = View.GONE
        (homeActvity!!.findViewById(R.id.hello11) as RelativeLayout).visibility = View.GONE
        val companionHolder = homeActvity!!.findViewById(
                R.id.companion_holder) as LinearLayout
        companionHolder.removeAllViewsInLayout()
        companionHolder.visibility = View.GONE
        homeActvity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        homeActvity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)

        // Guardian mode hides the navigation, start-trip, companion, transport and wander views,
        // and leaves fullscreen. This shows only the watched guardian's route.
        hideSecondaryBar()
        try {
            // A travel_mode of "wander" skips the arrival and time text, since wander trips do not
            // set those values.
            val isWanderMode = "wander" == guardian.getString("travel_mode")
            val view = actionBar!!.customView
            if (!isWanderMode) {
                (view.findViewById(R.id.top_text_guardian) as TextView).text = guardian.getString(
                        "arrival_text")
                (view.findViewById(R.id.bottom_text_guardian) as TextView).text = guardian.getString(
                        "time_distance_text")
            }
            // The markers are placed before trip_id is read. If trip_id or guardian_name is
            // missing, the markers still appear but nothing new is stored or watched.
            homeActvity!!.putGuardianMarkers(guardian)
            routeId = guardian.getString("trip_id")
            val slug = guardian.getString("guardian_name")
            val editor = sharedPref.edit()
            editor.putString("watching_route_id", routeId)
            editor.putString("watching_slug", slug)
            editor.apply()
            homeActvity!!.setGuardianWatching(routeId, slug, true)
        } catch (e: JSONException) {
            Log.e("Companion", e.message!!)
        }

        // Runs whether or not the JSON was complete. The map uses padding level 1, and the user's
        // own location is turned off while watching someone else.
        homeActvity!!.clearLocationPicker()
        homeActvity!!.setMapPadding(1)
        homeActvity!!.setMyLocationEnabled(false)
        homeActvity!!.retrieveGuardian(false)
    }

    /**
     * Uses colorPrimary, where setNormalRouteMode uses app_fore. The transport and wander bars are
     * both hidden.
     */
    private fun hideSecondaryBar() {
        var secondaryBar = homeActvity!!.findViewById(R.id.secondary_bar) as RelativeLayout
        secondaryBar.setBackgroundColor(
                ContextCompat.getColor(homeActvity!!, R.color.colorPrimary))

        val transportationModeBar = homeActvity!!.findViewById(
                R.id.transportation_mode_bar) as LinearLayout
        transportationModeBar.visibility = View.GONE

        val wanderModeBar = homeActvity!!.findViewById(R.id.wander_mode_bar) as LinearLayout
        wanderModeBar.visibility = View.GONE
    }

    /**
     * Falls back to 0, normal mode, when nothing has been stored yet.
     */
    fun getMode(): Int {
        //gets map mode
        return sharedPref.getInt("current_mode", 0)
    }

    /**
     * Marks the bar red with the alert title and switches the screen colour scheme with
     * changeColor(2). It hides the trip, call and companion controls.
     */
    fun alertMode() {
        setMode(2)
        homeActvity!!.invalidateOptionsMenu()
        setUpActionBarView(R.layout.alertbar_layout)
        val red = homeActvity!!.resources.getColor(R.color.red)
        actionBar!!.setBackgroundDrawable(ColorDrawable(red))
        val android_fore = homeActvity!!.resources.getColor(R.color.android_fore)
        actionBar!!.setIcon(ColorDrawable(android_fore))
        actionBar!!.setTitle(homeActvity!!.resources.getString(R.string.title_alert_mode))
        homeActvity!!.changeColor(2)
        val start_trip = homeActvity!!.findViewById(R.id.start_trip) as Button
        start_trip.visibility = View.GONE
        val callButton = homeActvity!!.findViewById(R.id.call_companion) as Button
        callButton.visibility = View.GONE
        val country_enum = sharedPref?.getString("country_enum", "error")
        if (country_enum != null) {
            if (country_enum == "error") {
            }
        }

        val companionHolder = homeActvity!!.findViewById(
                R.id.companion_holder) as LinearLayout
        companionHolder.removeAllViewsInLayout()
        // clears force not fullscreen window flag
        homeActvity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        // sets fullscreen window flag, hiding the status bar
        homeActvity!!.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val transportationModeBar = homeActvity!!.findViewById(
                R.id.transportation_mode_bar) as LinearLayout
        transportationModeBar.visibility = View.GONE
        val wanderModeBar = homeActvity!!.findViewById(R.id.wander_mode_bar) as LinearLayout
        wanderModeBar.visibility = View.GONE

        // Any guardian route being watched is released, so alert mode only shows the user's own
        // trip.
        homeActvity!!.setGuardianWatching(
                sharedPref.getString("watching_route_id", "0"),
                sharedPref.getString("watching_slug", ""), false)
        companionHolder.visibility = View.GONE

        // A stored trip_id other than "0" means a trip exists. Only then are its markers and
        // walking route drawn.
        if (sharedPref.getString("trip_id", "0") != "0") {
            homeActvity!!.createRouteMarkers()
            homeActvity!!.drawWalkingRoute()
        }
        homeActvity!!.clearLocationPicker()
        homeActvity!!.setMapPadding(2)
        homeActvity!!.setMyLocationEnabled(true)
    }

    /**
     * An inner class so it can reach homeActvity. The clicked view is passed straight to the
     * activity's startSearch.
     */
    inner class SearchClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            homeActvity!!.startSearch(view)
        }
    }
}
