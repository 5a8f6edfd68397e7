/*
 * Runs the main map screen. It asks for fine-location permission, binds BackgroundService and
 * sends it bare integer message codes through a Messenger, and draws trips, watched-guardian
 * trails and a centre-pin location picker on a GoogleMap. State is split across the Mode and
 * General helpers, fields on this activity, and default SharedPreferences keys such as trip_id,
 * route_mode and guardian_count that one method writes and another reads later. onResume is the
 * hub: it consumes one-shot extras from the current intent, removes each one so a later resume
 * does not repeat it, and then refreshes the map for the current mode. Network work goes through
 * TaskManager callbacks and two AsyncTasks, and an accelerometer listener checks batches of
 * samples for a near-zero magnitude that it treats as a fall.
 */
package com.priderel.vws.MyGuardian.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.priderel.vws.About.About
import com.priderel.vws.Card.MainCard
import com.priderel.vws.Utils.Helper
import com.priderel.vws.MyGuardian.Contacts.ContactActivity
import com.priderel.vws.MyGuardian.Handlers.NotificationReceiver
import com.priderel.vws.MyGuardian.Shake.AccessManager
import com.priderel.vws.MyGuardian.Utils.AsyncCallback
import com.priderel.vws.MyGuardian.Utils.BackgroundService
import com.priderel.vws.MyGuardian.Utils.General
import com.priderel.vws.MyGuardian.Utils.Mode
import com.priderel.vws.MyGuardian.Utils.TaskManager
import com.priderel.vws.R
import com.priderel.vws.WebViewActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_guardian.*

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * Every callback (map camera, marker, my-location button, push notifications, view clicks and
 * accelerometer events) is delivered to this one instance, so they all share the picker flags and
 * route fields below.
 */
class Guardian : AppCompatActivity(), NotificationReceiver, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, SensorEventListener {
    /**
     * Set in onCreate. onCreateOptionsMenu and onResume read it, so neither may run before
     * onCreate has assigned it.
     */
    internal lateinit var mode: Mode
    /**
     * Assigned only in onCreateOptionsMenu. Any code that reads it before the first menu inflation
     * would throw.
     */
    private lateinit var menu: Menu
    /**
     * Set in onCreate before the permission branch, because that branch may call
     * general.showLocationEnable().
     */
    internal lateinit var general: General
    /**
     * The default preferences file. Trip, route, guardian and token values pass between methods
     * and later launches through it.
     */
    private lateinit var sharedPref: SharedPreferences

    //Location Picker Related Things
    var mMap: GoogleMap? = null
    /**
     * ServiceBinder fills messenger and bgBound once bindService connects. Until then,
     * sendMessangerMessage drops every message without an error.
     */
    private val bgService: ServiceConnection = ServiceBinder()
    private var bgBound: Boolean = false
    private var messenger: Messenger? = null
    /**
     * True while the user is dragging the map or a searched place is being flown to.
     * handleMapChanged acts only while this is true, and it clears the flag after handling one
     * settle.
     */
    private var locationBeingSelected: Boolean = false
    /**
     * Set by setLocationPicker and cleared by clearLocationPicker. It gates handleMapChanged and
     * the my-location button handling.
     */
    private var locationPickerShowing: Boolean = false
    /**
     * Changed only through setLocationSelectedStatus, which also swaps the pin icon, the buttons
     * and the map padding to match.
     */
    private var locationSelected: Boolean = false
    /**
     * A null value makes the search bar show its default prompt. While the user drags the map it
     * holds the "Go to pin" label.
     */
    private var selectedLocationName: String? = null
    /**
     * End point of the last polyline drawn. addPolylineSegment starts its next segment here, so
     * clearing it starts a fresh trail.
     */
    private var lastLocation: LatLng? = null
    /**
     * Position in the route list from the service that has already been drawn. drawWalkingRoute
     * starts drawing from this index, and clearMap or clearWalkingRoute resets it to 0.
     */
    private var lastLocationIndex: Int = 0
    private var guardianPin: Marker? = null
    /**
     * Minutes. startTrip stores wanderModeTime * 60 as duration_long in seconds, so the default of
     * 15 becomes "900".
     */
    private var wanderModeTime: Int = MIN_WANDER_TIME //Minimum wander mode time in min
    /**
     * Assigned only by requestCallingPermissionsWithCallback. onRequestPermissionsResult runs it
     * once the call permission is granted.
     */
    private lateinit var phonePermissionCallback: Runnable
    /**
     * Set from guardian_id in putGuardianMarkers. callGuardian dials it.
     */
    private var watchNumber: String? = null
    /**
     * Panel state used by animate. true means the nav bar, header and scroller are in their
     * resting position, and false means they are slid up.
     */
    var panelAtRest: Boolean = true

    // Sensor related variables
    var sensor: Sensor? = null
    var sensorManager: SensorManager? = null
    var powerManager: PowerManager? = null
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Keeps the lock screen off after a fall until this screen pauses.
     */
    private var keyguardLock: KeyguardManager.KeyguardLock? = null

    private var mLastX: Float = 0.toFloat()
    var mLastY: Float = 0.toFloat()
    var mLastZ: Float = 0.toFloat()

    /**
     * Slot of the latest accelerometer sample. It goes back to 0 each time a full batch has been
     * checked.
     */
    var index: Int = 0
    var offset = 9.8f
    var initial = false

    /**
     * Both the length of each axis buffer and the size of a batch. awakeScreen is called once
     * index reaches sensorValuesSize - 1 (49).
     */
    var sensorValuesSize: Int = 50

    /**
     * Three parallel buffers, one for each axis. The same index in each holds the x, y and z of
     * one sensor event.
     */
    var accelValuesX = FloatArray(sensorValuesSize)
    var accelValuesY = FloatArray(sensorValuesSize)
    var accelValuesZ = FloatArray(sensorValuesSize)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guardian)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // View elevation exists only from Lollipop on, so the shadow of the bottom navigation
            // is removed only there.
            custom_nav.elevation = 0f
        }
        val window = this.window
        // Lets this screen appear over the lock screen and turn the display on. A fall prompt or
        // alarm that relaunches it then becomes visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        var cancel= resources.getString(R.string.scared)
        var call = resources.getString(R.string.call_police)
        var edit = resources.getDrawable(android.R.drawable.ic_menu_edit)
        var police = resources.getDrawable(R.drawable.police_big)
        // Sets the titles of nav items 0 and 2. The nav listener below picks its action by
        // comparing titles, so the text of R.string.scared decides which branch item 0 takes.
        updateNavItems(cancel,call,edit,police)
        // Pref for saving variables
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val country_enums = resources.getStringArray(R.array.country_enum)
        val calling_number = country_enums[0]
        //Setup mode
        mode = Mode(this)
        //Setup general
        general = General(this)

        //Initialize location picker variables
        locationPickerShowing = false
        locationBeingSelected = false
        locationSelected = false

        //Get permissions
        if (!hasLocationPermissions()) {
            requestLocationPermissionsBeforeStart()
        } else if (!locationSettingsEnabled()) {
            Log.d("SHOW DIALOG", "YES")
            general.showLocationEnable()
        } else {
            (application as com.priderel.vws.MyGuardian.Utils.Guardian).startLocationUpdates()
        }
        // Binding is asynchronous. Messages sent before ServiceBinder.onServiceConnected runs are
        // dropped, so the connection itself sends the code 7 that the first onResume lost.
        bindService(Intent(this, BackgroundService::class.java), bgService, Context.BIND_AUTO_CREATE)
        // On first launch mMap is still null, so this only requests the map. onMapReady then
        // applies the style and the listeners.
        setupMapIfRequired()

        mode.mode()
        mode.transportMode()
        Log.e("ITS CALLRD", "YES")

        // An empty user_id is still sent to TaskManager when none is stored. The callback falls
        // back to the default avatar when the reply has error set or an empty image.
        loadImageIfPossible(sharedPref.getString("user_id", ""))

        btn_sync11.setIconResource(R.drawable.vws)
        textView88.text="VWS"

        custom_nav.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                if (item.title == "") {
                    animate()
                } else if (item.title == "Scared?") {
                    alert()
                } else if (item.title == "I am safe now") {
                    imOK()
                } else {
                    emergency()
                }

                return true
            }
        })

        // Each header button first toggles the panel animation and then opens its screen. Every
        // tap therefore also flips panelAtRest.
        btn_instagram11.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                animate()
                startActivity<MainCard>()
            }
        })

        btn_device11.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                animate()
                startActivity<About>()
            }
        })
        btn_sync11.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                animate()
                var intent = Intent(this@Guardian, WebViewActivity::class.java)
                // The extra lets WebViewActivity tell that it was opened from this screen.
                intent.putExtra("fromGuardian","fromGuardian")
                startActivity(intent)
            }
        })

        // Runs on every onCreate, whether or not is_token_pushed is already true.
        sendTokenToServer()


    }

    /**
     * Sends the stored push token for the stored user to the server, but only when both are saved.
     * When the reply parses and its error flag is false, is_token_pushed is set to true. Any other
     * reply, including null, ends in a caught exception or no change.
     */
    private fun sendTokenToServer() {
        val token = sharedPref.getString("push_token", null)
        val user_id = sharedPref.getString("user_id", null)
        Log.d("TEH SERVER VALUES => ", "$user_id and $token")
        if (token != null && user_id != null) {
            try {
                // The callback runs when the TaskManager task completes. execute passes the token
                // first and the user id second.
                val manager = TaskManager("", "token", object : AsyncCallback {
                    override fun onTaskCompleted(response: String?) {
                        Log.e("Token response => ", response.toString())
                        try {
                            // A null or non-JSON reply makes the constructor throw. The catch only
                            // logs it, so is_token_pushed stays unchanged.
                            val res = JSONObject(response)
                            if (!res.getBoolean("error")) {
                                PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("is_token_pushed", true).apply()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                })
                manager.execute(token, user_id)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            Log.e("THE TOKEN IS NULL", "FIREBASE TOKEN IS NULL")
        }
    }

    /**
     * Runs on first show and on every return, including relaunches that onNewIntent has already
     * stored in intent. Extras are handled in a fixed order and each is removed after use. The map
     * may then be reloaded, and mode-specific drawing follows.
     */
    override fun onResume() {
        super.onResume()
        if (mode.getMode() == 1) {
        }
        (application as com.priderel.vws.MyGuardian.Utils.Guardian).setCurrentActivity(this)
        Guardian.notificationReceiver = this
        Log.e("Camera Move id idle", mode.getMode().toString())
        var reloadMap: Boolean = false
        val intentRecieved = intent
        // A place chosen elsewhere comes back as these two extras. Removing them stops the same
        // place from being selected again on the next resume.
        if (intentRecieved.hasExtra("placeSelectedId")) {
            Log.e("Intent Recieved=>", "${intentRecieved.getStringExtra("placeSelectedId")} ${intentRecieved.getStringExtra("placeSelectedName")}")
            val id: String = intentRecieved.getStringExtra("placeSelectedId")
            val name = intentRecieved.getStringExtra("placeSelectedName")
            setSelectedResult(id, name)
            intentRecieved.removeExtra("placeSelectedId")
            intentRecieved.removeExtra("placeSelectedName")
        }
        // An incoming mode switches Mode, opens the drop-tracking dialog when a trip starts (mode 1)
        // and forces a map refresh below.
        if (intentRecieved.hasExtra("mode")) {
            mode.setMode(intentRecieved.getIntExtra("mode", 0))
            intent.removeExtra("mode")
            if (mode.getMode() == 1) isTrackDropEvents()
            reloadMap = true
        }

        if (intentRecieved.hasExtra("areYouOk")) {
            Log.e("Are you ok triggerd", "=====================================YES===========================")
            general.checkIfUserOk(mode)
            intentRecieved.removeExtra("areYouOk")
        }

        // triggerAlarm asks whether the user is OK unless the stored route_mode is 8.
        if (intentRecieved.hasExtra("alarmReceived")) {
            Log.e("alarmReceived Triggered", "=====================================YES===========================")
            triggerAlarm()
            intentRecieved.removeExtra("alarmReceived")
        }


        // Push messages forwarded as a DISPLAY_MESSAGE intent are handled as if delivered live.
        // The map is reloaded only when it has not been created yet.
        if (intentRecieved.action != null && intentRecieved.action == "DISPLAY_MESSAGE") {
            Log.e("Notification Trigger =>", "DISPLAY_MESSAGE")
            notificationReceived(intentRecieved)
            intentRecieved.removeExtra("alert")
            intentRecieved.removeExtra("push_type")
            intentRecieved.removeExtra("trip_id")
            if (mMap == null) {
                reloadMap = true
            } else {
                reloadMap = false
            }
        }

        // Shows the arrival dialog and asks the service to clear the walking route.
        // lastLocationIndex is reset so a new trip draws from its first point.
        if (intentRecieved.hasExtra("display")) {
            general.showArrivedDilog(mode)
            intentRecieved.removeExtra("display")
            clearWalkingRoute()
            reloadMap = true
        }

        // This extra is put on the intent by showSmallNotification, so tapping the fall
        // notification leads to the are-you-OK check.
        if (intentRecieved.hasExtra("SHAKE_EXTRA")) {
            intentRecieved.removeExtra("SHAKE_EXTRA")
            // Opened from the fall detection notification
            Thread { general.checkIfUserOk(mode) }.run()
        }

        if (reloadMap) {
            setupMapIfRequired()
            mode.mode()
            mode.transportMode()
        }

        // In mode 1 the service is asked for the walking route, and the watching guardians are
        // fetched to update their icons.
        if (mode.getMode() == 1) {
            drawWalkingRoute()
            drawBubblePath()
        }

        // In mode 3 with a stored trip_id, nav mode is entered and the method returns early. That
        // path skips code 7 and the fall-detection start below.
        if (mode.getMode() == 3) {
            val trip_id = sharedPref.getString("trip_id", "")
            if (trip_id != "") {
                mode.navMode()
                return
            }
            mode.normalMode()
        }

        // Sent on every resume that gets this far. onPause sends code 8.
        sendMessangerMessage(7)
        val shakeEnable = sharedPref.getBoolean("SHAKE_ENABLE", false)
        // sensorManager stays non-null once startFallDetection has run, and stopFallDetection does
        // not null it. Sensor registration here therefore happens at most once for each activity
        // instance.
        if (shakeEnable) {
            if (sensorManager == null) {
                startFallDetection()
            }
        }

    }

    /**
     * route_mode defaults to 7 when unset. Every value except 8 runs the are-you-OK check, and 8
     * does nothing.
     */
    private fun triggerAlarm() {
        val mode = sharedPref.getInt("route_mode", 7)
        if (mode != 8) {
            general.checkIfUserOk(this.mode)
            return
        }

    }

    /**
     * Sends the task to the background instead of finishing. The activity, its service binding and
     * fall detection stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * intent is replaced before super so that onResume, which runs next, reads the new extras
     * rather than the old launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        this.intent = intent
        super.onNewIntent(intent)
    }


    /**
     * Undoes onCreate: it clears the application's current activity, stops location updates and
     * unbinds the service if bound. The accelerometer listener is removed too; with SHAKE_ENABLE on,
     * the next screen's onResume registers its own.
     */
    override fun onDestroy() {
        Log.e("Called", "Destroy")
        (application as com.priderel.vws.MyGuardian.Utils.Guardian).clearCurrentActivity(this)
        (application as com.priderel.vws.MyGuardian.Utils.Guardian).stopLocationUpdates()
        if (bgBound) {
            unbindService(bgService)
            bgBound = false
        }
        super.onDestroy()

        stopFallDetection()

    }

    /**
     * Stops push delivery to this screen and sends code 8 to the service. A wake lock still held
     * from fall detection is released so the screen is not kept on, and a lock screen turned off
     * after a fall is turned on again.
     */
    override fun onPause() {
        super.onPause()
        Guardian.notificationReceiver = null
        sendMessangerMessage(8)
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        }
        keyguardLock?.reenableKeyguard()
    }

    /**
     * Call permission is requested first only when it is missing and country_enum is not "0".
     * emergencyTap then runs from the permission callback after a grant. In every other case
     * emergencyTap runs at once.
     */
    fun emergency() {
        if (!hasCallingPermissions()) {
            if (sharedPref.getString("country_enum", "0") != "0") {
                requestCallingPermissionsWithCallback(object : Runnable {
                    override fun run() {
                        general.emergencyTap(mode)
                    }
                })
                return
            }
        }
        general.emergencyTap(mode)
    }

    /**
     * Mode 0, 1 and 3 each show one of the main, nav and cancel groups and hide the other two.
     * Other modes keep the XML defaults. The guardian group follows from the mode and
     * guardian_count, and user_image is shown whenever that group is hidden.
     */
    override fun onCreateOptionsMenu(tmenu: Menu?): Boolean {
        menu = tmenu!!
        menuInflater.inflate(R.menu.home_menu, tmenu)
        val currentMode = mode.getMode()
        if (currentMode == 0) {
            menu.setGroupVisible(R.id.main_options, true)
            menu.setGroupVisible(R.id.cancel_options, false)
            menu.setGroupVisible(R.id.nav_options, false)
        } else if (currentMode == 1) {
            menu.setGroupVisible(R.id.nav_options, true)
            menu.setGroupVisible(R.id.main_options, false)
            menu.setGroupVisible(R.id.cancel_options, false)
        } else if (currentMode == 3) {
            menu.setGroupVisible(R.id.cancel_options, true)
            menu.setGroupVisible(R.id.nav_options, false)
            menu.setGroupVisible(R.id.main_options, false)
        }

        val total_guardians = sharedPref.getInt("guardian_count", 0)
        // Worked cases: mode 2 always hides the group. Count 0 hides it. Count 1 shows it except
        // in mode 3. Count 2 or more shows it in every mode but 2. The dark icon is used only in
        // mode 0.
        if (currentMode == 2) {
            menu.setGroupVisible(R.id.guardian_options, false)
            user_image.visibility = View.VISIBLE
        } else if (total_guardians <= 1) {
            if (total_guardians > 0 && currentMode != 3) {
                menu.setGroupVisible(R.id.guardian_options, true)
                user_image.visibility = View.GONE
                menu.findItem(R.id.view_guardians).setIcon(
                        if (currentMode == 0) R.drawable.ic_viewer_dark else R.drawable.ic_viewer)
            } else {
                user_image.visibility = View.VISIBLE
                menu.setGroupVisible(R.id.guardian_options, false)
            }
        } else {
            menu.setGroupVisible(R.id.guardian_options, true)
            user_image.visibility = View.GONE
            //Get the correct icon
            menu.findItem(R.id.view_guardians).setIcon(
                    if (currentMode == 0) R.drawable.ic_viewer_dark else R.drawable.ic_viewer)
        }

        return true
    }

    /**
     * Only end_trip, view_guardians and cancel_guardian are handled here, and all other ids go to
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item!!.itemId) {
            R.id.end_trip -> {
                general.endCurrentTrip(true, mode)
            }
            R.id.view_guardians -> {
                if (mode.getMode() == 1) {
                }
                general.showGuardians()
            }
            // Clears the drawn route and trail. With a stored trip_id it returns to nav mode.
            // Otherwise it returns to normal mode and consumes the event.
            R.id.cancel_guardian -> {
                if (mMap != null) {
                    clearMap()
                }
                val trip_id = sharedPref.getString("trip_id", "")
                if (trip_id != "") {
                    mode.navMode()
                } else {
                    mode.normalMode()
                    return true
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any route mode other than 7 is switched back to normal first. The place name appears in the
     * search bar at once, and the place id is resolved to coordinates on a background thread by
     * PlaceToLatLong.
     */
    fun setSelectedResult(placeId: String, placeName: String) {
        if (mode.getRouteMode() != 7) {
            mode.normalMode()
        }
        selectedLocationName = placeName
        reloadSearchBarContent()
        PlaceToLatLong().execute(placeId)
    }

    /**
     * From KitKat on, the single LOCATION_MODE setting is read, and a missing setting counts as
     * disabled. Before KitKat, a null or empty list of allowed providers means disabled.
     */
    fun locationSettingsEnabled(): Boolean {
        var locationMode = 0
        val locationProviders: String?
        var enabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)

            } catch (e: Settings.SettingNotFoundException) {
                return false
            }

            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF

        } else {
            locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
            if (locationProviders == null || locationProviders == "") {
                enabled = false
            }
        }
        return enabled
    }

    /**
     * With no map yet it only requests one, and onMapReady completes the setup. With a map and
     * location permission it re-applies the style, the blue dot and all listeners. Calling it
     * twice is harmless because the listeners are replaced, not added.
     */
    @SuppressLint("MissingPermission")
    private fun setupMapIfRequired() {
        if (mMap == null) {
            (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
                    .getMapAsync(this)
        } else if (hasLocationPermissions()) {
            mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.silver))
            mMap!!.isMyLocationEnabled = true
            mMap!!.setOnCameraIdleListener(this)
            mMap!!.setOnCameraMoveCanceledListener(this)
            mMap!!.setOnCameraMoveStartedListener(this)
            mMap!!.setOnMyLocationButtonClickListener(this)
            mMap!!.setOnMarkerClickListener(this)
        }
    }

    /**
     * The map is stored even without permission. A later setupMapIfRequired, after permission is
     * granted, then takes its else branch and installs the listeners.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (mMap != null && hasLocationPermissions()) {
            mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this,R.raw.silver))
            mMap!!.isMyLocationEnabled = true
            mMap!!.setOnCameraIdleListener(this)
            mMap!!.setOnCameraMoveCanceledListener(this)
            mMap!!.setOnCameraMoveStartedListener(this)
            mMap!!.setOnMyLocationButtonClickListener(this)
            mMap!!.setOnMarkerClickListener(this)
            setTrafficForMap()
            mode.mode()
        }

    }

    fun setTrafficForMap() {
        if (mMap != null) {
            // Traffic is shown only for transport mode 5 (driving) and hidden for every other value.
            mMap!!.isTrafficEnabled = mode.transportMode == 5
        }
    }

    /**
     * These three forward the clicked view to Mode, which handles the transport choice.
     */
    fun setWalkingMode(view: View) {
        mode.setWalkingMode(view)
    }

    fun setBusingMode(view: View) {

        mode.setBusingMode(view)
    }

    fun setDrivingMode(view: View) {
        mode.setDrivingMode(view)
    }

    fun subtractWanderTime(view: View) {
    }

    /**
     * Returning false keeps the map's default marker behaviour: the info window opens and the
     * camera centres on the marker.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {

        if (marker?.title.equals("Current location")) {

        } else if (marker?.title == "Starting location") {

        } else if (marker?.title == "Destination") {

        } else {

        }

        return false
    }

    /**
     * Expects the view's tag to be a JSONObject with phone_number and name. substring(2) drops the
     * first two characters, so "0012345" is dialled as "12345". A missing tag, a missing key or a
     * number shorter than two characters is caught and only logged.
     */
    override fun onClick(view: View?) {
        if (view != null) {
            try {
                val jObj = view.tag as JSONObject
                val number = jObj.getString("phone_number").substring(2)
                general.callGuardianButton(mode,number,jObj.getString("name"))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }


    /**
     * Returning true consumes the tap, so the camera does not jump to the user. That happens only
     * when the picker is showing, a spot is selected and route mode is not 8, and then the
     * selection is reset. In all other cases false is returned and the default recentring happens.
     */
    override fun onMyLocationButtonClick(): Boolean {
        locationBeingSelected = false
        var handled = false
        Log.e("Values reset before =>", "${locationPickerShowing.toString()} ${locationSelected.toString()} ${mode.getRouteMode()}")
        if (locationPickerShowing) {
            if (locationSelected) {
                if (mode.getRouteMode() != 8) {
                    resetLocation()
                    handled = true
                }

            }
        }
        return handled

    }

    /**
     * Both the idle and the cancelled callbacks lead to handleMapChanged, so a drag that settles
     * either way can select the pin position.
     */
    override fun onCameraIdle() {
        Log.e("Camera Move id idle", "yes")
        handleMapChanged()
    }

    override fun onCameraMoveCanceled() {
        Log.e("Camera Move cancelded", "yes")
        handleMapChanged()
    }

    override fun onCameraMoveStarted(reason: Int) {
        Log.e("The value of reason=>", reason.toString())
        // 1 is the map library's gesture reason. Only a user drag starts selection, and moves made
        // by the app's own camera animations are ignored.
        if (reason == 1) {
            locationBeingSelected = true
            selectedLocationName = "Go to pin"
            if (locationSelected) {
                Log.e("INSIDE CAMERA MOVE=>", "Yes")
                reloadSearchBarContent()
            }
            // Start trip stays disabled while the user drags. handleMapChanged or PinSettleCallback
            // enables it again after the map settles.
            setStartTripEnabledStatus(false)
            // Dragging in route mode 8 switches to normal mode, and the bar then shows the "Go to
            // pin" label instead of the wander label.
            if (mode.getRouteMode() == 8) {
                mode.normalMode()
                reloadSearchBarContent()
            }
        }
    }


    /**
     * Alerts with a null or empty text are ignored, and a missing push_type counts as "message".
     * The guardian list is always fetched again, and watcher icons are redrawn only when the text
     * contains "agreed".
     */
    override fun notificationReceived(intent: Intent) {
        val message = intent.getStringExtra("alert")
        if (message != null && message != "") {
            var type = intent.getStringExtra("push_type")
            if (type == null) {
                type = "message"
            }
            Log.d("NOTIFICATION =======>", "the vales $message and push type $type and ${intent.getStringExtra("trip_id")}")
            val trip_id = intent.getStringExtra("trip_id")
            general.showPushNotification(message, type, trip_id)
            retrieveGuardian(message!!.contains("agreed"))
        }
    }

    /**
     * Fetches the guardian list for validated_number and stores its length and the raw reply.
     * invalidateOptionsMenu then rebuilds the menu from the new guardian_count. A null reply only
     * shows a toast and leaves the menu alone.
     */
    fun retrieveGuardian(redrawWatchers: Boolean) {
        val csrf_token = sharedPref.getString("csrf_token", "")
        val callback = object : AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                if (response == null) {
                    Toast.makeText(applicationContext, "Request error", Toast.LENGTH_LONG).show()
                    return
                }
                try {
                    Log.d("THE GUARDIAN Array IS", response.toString())
                    // The count is the length of the "guardian" array. If that array is missing,
                    // the catch stores 0 so the guardian menu group is hidden.
                    var count = JSONObject(response).getJSONArray("guardian").length()
                    Log.d("THE GUARDIAN COUNT IS", count.toString())
                    var editor = sharedPref.edit()
                    editor.putInt("guardian_count",count)
                    editor.putString("active_guardian",response)
                    editor.apply()


                } catch (ex: Exception) {
                    sharedPref.edit().putInt("guardian_count",0).apply()
                    ex.printStackTrace()
                }
                invalidateOptionsMenu()
                if (redrawWatchers)
                    drawBubblePath()
            }
        }
        val manager = TaskManager(csrf_token, "retrieve", callback)
        manager.execute(sharedPref.getString("validated_number", ""))
    }

    override fun updateGuardianIcons(str: String) {
        mode.updateGuardiansIcons(str)
    }


    /**
     * Only fine location is checked. Every map feature here is gated on it.
     */
    private fun hasLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermissionsBeforeStart() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_IDENTIFIER)
    }

    fun hasCallingPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only one callback is kept. A second request before the first result replaces it, so only the
     * newest action runs once permission is granted.
     */
    fun requestCallingPermissionsWithCallback(r: Runnable) {
        phonePermissionCallback = r
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CALL_PHONE), CALLING_PERMISSION_IDENTIFIER)

    }


    /**
     * The location code sets up the map and starts location updates on grant, and shows the enable
     * dialog on denial. An empty result array, which comes with a cancelled request, counts as denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Guardian.LOCATION_PERMISSION_IDENTIFIER -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Start", "Location update")
                    setupMapIfRequired()
                    (application as com.priderel.vws.MyGuardian.Utils.Guardian).startLocationUpdates()
                } else {
                    Log.e("Permissions not granted", "Error")
                    general.showLocationEnable()
                }
                return
            }
            -1 -> {

            }
            else -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Start", "Contact callback update")
                    phonePermissionCallback.run()
                } else {
                    Log.e("Permissions not granted", "Error")
                    general.phoneCallingEnable()
                }
            }
        }
    }

    /**
     * Needs the current location from the application and a map. It saves route_mode and the
     * origin, and then either the wander duration or the camera centre as destination.
     * ContactActivity opens in every branch, including after an error toast.
     */
    fun startTrip(view: View?) {
        val latLng = (application as com.priderel.vws.MyGuardian.Utils.Guardian).getMyLocation()
        if (latLng == null) {
            Toast.makeText(applicationContext, "Error retrieving location! Please enable location services", Toast.LENGTH_SHORT).show()
        } else if (mMap != null) {
            if (mMap!!.cameraPosition.target != null) {
                val source = LatLng(latLng.latitude, latLng.longitude)

                val editor = sharedPref.edit()
                editor.putInt("route_mode", mode.getRouteMode())
                editor.putString("org_lat", latLng.latitude.toString())
                editor.putString("org_lon", latLng.longitude.toString())
                if (mode.getRouteMode() == 8) {
                    editor.putString("duration_long", (wanderModeTime * 60).toString())
                    editor.apply()

                } else {
                    val destination = mMap!!.cameraPosition.target
                    editor.putString("target_lat", destination.latitude.toString())
                    editor.putString("target_lon", destination.longitude.toString())
                    // The midpoint is the plain average of the two coordinates. A start latitude
                    // of 10 and a destination latitude of 20 store mid_lat "15.0".
                    val mid_point_lat = (destination.latitude + latLng.latitude) / 2
                    val mid_point_log = (destination.longitude + latLng.longitude) / 2
                    editor.putString("mid_lat", mid_point_lat.toString())
                    editor.putString("mid_lon", mid_point_log.toString())
                    editor.apply()
                    //Get the distance value and duration

                    val distance = sharedPref.getString("distance", "0 mi")
                    val duration = sharedPref.getString("duration", "0 mins")
                    // Keeps only the digits, so "12 mins" becomes 12. The number is only logged.
                    val durationOut = Integer.parseInt(duration.replace("[^0-9]".toRegex(), ""))
                    Log.e("We have => ", " Distance $distance and duration $durationOut")
                    CalculateTime().execute(destination)
                }
            } else {
                Toast.makeText(applicationContext, "Error setting destination! Please try closing the app and re-opening it!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(applicationContext, "Error setting destination! Please try closing the app and re-opening it!", Toast.LENGTH_SHORT).show()
        }
        startActivity(Intent(this, ContactActivity::class.java))


    }

    /**
     * Opens the search screen. A chosen place reaches this activity later through the
     * placeSelectedId and placeSelectedName extras that onResume handles.
     */
    fun startSearch(view: View?) {

        val startIntent = Intent(this, SearchActivity::class.java)
        startActivity(startIntent)

    }

    /**
     * Clears the picked name and the drag flag, then sends code 3 to the service.
     */
    fun resetLocation() {
        selectedLocationName = null
        locationBeingSelected = false
        sendMessangerMessage(3)
    }

    @SuppressLint("MissingPermission")
    fun setMyLocationEnabled(status: Boolean) {
        if (mMap != null && hasLocationPermissions()) {
            mMap!!.isMyLocationEnabled = status
        }
    }

    /**
     * Clears everything drawn and shows the centre pin at zoom 16 on the given spot. force = true
     * resets the pin and buttons even when no spot was selected before. When animated, gestures
     * stay off until PickerFlightCallback runs, so a drag cannot interrupt the flight.
     */
    fun setLocationPicker(location: LatLng, animated: Boolean) {
        Log.d("setLocationPicker", "yes")
        if (mMap == null) {
            return
        }
        mMap!!.clear()
        reloadSearchBarContent()
        if (mode.getMode() == 8) {
            Log.d("THIS IS WANDER MODE", "NOT EMPLEMENTED YET")

        } else {
            setLocationSelectedStatus(selected = false, force = true)
        }
        val target = findViewById<ImageView>(R.id.location_picker)
        target.visibility = View.VISIBLE
        locationPickerShowing = true
        locationBeingSelected = false
        if (animated) {
            Log.d("setLocationPicker => ", "Animated")
            setMapGestureEnabled(false)
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f), PickerFlightCallback())
        } else {
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
        }
    }

    /**
     * Disabling happens at once. Enabling is posted 30 ms later through GestureEnabling, so it
     * happens after the current camera callback has returned.
     */
    fun setMapGestureEnabled(enabled: Boolean) {
        if (mMap != null) {
            if (enabled) {
                Handler().postDelayed(GestureEnabling(), 30)
            } else {
                mMap!!.uiSettings.setAllGesturesEnabled(false)
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, unless force is set. Selecting shows the green pin
     * and a visible but still disabled start button, hides the nav bar and header, and uses
     * single-button padding. Deselecting does the reverse and uses double-button padding.
     */
    private fun setLocationSelectedStatus(selected: Boolean, force: Boolean = false) {
        Log.d("setLocationSelectedStat", "$selected and $force")
        if (locationSelected != selected || force) {
            val target = findViewById<ImageView>(R.id.location_picker)
            val startButton = findViewById<Button>(R.id.start_trip)
            if (selected) {
                target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, resources.getDimension(R.dimen.single_button_picker_padding).toInt())
                target.setImageResource(R.drawable.ic_marker_green)
                startButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                startButton.isEnabled = false
                startButton.visibility = View.VISIBLE
                custom_nav.visibility= View.GONE
                hello11.visibility= View.GONE
                setMapPadding(1)
            } else {
                target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, resources.getDimension(R.dimen.double_button_picker_padding).toInt())
                target.setImageResource(R.drawable.ic_marker_default)
                startButton.visibility = View.GONE
                custom_nav.visibility= View.VISIBLE
                hello11.visibility= View.VISIBLE
                setMapPadding(2)
            }
            locationSelected = selected
        }
    }

    /**
     * Posted by setMapGestureEnabled(true). By the time it runs, mMap has been checked as non-null
     * at posting.
     */
    inner class GestureEnabling : Runnable {
        override fun run() {
            mMap!!.uiSettings.setAllGesturesEnabled(true)
        }
    }

    /**
     * Route mode 8 wins over any name, then a null name shows the search prompt, and otherwise the
     * chosen name is shown with the default marker.
     */
    private fun reloadSearchBarContent() {
        if (mode.getRouteMode() == 8) {
            showInSearchBar("Wonder Mode", R.drawable.ic_wander_mode)
        } else if (selectedLocationName == null) {
            showInSearchBar("Where are you going", R.drawable.ic_search_dark)
        } else {
            showInSearchBar(selectedLocationName!!, R.drawable.ic_marker_default)
        }
    }

    /**
     * Shows the given text and icon in the search bar.
     */
    private fun showInSearchBar(selectedLocationName: String, marker: Int) {
        val target = findViewById<Toolbar>(R.id.srch_bar)
        target.findViewById<ImageView>(R.id.title_image).setImageResource(marker)
        target.findViewById<TextView>(R.id.title_text).text = selectedLocationName
    }

    /**
     * Acts once for each drag. The first settle marks the spot selected, locks gestures and
     * re-centres on the same target over 230 ms, and PinSettleCallback then enables start. A settle
     * with a spot already selected enables start directly. Clearing the flag makes later idle
     * events do nothing until the next drag.
     */
    fun handleMapChanged() {
        if (locationPickerShowing && locationBeingSelected) {
            Log.d("HandleMapChanged=> ", "Map changed triggered")
            if (locationSelected) {
                Log.d("HandleMapChanged=> ", "1")
                setStartTripEnabledStatus(true)
            } else {
                Log.d("HandleMapChanged=> ", "2")
                val position = mMap!!.cameraPosition
                setLocationSelectedStatus(true)
                setMapGestureEnabled(false)
                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(position.target), 230, PinSettleCallback())
            }
            locationBeingSelected = false
        }
    }

    /**
     * Keeps the pin colour, the button text colour and the enabled state in step: green and
     * enabled, or default pin, gray and disabled.
     */
    fun setStartTripEnabledStatus(enabled: Boolean) {
        val target = findViewById<ImageView>(R.id.location_picker)
        val button = findViewById<Button>(R.id.start_trip)
        if (enabled) {
            target.setImageResource(R.drawable.ic_marker_green)
            button.setTextColor(ContextCompat.getColor(this, R.color.green))
            button.isEnabled = true
        } else {
            target.setImageResource(R.drawable.ic_marker_default)
            button.setTextColor(ContextCompat.getColor(this, R.color.gray))
            button.isEnabled = false
        }
    }

    /**
     * trip_id defaults to "0", which means no trip, so nothing is drawn then. Outside mode 3 each
     * new location adds one segment and moves lastLocationIndex forward, so drawWalkingRoute does
     * not draw that point again.
     */
    fun updateWalkerRoute(loc: LatLng) {
        val trip_id = sharedPref.getString("trip_id", "0")
        if (trip_id != "0") {
            if (mode.getMode() != 3) {
                addPolylineSegment(loc)
                lastLocationIndex++
            }
        }
    }

    /**
     * Builds a Message whose what field is msgCode and whose second argument is 0, with the bundle
     * as data when given. Nothing is sent while unbound, and send errors are caught and only
     * logged.
     */
    fun sendMessangerMessage(msgCode: Int, bundle: Bundle? = null) {
        if (bgBound) {
            val msg = Message.obtain(null, msgCode, 0)
            if (bundle != null) {
                msg.data = bundle
            }
            try {
                messenger?.send(msg)
            } catch (ex: Exception) {
                Log.e("Messenger error", "Yes")
                ex.printStackTrace()
            }
        }
    }

    /**
     * Fetches the watchers for the stored trip_id and passes the raw reply to Mode to redraw
     * guardian icons. A null reply only shows a toast.
     */
    fun drawBubblePath() {
        Log.e("draw bubble path called", "yes")
        val csrf_token = sharedPref.getString("csrf_token", "")
        val callback = object : AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                if (response == null) {
                    Toast.makeText(this@Guardian, "Unable get your guardians", Toast.LENGTH_LONG).show()
                    return
                }
                try {
                    Log.e("THE CONTACT RES ", response.toString())
                    updateGuardianIcons(response.toString())
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        val manager = TaskManager(csrf_token, "watchers", callback)
        manager.execute(sharedPref.getString("trip_id", "0"))
    }

    /**
     * The first call after a reset only records the point. Each later call draws a 5 px segment
     * from the previous point, so the points A, B and C give the segments A-B and B-C. With no map
     * nothing is drawn and nothing is recorded.
     */
    private fun addPolylineSegment(loc: LatLng) {
        if (mMap == null) {
            return
        }
        if (lastLocation != null) {
            val polyOptions = PolylineOptions()
                    .width(5f)
                    .color(Guardian.POLYLINE_COLOR)
                    .geodesic(true)
            polyOptions.add(lastLocation)
            polyOptions.add(loc)
            mMap!!.addPolyline(polyOptions)
        }
        lastLocation = loc

    }

    /**
     * Performs a blocking HTTP call on the calling thread, so it must not run on the main thread.
     * PlaceToLatLong runs it in doInBackground. It reads result.geometry.location from the Places
     * details JSON, and any failure, including a null placeId, returns null.
     */
    fun getLatLng(placeId: String?): LatLng? {
        val sb = StringBuilder(PLACES_API_BASE + "/place/details" + OUT_JSON)
        sb.append("?key=YOUR_GOOGLE_MAPS_API_KEY")
        var position: LatLng? = null

        try {
            sb.append("&placeid=")
            sb.append(URLEncoder.encode(placeId, "utf-8"))

            val url = URL(sb.toString())
            val conn = url.openConnection()
            val `in` = InputStreamReader(conn.getInputStream())

            // Load the results into a StringBuilder
            var read: Int = 0
            val buff = CharArray(1024)
            val jsonResults = StringBuilder()
            // Reads 1024 characters at a time until read returns -1, which marks end of stream,
            // and appends only the characters actually read.
            do {
                read = `in`.read(buff)
                if (read == -1) {
                    break
                }

                jsonResults.append(buff, 0, read)
            } while (true)
            `in`.close()
            val response = jsonResults.toString()
            val latLng = JSONObject(response)
                    .getJSONObject("result")
                    .getJSONObject("geometry")
                    .getJSONObject("location")
            position = LatLng(latLng.getString("lat").toDouble(), latLng.getString("lng").toDouble())
            return position
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return position
    }

    /**
     * Performs a blocking Directions request from the current location to latLng. The transport is
     * chosen from the transport mode: 5 means driving, 6 transit, and anything else walking. It
     * returns distance text, duration text, arrival clock time and duration in seconds. It returns
     * null for ZERO_RESULTS and for any exception, such as an empty routes array.
     */
    private fun downloadRouteData(latLng: LatLng): Array<String?>? {
        val sb = StringBuilder(PLACES_API_BASE + "/directions" + OUT_JSON)
        sb.append("?key=YOUR_GOOGLE_MAPS_API_KEY")

        try {
            sb.append("&origin=")
            sb.append(URLEncoder.encode((application as com.priderel.vws.MyGuardian.Utils.Guardian).getMyLocation()?.latitude.toString(), "utf-8"))
            sb.append(",")
            sb.append(URLEncoder.encode((application as com.priderel.vws.MyGuardian.Utils.Guardian).getMyLocation()?.longitude.toString(), "utf-8"))
            sb.append("&destination=")
            sb.append(URLEncoder.encode(latLng.latitude.toString(), "utf-8"))
            sb.append(",")
            sb.append(URLEncoder.encode(latLng.longitude.toString(), "utf-8"))
            sb.append("&departure_time=now")
            sb.append("&mode=")
            if (mode.transportMode == 5) {
                sb.append("driving")
            } else if (mode.transportMode == 6) {
                sb.append("transit")
            } else {
                sb.append("walking")
            }
            Log.e("So the route url => ", sb.toString())
            val url = URL(sb.toString())
            val conn = url.openConnection() as HttpURLConnection
            val `in` = InputStreamReader(conn.inputStream)

            // Load the results into a StringBuilder
            var read: Int = 0
            val buff = CharArray(1024)
            val jsonResults = StringBuilder()
            do {
                read = `in`.read(buff)
                if (read == -1) {
                    break
                }
                jsonResults.append(buff, 0, read)
            } while (true)
            `in`.close()
            val response = jsonResults.toString()
            val objectResp = JSONObject(response)
            if (objectResp.getString("status") == "ZERO_RESULTS") {
                return null
            } else {
                Log.e("The response => ", objectResp.toString())
                val legObject = objectResp.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                val distance = legObject.getJSONObject("distance").getString("text")
                val duration = legObject.getJSONObject("duration").getString("text")
                val duration_long = legObject.getJSONObject("duration").getLong("value")
                val dateFormatter = SimpleDateFormat("h:mm a", Locale.US)
                // Arrival is now plus the duration in seconds. A duration of 900 at 10:00 in the
                // morning gives "10:15 AM".
                val arrivalDate = dateFormatter.format(System.currentTimeMillis() + duration_long * 1000).toString()
                return arrayOf(distance, duration, arrivalDate, duration_long.toString())
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }

    }

    /**
     * Redraws the trip from the values startTrip saved: a green start marker and, for route mode
     * 7, a red destination with both framed at 200 px padding. Other route modes zoom to the start
     * at 16. The camera moves only after the map has loaded, because bounds-based moves need the
     * map laid out.
     */
    fun createRouteMarkers() {
        Log.e("The Route marker call=>", "yesssssssssssssss")
        if (mMap != null) {
            clearMap()
            val source = LatLng(sharedPref.getString("org_lat", "0").toDouble(),
                    sharedPref.getString("org_lon", "0").toDouble())
            val startMarker = mMap!!.addMarker(MarkerOptions().position(source))
            startMarker.isDraggable = false
            startMarker.title = "Starting location"
            startMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
            Log.e("THE VALUE of route mode", sharedPref.getInt("route_mode", 7).toString())
            if (sharedPref.getInt("route_mode", 7) == 7) {
                val destination = LatLng(sharedPref.getString("target_lat", "0").toDouble(),
                        sharedPref.getString("target_lon", "0").toDouble())
                val destinationMarker = mMap!!.addMarker(MarkerOptions().position(destination))
                destinationMarker.isDraggable = false
                destinationMarker.title = "Destination"
                destinationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
                val builder = LatLngBounds.builder()
                builder.include(source)
                builder.include(destination)

                mMap!!.setOnMapLoadedCallback {
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200))
                }
            } else {
                mMap!!.setOnMapLoadedCallback {
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(source, 16f))
                }

            }
        } else {
            Log.e("The Route marker call=>", "Map is null at this point")
        }
    }

    /**
     * Callers must check mMap first, because it is dereferenced without a check. Resetting
     * lastLocation and the index makes the next trail start fresh.
     */
    fun clearMap() {
        mMap!!.clear()
        lastLocation = null
        lastLocationIndex = 0
    }

    /**
     * Asks the service with code 4.
     */
    fun drawWalkingRoute() {
        sendMessangerMessage(4)

    }

    /**
     * Draws the route points from lastLocationIndex to the end as one 15 px line on the main
     * looper. It then records the last point and its index so later segments continue from there,
     * and sends code 5. A null list or a missing map does nothing.
     */
    fun drawWalkingRoute(latLng: ArrayList<LatLng>?) {
        if (latLng != null) {
            if (mMap == null) {
                return
            }
            Log.e("The walking Called =>", "the size of array ${latLng.size}")
            // Read now: the index is moved to the end below, before the posted drawing runs.
            val from = lastLocationIndex
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    val polyOptions = PolylineOptions().width(15f)
                            .color(Guardian.POLYLINE_COLOR)
                            .geodesic(true)
                    Log.e("Second check => ", "The last location index $from and size ${latLng.size}")
                    var i: Int = from
                    while (i <= latLng.size - 1) {
                        polyOptions.add(latLng.get(i))
                        i++
                    }
                    mMap!!.addPolyline(polyOptions)
                }

            })
            // With an empty list lastLocation is cleared but lastLocationIndex is left as it was.
            if (latLng.size > 0) {
                lastLocation = latLng.get(latLng.size - 1)
                lastLocationIndex = latLng.size - 1
            } else {
                lastLocation = null
            }
            Log.e("The walking Called =>", "the size of  ${lastLocation} and ${lastLocationIndex}")

            sendMessangerMessage(5)
        }
    }

    /**
     * Hides the pin and turns off both picker flags, so handleMapChanged and the my-location
     * handler stop reacting.
     */
    fun clearLocationPicker() {
        val target = findViewById<ImageView>(R.id.location_picker)
        target.visibility = View.GONE
        locationPickerShowing = false
        locationBeingSelected = false
    }

    /**
     * count 1 uses the single-button height, count 2 the double-button height, and any other value
     * 0. The padding is applied to the bottom only, so the blue dot and the camera centre stay
     * above the buttons.
     */
    fun setMapPadding(count: Int) {
        if(mMap!=null){
        var padding = 0
        if (count == 1) {
            padding = resources.getDimension(R.dimen.single_button_height).toInt()
        } else if (count == 2) {
            padding = resources.getDimension(R.dimen.double_button_height).toInt()
        }
        mMap?.setPadding(0, 0, 0, padding)
        }
    }

    /**
     * Sends code 6 and resets the drawn index so a new route is drawn from its first point.
     */
    fun clearWalkingRoute() {
        sendMessangerMessage(6)
        lastLocationIndex = 0
    }


    /**
     * Both trip_id and slug travel in one bundle. Starting to watch sends code 0 and then code 1
     * with it. Stopping sends code 2 and clears lastLocation so a later trail does not join the
     * old one.
     */
    fun setGuardianWatching(watchingRouteId: String?, watchingSlug: String?, watching: Boolean) {
        var bundle = Bundle()
        bundle.putString("trip_id", watchingRouteId)
        bundle.putString("slug", watchingSlug)
        if (watching) {

            sendMessangerMessage(0, bundle)
            sendMessangerMessage(1, bundle)

        } else {
            sendMessangerMessage(2, bundle)
            lastLocation = null
        }
    }

    /**
     * Clears the map and shows a guardian's trip. The locations are "lat&lng" strings, so
     * "12.5&77.1" becomes LatLng(12.5, 77.1). Wander trips get only a start marker and a zoom.
     * Other trips add the destination and are framed with 200 px padding. A parse error is logged
     * after the map has already been cleared.
     */
    fun putGuardianMarkers(guardian: JSONObject) {
        Log.d("INSIDE GUARDIAN ARKER", "===================================")
        if (mMap == null) {
            return
        }
        try {
            clearMap()
            val isWanderMode = guardian.getString("travel_mode") == "wander"
            watchNumber = guardian.getString("guardian_id")
            val start = guardian.getString("source_location").split("&")
            val startPoint = LatLng(start.get(0).toDouble(), start.get(1).toDouble())
            mMap!!.addMarker(MarkerOptions()
                    .position(startPoint)
                    .draggable(false)
                    .title("Starting location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green)))
            if (isWanderMode) {
                mMap!!.setOnMapLoadedCallback {
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 16f))
                }
            } else {
                val endPoint_raw = guardian.getString("destination_location").split("&")
                val endPoint = LatLng(endPoint_raw.get(0).toDouble(), endPoint_raw.get(1).toDouble())
                mMap!!.addMarker(MarkerOptions()
                        .position(endPoint)
                        .draggable(false)
                        .title("Destination")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)))
                val builder = LatLngBounds.Builder()
                builder.include(startPoint)
                builder.include(endPoint)
                mMap!!.setOnMapLoadedCallback {
                    mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200))
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    fun alert() {
        general.showAlert(mode)
    }

    /**
     * Sends code 1 with the trip id only, without the slug that setGuardianWatching includes.
     */
    fun startGuardianRouteUpdate(trip_id: String) {
        val bundle = Bundle()
        bundle.putString("trip_id", trip_id)
        Log.e("STRATING Route =>", " with id $trip_id")
        sendMessangerMessage(1, bundle)
    }

    /**
     * Draws the full history as one 12 px line and drops a flat, centred pin on its last point,
     * which is also stored as lastLocation so live updates continue the line. An empty history
     * clears both. The work is posted to the main looper, so callers on other threads can use it.
     */
    fun displayGuardianRoute(history: ArrayList<LatLng>?) {
        if (history != null) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (mMap == null) {
                        return
                    }
                    val polyOptions = PolylineOptions().width(12f)
                            .color(Guardian.POLYLINE_COLOR)
                            .geodesic(true)
                    for (i in 0..history.size - 1) {
                        polyOptions.add(history.get(i))
                    }
                    mMap!!.addPolyline(polyOptions)
                    if (history.size > 0) {
                        Log.e("HERE ADDING POLYLINE", " WE GOT ${history.get(history.size - 1).latitude} and ${history.get(history.size - 1).longitude}")
                        lastLocation = LatLng(history.get(history.size - 1).latitude,
                                history.get(history.size - 1).longitude)
                        guardianPin = mMap!!.addMarker(MarkerOptions()
                                .position(lastLocation!!)
                                .draggable(false)
                                .title("Current location")
                                .anchor(0.5f, 0.5f)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_spot)))
                    } else {
                        Log.e("HERE ADDING POLYLINE", "Running else block")
                        lastLocation = null
                        guardianPin = null
                    }
                }

            })

        }
    }

    /**
     * Dials watchNumber directly with ACTION_CALL. Without call permission, the same intent is
     * started from the permission callback after a grant.
     */
    public fun callGuardian(view: View) {
        Log.e("The call guardian=>", "" + watchNumber)
        val uri = "tel:" + watchNumber
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse(uri)
        if (hasCallingPermissions()) {
            startActivity(intent)
        } else {
            requestCallingPermissionsWithCallback(object : Runnable {
                override fun run() {
                    startActivity(intent)
                }
            })
        }
    }

    fun imOK() {
        general.imOkDoke(mode)
    }



    /**
     * Used by setLocationPicker's fly-to. Gestures come back whether the animation finishes or is
     * cancelled. Only a finished flight in mode 8 sets locationBeingSelected, so the next settle
     * selects that spot.
     */
    inner class PickerFlightCallback : GoogleMap.CancelableCallback {
        override fun onFinish() {
            setMapGestureEnabled(true)
            if (mode.getMode() == 8) {
                Log.d("CANCEL CALLBACK => ", "WANDER MODE")
                locationBeingSelected = true
            }
        }

        override fun onCancel() {
            setMapGestureEnabled(true)
        }

    }

    /**
     * Used after handleMapChanged re-centres on the picked spot. Only a finished animation enables
     * start and refreshes the bar. A cancelled one only restores gestures.
     */
    inner class PinSettleCallback : GoogleMap.CancelableCallback {
        override fun onFinish() {
            setMapGestureEnabled(true)
            setStartTripEnabledStatus(true)
            reloadSearchBarContent()
            Log.d("CANCEL CALLBACK => ", "Cancel callback1")
        }

        override fun onCancel() {
            setMapGestureEnabled(true)
        }

    }

    /**
     * Moves the existing guardian pin, or creates it if none exists, and then extends the trail
     * from lastLocation. The work is posted to the main looper because map objects may only be
     * changed on that thread.
     */
    fun setGuardianCurrentPos(latitude: Double, longitude: Double) {
        Log.e("HERE Setting Guardian", "Pin to new location")
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (mMap != null) {
                    if (guardianPin != null) {
                        guardianPin?.position = LatLng(latitude, longitude)
                    } else {
                        guardianPin = mMap!!.addMarker(MarkerOptions()
                                .position(LatLng(latitude, longitude))
                                .draggable(false)
                                .title("Current location")
                                .anchor(0.5f, 0.5f)
                                .flat(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_spot)))
                    }
                }
                addPolylineSegment(LatLng(latitude, longitude))
            }

        })
    }

    /**
     * The reply's image field is Base64 and is decoded into a bitmap for user_image. An error flag
     * or an empty image shows the default avatar. A null reply leaves the current image.
     */
    private fun loadImageIfPossible(id: String) {
        val csrf_token = sharedPref.getString("csrf_token", "")
        val callback = object : AsyncCallback {
            override fun onTaskCompleted(response: String?) {
                if (response != null) {
                    try {
                        var res = JSONObject(response)
                        if (!res.getBoolean("error")&&res.getString("image")!="") {
                            val imageByteArray: ByteArray = Base64.decode(res.getString("image"), Base64.DEFAULT)
                            user_image.setImageBitmap(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size))
                        } else {
                            user_image.setImageResource(R.drawable.user_default)
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

            }
        }
        val mManager = TaskManager(csrf_token, "image", callback)
        mManager.execute(id)
    }

    //Shake detection


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }


    /**
     * Stores each accelerometer event and, once index reaches 49, checks the batch. The listener
     * is unregistered during the check and registered again afterwards, with index already back at
     * 0.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val mSensor = event!!.sensor
        when (mSensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                index++
                accelValuesX[index] = event.values[0]
                accelValuesY[index] = event.values[1]
                accelValuesZ[index] = event.values[2]
                if (index >= sensorValuesSize - 1) {
                    index = 0
                    if (sensorManager != null)
                        sensorManager!!.unregisterListener(this)

                    awakeScreen()

                    if (sensorManager != null)
                        sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                }

            }
        }
    }

    /**
     * Checks samples 5 to 49 for a magnitude sqrt(x² + y² + z²) below 2. At rest, gravity alone
     * gives about 9.8, and in free fall the value drops towards 0. For example (0.5, 1.0, 1.2)
     * gives sqrt(2.69) ≈ 1.64, which counts as a fall. isFirst limits the response to the first
     * low sample in each batch.
     */
    private fun awakeScreen() {
        var isFirst = true
        for (i in 5..sensorValuesSize - 1) {
            val currx = accelValuesX[i]
            val curry = accelValuesY[i]
            val currz = accelValuesZ[i]

            val value = Math.sqrt(Math.pow(currx.toDouble(), 2.0) + Math.pow(curry.toDouble(), 2.0) + Math.pow(currz.toDouble(), 2.0))

            if (value < 2 && isFirst) {
                Toast.makeText(this, "Fall detected Guardian " + i, Toast.LENGTH_SHORT).show()
                if (wakeLock == null) {
                    powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    // Created once and reused. It is held for at most 1000 ms and released right
                    // after the prompt is raised, just long enough to wake the screen.
                    wakeLock = powerManager!!.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "AccessActivity")

                }
                if (wakeLock != null)
                    wakeLock!!.acquire(1000)
                //To disable lock screen; one lock, so that onPause can enable it again
                val keyguardManager: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("AccessActivity")
                keyguardLock!!.disableKeyguard()
                // When the app is not in the foreground, a notification is posted whose tap
                // reopens this screen with SHAKE_EXTRA. Otherwise the are-you-OK check runs at
                // once.
                if(isAppInBackground(this))
                    showSmallNotification()
                else
                    general.checkIfUserOk(this.mode)
                Log.e("Shaken", "yes")
                isFirst = false;

                if (wakeLock != null)
                    wakeLock!!.release()
            }
            if (i == sensorValuesSize - 1) {
                return
            }
        }
    }

    /**
     * schema 1 selects the ncColor pair, and any other value keeps colorPrimary and colorAccent.
     * The primary colour goes to the header, the text and borders of the ten category views and,
     * from Lollipop on, the status bar. The accent colour fills the backgrounds of the ten views.
     * GuardianColorChangeTask relabels the bottom bar: schema 2 turns its third item into
     * "I am safe now".
     */
    fun changeColor(schema: Int) {
        Thread(GuardianColorChangeTask(this, schema)).start()
        runOnUiThread {
            var color= R.color.colorPrimary
            var secondary=R.color.colorAccent
            if(schema==1)
            {
                color=R.color.ncColorPrimary
                secondary=R.color.ncColorAccent
            }
            hello11.setBackgroundColor(resources.getColor(color))
            physical.setTextColor(resources.getColor(color))
            verbal.setTextColor(resources.getColor(color))
            sexual.setTextColor(resources.getColor(color))
            emotional.setTextColor(resources.getColor(color))
            neglect.setTextColor(resources.getColor(color))
            cultural.setTextColor(resources.getColor(color))
            financial.setTextColor(resources.getColor(color))
            religious.setTextColor(resources.getColor(color))
            animal.setTextColor(resources.getColor(color))
            others.setTextColor(resources.getColor(color))
            physical.setBorderColor(resources.getColor(color))
            verbal.setBorderColor(resources.getColor(color))
            sexual.setBorderColor(resources.getColor(color))
            emotional.setBorderColor(resources.getColor(color))
            neglect.setBorderColor(resources.getColor(color))
            cultural.setBorderColor(resources.getColor(color))
            financial.setBorderColor(resources.getColor(color))
            religious.setBorderColor(resources.getColor(color))
            animal.setBorderColor(resources.getColor(color))
            others.setBorderColor(resources.getColor(color))
            physical.setBackgroundColor(resources.getColor(secondary))
            verbal.setBackgroundColor(resources.getColor(secondary))
            sexual.setBackgroundColor(resources.getColor(secondary))
            emotional.setBackgroundColor(resources.getColor(secondary))
            neglect.setBackgroundColor(resources.getColor(secondary))
            cultural.setBackgroundColor(resources.getColor(secondary))
            financial.setBackgroundColor(resources.getColor(secondary))
            religious.setBackgroundColor(resources.getColor(secondary))
            animal.setBackgroundColor(resources.getColor(secondary))
            others.setBackgroundColor(resources.getColor(secondary))
            window.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                statusBarColor = resources.getColor(color)
            }

        }
    }

    /**
     * SHAKE_ENABLE is set to false each time before the dialog shows, so tracking stays off unless
     * the box is ticked again. Fall detection starts only when Ok is pressed. Dismissing the
     * dialog any other way keeps the checkbox's value but starts nothing.
     */
    private fun isTrackDropEvents() {
        sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
        val view = LayoutInflater.from(this).inflate(R.layout.shake_dialog_box, null, false)
        val dialog = AlertDialog.Builder(this)
        dialog.setView(view)
        val check = view.findViewById<CheckBox>(R.id.shake_check)
        check.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, state ->
            if (state) {
                sharedPref.edit().putBoolean("SHAKE_ENABLE", true).apply()
            } else {
                sharedPref.edit().putBoolean("SHAKE_ENABLE", false).apply()
            }
        })
        dialog.setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
            takeAppropriateAction()
        })
        dialog.show()
    }

    /**
     * Starts fall detection only if the checkbox left SHAKE_ENABLE true.
     */
    private fun takeAppropriateAction() {
        if (sharedPref.getBoolean("SHAKE_ENABLE", false)) {
            Toast.makeText(this, "Drop tracking enabled..", Toast.LENGTH_SHORT).show()
            startFallDetection()
        }
    }



    /**
     * Resolves a place id off the main thread. On success start is disabled, the drag flag is set
     * and the camera flies to the spot at zoom 16, so the idle event that follows selects it
     * through handleMapChanged. On failure the name is cleared and the bar shows its prompt again.
     */
    private inner class PlaceToLatLong : AsyncTask<String, Void, LatLng?>() {

        override fun doInBackground(vararg places: String): LatLng? {
            return getLatLng(places[0])
        }

        override fun onPostExecute(result: LatLng?) {
            if (result != null && mMap != null) {
                setStartTripEnabledStatus(false)
                locationBeingSelected = true
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(result, 16f))
            } else {
                selectedLocationName = null
                reloadSearchBarContent()
            }
        }

    }

    /**
     * Stores the four values from downloadRouteData under distance, duration, arrival_time and
     * duration_long, in that order, so they stay in step with the array indexes. A null result
     * only shows a toast.
     */
    inner class CalculateTime : AsyncTask<LatLng, Void, Array<String?>?>() {

        override fun doInBackground(vararg latlng: LatLng): Array<String?>? {
            return downloadRouteData(latlng[0])
        }

        override fun onPostExecute(result: Array<String?>?) {
            if (result != null) {
                val editor = sharedPref.edit()
                editor.putString("distance", result[0])
                editor.putString("duration", result[1])
                editor.putString("arrival_time", result[2])
                editor.putString("duration_long", result[3])
                editor.apply()

                Log.d("So we got this => ", "The distance ${result[0]} and duration ${result[1]} and arrival ${result[2]} final ${result[3]}")
            } else {
                Toast.makeText(this@Guardian, "Error finding route please select new route", Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Wraps the service binder in a Messenger. bgBound follows the connection, so
     * sendMessangerMessage stops sending when the service disconnects.
     */
    inner class ServiceBinder : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName?) {
            messenger = null
            bgBound = false
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            messenger = Messenger(service)
            bgBound = true
            sendMessangerMessage(7)
        }


    }

    /**
     * Registers for the default accelerometer at normal rate only when AccessManager reports one.
     * Otherwise sensorManager stays null.
     */
    fun startFallDetection() {
        Log.d("Fall Detection", "Starting fall detection for device......")
        if (AccessManager.isAccSupported(this)) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }


    /**
     * Removes the listener but keeps sensorManager, so later onResume calls treat detection as
     * already started.
     */
    fun stopFallDetection() {

        if (sensorManager != null
                )
            sensorManager!!.unregisterListener(this)
    }



    /**
     * Assumes background until proven otherwise. Above KitKat, the app counts as foreground when
     * any foreground process lists this package. On older versions, only the top activity of the
     * newest task is checked.
     */
    fun isAppInBackground(context : Context):kotlin.Boolean {
        var isInBackground = true
        val am =context. getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo.packageName == context.packageName) {
                isInBackground = false
            }
        }
        return isInBackground
    }
    /**
     * Posts the are-you-OK notification under id 100, so a repeat replaces the earlier one.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the tap always carries a fresh
     * SHAKE_EXTRA extra. The time shown is the current time truncated to whole seconds.
     */
    fun showSmallNotification() {
        val mBuilder = NotificationCompat.Builder(this)
        val resultIntent = Intent(applicationContext, Guardian::class.java)
        resultIntent.putExtra("SHAKE_EXTRA", "SHAKE_EXTRA")

        val resultPendingIntent = PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
        )

        var inboxStyle: NotificationCompat.InboxStyle? = null
        inboxStyle = NotificationCompat.InboxStyle()
        var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var date = Date()
        val ts = dateFormat.format(date)

        inboxStyle.addLine("Are you ok")
        val notification: Notification
        notification = mBuilder.setSmallIcon(R.mipmap.ic_launcher).setTicker("My Guardian").setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("My Guardian")
                .setContentIntent(resultPendingIntent)
                .setVibrate(longArrayOf(500,700))
                .setStyle(inboxStyle)
                .setWhen(getTimeMilliSec(ts))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("Are you ok")
                .build()


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(100, notification)
    }
    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" text back to epoch milliseconds. A parse error returns 0.
     */
    fun getTimeMilliSec(timeStamp: String): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        try {
            val date = format.parse(timeStamp)
            return date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

     /**
      * The first call slides the nav bar, header and scroller up by the header height less 10 px,
      * so a 200 px header moves by -190, and whitens the header. The next call slides them back
      * and restores the primary colour after 280 ms, once the animation has finished.
      */
     fun animate() {
        if (panelAtRest == true) {
            panelAtRest = false
            hello11.backgroundColor = resources.getColor(R.color.White)
            custom_nav.animate().translationY(-hello11.height + 10.toFloat()).setDuration(280)
            hello11.animate().translationY(-hello11.height + 10.toFloat()).setDuration(280)
            scroller.animate().translationY(-hello11.height + 10.toFloat()).setDuration(280)



        } else {
            panelAtRest = true
            custom_nav.animate().translationY(0f).setDuration(280)
            hello11.animate().translationY(0f).setDuration(280)
            scroller.animate().translationY(0f).setDuration(280)
            Handler().postDelayed(object : Runnable {
                override fun run() {

                    hello11.backgroundColor = resources.getColor(R.color.colorPrimary)
                }
            }, 280)
        }
    }

    /**
     * Only items 0 and 2 are changed. Their titles are what the nav listener in onCreate compares
     * to choose an action.
     */
    fun updateNavItems(header1: String, header2: String, icon1: Drawable, icon2: Drawable) {
        custom_nav.menu.getItem(0).title = header1
        custom_nav.menu.getItem(0).icon = icon1
        custom_nav.menu.getItem(2).title = header2
        custom_nav.menu.getItem(2).icon=icon2
    }

//Static values
    companion object {
        //Connections
        private val LOCATION_PERMISSION_IDENTIFIER = 0
        /**
         * onRequestPermissionsResult does not compare against this value. Its else branch handles
         * every code that is neither the location code nor -1.
         */
        private var CALLING_PERMISSION_IDENTIFIER = 1
        //Connections and config
        val POLYLINE_COLOR = Color.argb(178, 66, 121, 254)
        val PLACES_API_BASE = Helper.MAPS_API
        val OUT_JSON = "/json"
        /**
         * Set in onResume and cleared in onPause. Code outside the activity can deliver pushes
         * here only while it is resumed.
         */
        var notificationReceiver: NotificationReceiver? = null

        private val DEFAULT_WANDER_TIME = 30 //Time in min
        private val MIN_WANDER_TIME = 15 //Minimum wander mode time in min
        /**
         * 12 * 60 = 720 minutes, which is twelve hours.
         */
        private val MAX_WANDER_TIME = 12 * 60 //Maximum wander mode time in min
        val zomm=16

    }
}
