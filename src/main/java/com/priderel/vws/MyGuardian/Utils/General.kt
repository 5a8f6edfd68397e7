/*
 * Builds the app's trip and safety dialogs and the flows behind their buttons: ending a trip,
 * answering watch requests, picking a guardian to follow, reporting nervous, emergency, ok and
 * arrived states, a timed are-you-ok check, calling or texting a guardian, and permission or
 * location prompts. Nearly every flow reads or writes the same default SharedPreferences keys,
 * such as csrf_token, trip_id, slug, validated_number and user_status, and sends requests through
 * TaskManager with an action name and positional arguments. Mode is switched after a button press
 * to change the screen's state. Only checkIfUserOk keeps state between calls: the countdown timer,
 * its dialog and secondsLeft.
 */
package com.priderel.vws.MyGuardian.Utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.priderel.vws.MyGuardian.Activity.Guardian as GuardianActivity
import com.priderel.vws.MyGuardian.Contacts.ContactActivity
import com.priderel.vws.R
import com.mikhaellopez.circularprogressbar.CircularProgressBar

import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

/**
 * Each method builds its dialogs on context, so it must be able to show windows. Several methods
 * also cast it with as to GuardianActivity, Activity or ContactActivity, and such a cast throws
 * ClassCastException when context is a different type.
 */
class General(val context: Context) {
    /**
     * Flows read their keys from these preferences each time they run, so a value written by one
     * flow, such as trip_id or slug, steers the next one.
     */
    var prefManger : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Set to 15 by checkIfUserOk and read and decremented by that method's timer ticks; the number
     * shown on the dialog comes from this field.
     */
    var secondsLeft = 0
    /**
     * The countdown running and its dialog, which a new check stops and closes.
     */
    private var countdown: Timer? = null
    private var countdownDialog: Dialog? = null
    /**
     * With showConfirm false the trip ends at once; otherwise it ends only after the user presses
     * Yes, and Cancel leaves everything unchanged.
     */
    fun endCurrentTrip(showConfirm: Boolean, mode: Mode) {
        if(showConfirm){
            var dialogBuilder =  AlertDialog.Builder(context)
            dialogBuilder.setMessage("Are you sure you want to end your trip?")
            dialogBuilder.setTitle("MyGuardian")
            dialogBuilder.setPositiveButton("Yes", DialogInterface.OnClickListener {
                dialog, which ->
                run {
                    // Only the confirmed path turns off SHAKE_ENABLE; calling with showConfirm
                    // false ends the trip but leaves that flag as it is.
                    prefManger.edit().putBoolean("SHAKE_ENABLE", false).apply()
                    endTrip(mode, false)
                }
            })
            dialogBuilder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> })
            var finalDialog = dialogBuilder.create()
            finalDialog.show()
        }else{
            endTrip(mode, false)
        }
    }


    /**
     * Shows a blocking progress dialog, sends the end action for the stored trip_id, and on reply
     * tears down the local trip state. The force flag is passed on with the request.
     */
    fun endTrip(mode: Mode, force: Boolean){
        val proDialog = ProgressDialog.show(context, "Please Wait...", "Ending your trip...")
        // The progress dialog is cancelled in the callback before anything else, so it closes
        // whether the request succeeds or fails.
        val execute = TaskManager(prefManger.getString("csrf_token", ""), "end", object: AsyncCallback {
            override fun onTaskCompleted(result: String?) {
                proDialog.cancel()
                // A null result keeps trip_id, slug and route_created_at, so the user can retry the
                // end request.
                if(result == null){
                    Toast.makeText(context, "Unable to end trip please try again", Toast.LENGTH_LONG).show()
                }else{
                    // Any non-null result counts as success here: the trip keys are removed and
                    // the alarm, triggers, map and route are cleared before the body is parsed,
                    // even if the JSON later reports an error.
                    var editor = prefManger.edit()
                    editor.remove("trip_id")
                    editor.remove("slug")
                    editor.remove("route_created_at")
                    editor.apply()
                    (context.applicationContext as Guardian).cancelAlarm()
                    (context.applicationContext as Guardian).unregisterTriggers()
                    // The cast means endTrip only works when context is the GuardianActivity; the
                    // map is cleared only once it exists, while the walking route is always
                    // cleared.
                    if((context as GuardianActivity).mMap != null) {
                        context.clearMap()
                    }
                    context.clearWalkingRoute()
                    mode.normalMode()
                    try {
                        // Parsing only decides whether trip_id is logged; a body that is not JSON
                        // or lacks these keys is caught and printed, and the cleared state stays
                        // cleared.
                        var jObj = JSONObject(result)
                        if(!jObj.getBoolean("error")) {
                            Log.e("The response => ", jObj.getString("trip_id"))
                        }

                    }catch (err : Exception){
                        err.printStackTrace()
                    }
                }

            }
        })
        // force goes out as the text "true" or "false". A missing trip_id is sent as an empty
        // string.
        execute.execute(prefManger.getString("trip_id", ""), force.toString())
    }

    /**
     * Shows a push message in a padded TextView. Only a WATCH_REQUEST gets Yes and No buttons that
     * answer the server; every other type just offers Dismiss.
     */
    fun showPushNotification(alert: String, pushType: String, tripId: String?){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(alert)
        txtView.setTextSize(14f)
        txtView.setLineSpacing(0f, 1.2f);
        var pad = dpToPx(10)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setTitle("Vws Guardian Notification")
        builder.setView(txtView)
        // Yes sends accepted and No sends rejected, each with the user's number and tripId; both
        // callbacks only log the reply.
        if(pushType == "WATCH_REQUEST"){
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener {
                dialog, which ->
                run {
                    val execute = TaskManager(prefManger.getString("csrf_token", ""), "accepted", object: AsyncCallback {
                        override fun onTaskCompleted(result: String?) {
                            try {
                                Log.e("THE RESPONSE HERE =>", result)
                            }catch (err: Exception){
                                err.printStackTrace()
                            }
                        }
                    })
                    // Every non-digit is stripped before sending, so a stored "+12 345-678" goes
                    // out as "12345678".
                    execute.execute(prefManger.getString("validated_number", "").replace(Regex("[^0-9]"), ""), tripId)
                }
            })
            builder.setNegativeButton("No", DialogInterface.OnClickListener {
                dialog, which ->
                run {
                    Log.d("Request denied by user", "yes")
                    val execute = TaskManager(prefManger.getString("csrf_token", ""), "rejected", object: AsyncCallback {
                        override fun onTaskCompleted(result: String?) {
                            try {
                                Log.e("THE RESPONSE HERE =>", result)
                            }catch (err: Exception){
                                err.printStackTrace()
                            }
                        }
                    })
                    execute.execute(prefManger.getString("validated_number", "").replace(Regex("[^0-9]"), ""), tripId)
                }
            })
        }else{
            // No request is sent for other push types; Dismiss only closes the dialog.
            builder.setNeutralButton("Dismiss", DialogInterface.OnClickListener {
                dialog, which -> }
            )
        }

        builder.create().show()
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.0, so 28 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = context.getResources()
        val px = (dp * r.displayMetrics.density + 0.5f).toInt()
        return px
    }

    /**
     * Reads the guardians stored under active_guardian and starts guardian mode for one of them,
     * sending accepted with the user's digits, that guardian's trip_id and its id. One guardian is
     * chosen at once; two or more are offered in a list.
     */
    fun showGuardians(){
        val mode = Mode(context)
        var names = ArrayList<String>()
        try {
            var activeGuardian = prefManger.getString("active_guardian", "")
            // A missing active_guardian gives an empty string, which JSONObject rejects, so
            // control jumps to the catch and shows the contact error toast.
            val jObj = JSONObject(activeGuardian)
            val guardians = jObj.getJSONArray("guardian")
            for (i in 0 until guardians.length()){ names.add(guardians.getJSONObject(i).getString("guardian_name")) }
            // With an empty guardian array no dialog is shown and nothing is sent.
            if(names.size >= 1){
                // If reading the single guardian throws before return, the exception is printed
                // and the code falls through to show the one-item list instead.
                if(names.size == 1){
                    try {
                        // The reply is ignored; guardian mode starts on the next line without
                        // waiting for the request.
                        TaskManager(prefManger.getString("csrf_token", ""), "accepted", object: AsyncCallback {
                            override fun onTaskCompleted(result: String?) {
                            }
                        }).execute(prefManger.getString("validated_number", "").replace(Regex("[^0-9]"), ""), guardians.getJSONObject(0).getString("trip_id"), guardians.getJSONObject(0).getString("id"))
                        mode.guardianMode(names[0], guardians.getJSONObject(0))
                        return
                    }catch (err: Exception){
                        err.printStackTrace()
                    }
                }
                var builder1 = AlertDialog.Builder(context)
                val layout =  LinearLayout(context)
                val listView: ListView = ListView(context)
                layout.addView(listView)
                listView.setMinimumHeight(60)
                listView.setPadding(0, 20, 0, 20)
                listView.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                // Names were added in array order, so a list position is also the index of the
                // same guardian in guardians.
                val namesAdapter: ArrayAdapter<String> = ArrayAdapter(context, android.R.layout.simple_list_item_1, names)
                listView.adapter = namesAdapter
                builder1.setView(layout)
                builder1.setTitle("Current Guardians")
                builder1.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which -> Log.e("Table diappera", "yes")})
                var dialog = builder1.create()
                dialog.show()
                // The listener is attached after show, but clicks can only arrive later on the UI
                // thread, so none are missed.
                listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position : Int, l : Long) {
                        try {
                            TaskManager(prefManger.getString("csrf_token", ""), "accepted", object: AsyncCallback {
                                override fun onTaskCompleted(result: String?) {
                                }
                            }).execute(prefManger.getString("validated_number", "").replace(Regex("[^0-9]"), ""), guardians.getJSONObject(position).getString("trip_id"), guardians.getJSONObject(position).getString("id"))
                            mode.guardianMode(names[position], guardians.getJSONObject(position))
                        }catch (err: Exception){
                            err.printStackTrace()
                        }
                        // The list dialog closes after a click even when starting guardian mode
                        // threw.
                        dialog.dismiss()
                    }

                })
            }
        }catch (ex : Exception){
            // Shown for any failure in reading the stored guardians, including malformed JSON and
            // missing guardian or guardian_name keys.
            Toast.makeText(context, R.string.contact_retrieve_error, Toast.LENGTH_LONG).show()
            ex.printStackTrace()
        }
    }


    /**
     * Asks whether to raise a nervous alert; Yes sends a connect request, marks the user nervous,
     * starts the application's alarm timeout and, when a location is known, reports it.
     */
    fun showAlert(mode: Mode){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        // An empty or missing trip_id picks the alert_dialog_thanks text; an active trip picks
        // alert_dialog.
        txtView.setText(if(prefManger.getString("trip_id", "") == "")context.resources.getString(R.string.alert_dialog_thanks) else context.resources.getString(R.string.alert_dialog))
        txtView.setTextSize(16f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        // The two Yes handlers do the same work; only the branch with an active trip also gets a
        // Cancel button.
        if(prefManger.getString("trip_id", "") == ""){
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener {
                dialog, which ->
                run {
                    // Here trip_id is read with "0" as default, so when the key is absent the
                    // request carries "0" rather than an empty string.
                    TaskManager(prefManger.getString("csrf_token", ""), "connect", null).execute(prefManger.getString("trip_id", "0"), "request", prefManger.getString("user_id", ""))
                    prefManger.edit().putString("user_status", "status_nervous").apply()
                    (context.applicationContext as Guardian).setAlarmTimeOut()
                    // With no known location the nervous report is skipped, but the status and
                    // alarm are still set.
                    if((context.applicationContext as Guardian).myLocation != null ) {
                        val execute = TaskManager(prefManger.getString("csrf_token", ""), "nervous", null)
                        execute.execute("nervous", (context.applicationContext as Guardian).myLocation!!.latitude.toString(), (context.applicationContext as Guardian).myLocation!!.longitude.toString(), prefManger.getString("trip_id", "0"))
                    }

                }
            })
        }else{
            builder.setPositiveButton("Yes", DialogInterface.OnClickListener {
                dialog, which ->
                run {
                    TaskManager(prefManger.getString("csrf_token", ""), "connect", null).execute(prefManger.getString("trip_id", "0"), "request", prefManger.getString("user_id", ""))
                    prefManger.edit().putString("user_status", "status_nervous").apply()
                    (context.applicationContext as Guardian).setAlarmTimeOut()
                    if((context.applicationContext as Guardian).myLocation != null) {
                        val execute = TaskManager(prefManger.getString("csrf_token", ""), "nervous", null)
                        execute.execute("nervous", (context.applicationContext as Guardian).myLocation!!.latitude.toString(), (context.applicationContext as Guardian).myLocation!!.longitude.toString(), prefManger.getString("trip_id", "0"))
                    }

                }
            })

            // Cancel does nothing beyond closing the dialog.
            builder.setNegativeButton("Cancel", DialogInterface.OnClickListener {
                dialog, which ->  run {

            }
            })
        }
        builder.create().show()
    }

    /**
     * Same rounding as dpToPx: 20 dp at density 2.0 gives 40.5, truncated to 40 px.
     */
    private fun dpToPixel(dp: Int): Int {
        val r = context.getResources()
        val px = (dp * r.displayMetrics.density + 0.5f).toInt()
        return px
    }

    /**
     * Vibrates, shows a full-screen dialog and counts down from 15; pressing the areYouOk view
     * stops it, and running out sends requestOk, enters alert mode and reports a triggered alert.
     * context must be an Activity for the ticks to reach the UI thread.
     */
    fun checkIfUserOk(mode: Mode){
        // Vibrates for 250 milliseconds.
        var vibrator: Vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(250)
        // secondsLeft is a class field, so calling this again stops the countdown still running and
        // counts again from 15.
        secondsLeft = 15
        countdown?.cancel()
        countdownDialog?.dismiss()
        val dialog = Dialog(context, android.R.style.Theme_Holo_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow().setBackgroundDrawable(
                ColorDrawable(context.getResources().getColor(R.color.android_fore_transparent)))
        dialog.setContentView(R.layout.alert_layout)
        // Only the areYouOk view cancels the timer; closing the dialog by touching outside leaves
        // the countdown running to the alert.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Timer runs its task on a background thread, so each tick posts its work to the UI thread
        // before touching views or the Mode.
        val newTimer = Timer()
        countdown = newTimer
        countdownDialog = dialog
        // Counts down once per second; when it runs out without a reply, an alert is raised.
        newTimer.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    // A tick posted before a new check replaced this countdown is dropped.
                    if (countdown != newTimer) return@runOnUiThread
                    // secondsLeft is checked before it is shown and decremented, so the alert fires on
                    // the tick that finds 0 or less: the first tick shows 15 at once, and 0 is
                    // reached about 15 seconds later.
                    if(secondsLeft <= 0){
                        // On expiry the requestOk connect request goes out before the timer is
                        // cancelled and the dialog closed, so it is sent once for this countdown.
                        TaskManager(prefManger.getString("csrf_token", ""), "connect", null).execute(prefManger.getString("trip_id", ""), "requestOk", prefManger.getString("trip_id", ""))
                        newTimer.purge()
                        newTimer.cancel()
                        dialog.dismiss()
                        mode.alertMode()
                        if((context.applicationContext as Guardian).myLocation != null) {
                            val execute = TaskManager(prefManger.getString("csrf_token", ""), "nervous", null)
                            // trip_id is read with a null default here, so an absent key sends
                            // null as the last argument.
                            execute.execute("triggered_alert", (context.applicationContext as Guardian).myLocation!!.latitude.toString(), (context.applicationContext as Guardian).myLocation!!.longitude.toString(), prefManger.getString("trip_id", null))
                        }
                        // The stored status becomes status_triggered_alert only after alert mode
                        // is set and the location report is sent.
                        prefManger.edit().putString("user_status", "status_triggered_alert").apply()
                    }
                    // The view updates still run on the expiring tick, after the dialog has been
                    // dismissed.
                    dialog.findViewById<TextView>(R.id.timer).setText(""+secondsLeft)
                    // The ring is filled in proportion to the seconds left, as computed by
                    // returnCorrectProgress.
                    dialog.findViewById<CircularProgressBar>(R.id.areYouOk_progress).setProgressWithAnimation(returnCorrectProgress(secondsLeft));
                    // Decrementing after display makes the dialog show 15, 14, and so on down to 1
                    // on successive ticks.
                    secondsLeft--
                }

            }

        }, 0, 1000)

        var ok : RelativeLayout = dialog.findViewById(R.id.areYouOk) as RelativeLayout
        // Stopping here means no requestOk or alert is sent for this countdown; the status and
        // mode stay as they were.
        ok.setOnClickListener({v ->
            newTimer.purge()
            newTimer.cancel()
            dialog.dismiss()
        })
    }

    /**
     * Maps seconds to a ring percentage at 6.666 per second: 15 gives 99.99, so a near-full ring,
     * 7 gives 46.662 and 0 gives 0.
     */
    fun returnCorrectProgress(secondsLeft: Int) : Float{
        Log.d("Vslue id=>", ""+ (secondsLeft * 6.666).toFloat())
        return (secondsLeft * 6.666).toFloat()
    }

    /**
     * Shows the arrival text; Dismiss clears the map if it exists, clears the walking route and
     * returns to normal mode. context must be the GuardianActivity.
     */
    fun showArrivedDilog(mode: Mode){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(context.resources.getString(R.string.arrival))
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Dismiss", DialogInterface.OnClickListener {
            dialog, which ->
            run {
                if((context as GuardianActivity).mMap != null) {
                    context.clearMap()
                }
                context.clearWalkingRoute()
                mode.normalMode()

            }
        })

        builder.create().show()
    }
    /**
     * Offers an emergency call whose button text and message depend on country_enum; confirming
     * enters alert mode, sends a request and an emergency report, and sets status_emergency.
     */
    fun emergencyTap(mode: Mode){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        var dialString = context.resources.getString(R.string.call)
        txtView.setText(context.resources.getString(R.string.emergency_dialog))
        // A country_enum of "0" or a missing key selects the alternative texts and, in the handler
        // below, skips the phone call.
        if(prefManger.getString("country_enum", "0") == "0"){
            dialString = context.resources.getString(R.string.call_alt)
            txtView.setText(context.resources.getString(R.string.emergency_dialog_alt))
        }
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton(dialString, DialogInterface.OnClickListener {
            dialog, which ->
            run {
                // The stored country_enum itself is used as the number to dial, giving tel:
                // followed by that value.
                var dialing = prefManger.getString("country_enum", "100")
                var uri = "tel:$dialing"

                val intent = Intent(Intent.ACTION_CALL)

                intent.data = Uri.parse(uri)
                // ACTION_CALL is started only for a non-"0" country_enum; alert mode and the
                // reports below follow whether or not a call was placed.
                if(prefManger.getString("country_enum", "0") != "0") context.startActivity(intent)
                mode.alertMode()
                // trip_id is sent as both the first and third argument of the request action.
                TaskManager(prefManger.getString("csrf_token", ""), "connect", null).execute(prefManger.getString("trip_id", ""), "request", prefManger.getString("trip_id", ""))

                if((context.applicationContext as Guardian).myLocation != null) {
                    val execute = TaskManager(prefManger.getString("csrf_token", ""), "nervous", null)
                    execute.execute("emergency", (context.applicationContext as Guardian).myLocation!!.latitude.toString(), (context.applicationContext as Guardian).myLocation!!.longitude.toString(), prefManger.getString("trip_id", null))
                }
                prefManger.edit().putString("user_status", "status_emergency").apply()

            }
        })

        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener {
            dialog, which ->  run {
            // Cancel only logs when the mode reports 1; no request is sent and the mode is
            // unchanged.
            if(mode.getMode() == 1){
                Log.e("FROM THE", "NEVIGATION MODE")
            }
        }
        })

        builder.create().show()
    }

    /**
     * Confirms the user is ok: Dismiss restores the right mode, sends an ok connect request,
     * reports a normal location when known and sets status_normal.
     */
    fun imOkDoke(mode: Mode){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(context.resources.getString(R.string.ok_string))
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Dismiss", DialogInterface.OnClickListener {
            dialog, which ->
            run {
                // A stored slug means a route is active, so navigation mode is restored; without
                // one the screen goes back to normal mode.
                if(prefManger.getString("slug", "") == "")
                    mode.normalMode()
                else
                    mode.navMode()

                // trip_id fills both the first and third argument of the ok request.
                TaskManager(prefManger.getString("csrf_token", ""), "connect", null).execute(prefManger.getString("trip_id", ""), "ok", prefManger.getString("trip_id", ""))
                if((context.applicationContext as Guardian).myLocation != null) {
                    val execute = TaskManager(prefManger.getString("csrf_token", ""), "nervous", null)
                    execute.execute("normal", (context.applicationContext as Guardian).myLocation!!.latitude.toString(), (context.applicationContext as Guardian).myLocation!!.longitude.toString(), prefManger.getString("trip_id", null))
                }
                prefManger.edit().putString("user_status", "status_normal").apply()

            }
        })

        builder.create().show()
    }

    /**
     * Offers to call or text the given guardian. A null name shows as "null" in the text, and a
     * null number becomes the text "null" in the tel: and sms: URIs.
     */
    fun callGuardianButton(mode: Mode, number: String?, name: String?){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText("Contact ${name}?")
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Call", DialogInterface.OnClickListener {
            dialog, which ->
            run {
                var uri = "tel:$number"

                val intent = Intent(Intent.ACTION_CALL)

                intent.data = Uri.parse(uri)
                // Calling is started straight away only when the activity holds calling
                // permission; otherwise the call is held in a Runnable until the permission
                // request calls it back.
                if((context as GuardianActivity).hasCallingPermissions()){
                    context.startActivity(intent)
                }else{
                    context.requestCallingPermissionsWithCallback(Runnable {
                        context.startActivity(intent)
                    })
                }

            }
        }).setNegativeButton("Message", DialogInterface.OnClickListener {
            dialog, which ->  run {
            // ACTION_VIEW with an sms: URI opens a messaging app addressed to the number; the
            // second setData replaces the first.
            var intent: Intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("sms:"));
            intent.setData(Uri.parse("sms:$number"))
            context.startActivity(intent)
        }
        }).setNeutralButton("Cancel", DialogInterface.OnClickListener { dialog, which -> run {} })

        builder.create().show()
    }

    /**
     * Yes opens the system location settings screen; Not now only closes the dialog, and nothing
     * reports back whether location was turned on.
     */
    fun showLocationEnable(){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(context.getString(R.string.need_location_enabled))
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(15)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialogInterface, i -> run {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } }).setNeutralButton("Not now", DialogInterface.OnClickListener { dialog, which -> run {} })
        builder.create().show()
    }

    /**
     * Ok closes the ContactActivity, so this only works when context is that activity.
     */
    fun showContactsPermissions(){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(R.string.need_contacts_permissions)
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which -> run { (context as ContactActivity).finish() } })
        builder.create().show()
    }



    /**
     * Shows the need_contacts_permissions text with an Ok button that only closes the dialog; no
     * permission is requested here.
     */
    fun phoneCallingEnable(){
        var builder = AlertDialog.Builder(context)
        var txtView: TextView = TextView(context)
        txtView.setText(R.string.need_contacts_permissions)
        txtView.setTextSize(18f)
        txtView.setLineSpacing(0f, 1.2f)
        var pad = dpToPixel(20)
        txtView.setPadding(pad, pad, pad, pad)
        builder.setView(txtView)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which -> run {  } })
        builder.create().show()
    }
}
