/*
 * Runs a selfie-plus-location attendance screen: it opens the front camera, outlines detected
 * faces on an overlay surface and captures a scaled photo. On submit it checks the location
 * settings, picks a location under two minutes old and under 40 m accuracy, rejects mocked
 * readings and posts the photo and position to the server. Locations come from two sources kept
 * side by side: readings broadcast as FOUND_LOCATION into new_location, and blocking GPS reads
 * through locationService in executeAgain. Radii and centres from remote config are loaded once in
 * onCreate and can flag positions outside every configured circle. The camera must be reopened
 * through setupCamera after every releaseCamera, and onResume and onPause must stay paired for the
 * services, receivers and camera.
 */
package com.priderel.vws.Attandence

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.SeekBar

import cn.pedant.SweetAlert.SweetAlertDialog

import com.priderel.vws.R
import com.priderel.vws.DataObject.TodayObject
import com.priderel.vws.InfoFragments.AttendanceFrag
import com.priderel.vws.PermissionHelper
import com.priderel.vws.Services.ConnectivityChangeReceiver
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Tool
import com.priderel.vws.Util
import com.priderel.vws.Utils.ConnectivityManager
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.LocationService
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_attendance.*

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

import tourguide.tourguide.Overlay
import tourguide.tourguide.Pointer
import tourguide.tourguide.ToolTip
import tourguide.tourguide.TourGuide

/**
 * Activity that acts as its own preview SurfaceHolder callback and face detection listener, so a
 * single camera field feeds the preview, the capture and the overlay drawing.
 */
class Attendance : AppCompatActivity(), SurfaceHolder.Callback, Camera.FaceDetectionListener {

    // Camera object and for taking pic boolean check
    private var camera: Camera? = null
    /**
     * True only between a successful startPreview in setupCamera and the next releaseCamera; the
     * capture handlers call takePicture only while it holds.
     */
    private var isPreviewing: Boolean = false
    /**
     * Captured photo, already scaled and rotated; null means no photo, which validateImageTaken
     * reports, and onResume and clearFields set it back to null.
     */
    private var bitmap: Bitmap? = null
    internal var searchingCounter = 0
    lateinit var progressDialog: ProgressDialog
    lateinit var gpsIcon: ImageView
    var warningDialog: SweetAlertDialog? = null
    /**
     * Latest location delivered by the FOUND_LOCATION local broadcast; null until the first
     * broadcast arrives, after which it keeps its last value however old it gets.
     */
    var new_location: Location? = null
    /**
     * Result of the last blocking GPS read made by executeAgain; null when both attempts returned
     * nothing.
     */
    private var location: Location? = null
    private var connectivityReceiver: ConnectivityChangeReceiver? = null
    /**
     * Set true by a successful settings check and false when the user cancels the settings dialog;
     * turnOnLocation returns it.
     */
    private var locationCheck = false
    /**
     * Recorded by setCameraDisplayOrientation from the opened camera's facing, so drawFocusRect
     * knows whether to mirror the face boxes.
     */
    private var isFrontPreviewing = false
    private var shutterSound: MediaActionSound? = null
    // One listener for every GPS read, so each read replaces the last request; removed at destroy.
    private val locationService = LocationService(this)
    lateinit var locationReceiver: BroadcastReceiver
    // Face detection and different touch control on the camera helpful variable
    var faceDetectionRunning = false
    /**
     * Degrees last passed to Camera.setDisplayOrientation, kept for building the face overlay
     * matrix.
     */
    private var mDisplayOrientation: Int = 0
    private var mDisplayRotation: Int = 0
    private var mOrientationEventListener: OrientationEventListener? = null
    var transparentView: SurfaceView? = null
    private lateinit var mTourGuideHandler: TourGuide
    /**
     * Set once the brightness tooltip has been shown in this activity instance, so the first
     * slider touch clears that tutorial.
     */
    private var isFirst = false
    /**
     * Timer driving GpsSearchTask; startSearching replaces it, and onDestroy or a failed warning
     * dialog cancels it.
     */
    private var timer: Timer? = null
    var transparentHolder: SurfaceHolder? = null

    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig

    // lets play with permission
    var permissionsRequired = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Shares the value 100 with PERMISSION_CALLBACK_CONSTANT without clashing, since one arrives
     * in onActivityResult and the other in onRequestPermissionsResult.
     */
    private var REQUEST_CHECK_SETTING = 100
    private var permissionCheck = false
    private val PERMISSION_CALLBACK_CONSTANT = 100
    private val REQUEST_PERMISSION_SETTING = 101
    /**
     * Device orientation rounded by SimpleOrientationEventListener, starting at 0; drawFocusRect
     * and the listener dereference it with !!, so it must stay non-null.
     */
    internal var mOrientation: Int? = 0
    var mOrientationCompensation: Int? = 0

    private var mFaces = arrayOf<Camera.Face>()

    // Configs variable

    private val pivotPoints = ArrayList<Double>()
    private val coordinatesPoints = ArrayList<String>()


    /**
     * Wires the screen. The first-launch flag decides between starting the GPS search timer at
     * once and running the tutorial chain: take_picture shows the refresh tip, refresh shows the
     * brightness tip and stores the flag, and a slider touch removes the tip. Opening the camera
     * is left to onResume and the buttons, and submission starts in turnOnLocation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        updateConfigs()
        gpsIcon = findViewById(R.id.no_gps)
        val sharedPref = getSharedPreferences(
                "default", Context.MODE_PRIVATE)

        mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.Click)

        // Only when the flag is already stored does the search timer start here; on a first launch
        // it starts later, from the slider or the pivot dialog.
        if (sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) startSearching()

        // On a first launch the capture button is pointed out before anything else; the flag stays
        // false until the refresh button's tutorial step.
        if (!sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) {
            val tooltip = tooltip("Take Selfie", "Click the button to take Selfie", Gravity.TOP, Gravity.END)
            val overlay_target = findViewById<FancyButton>(R.id.take_picture)
            showFirstTutorial(tooltip, overlay_target)
        }

        Log.e("MAIN", "START CALLED")

        // creating instance of broadcast receiver to check for network connection

        connectivityReceiver = ConnectivityChangeReceiver()
        //implementing toolbar
        if (supportActionBar != null) {
            supportActionBar?.title = resources.getString(R.string.title_string)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // get setup the camera on click of button or just on call of application
        click_image.setOnClickListener {
            // Reopens the camera on every tap and passes true as swap; setupCamera still opens the
            // same camera index 1.
            if (doWeHavePermission()) {
                releaseCamera()
                setupCamera(true)
                if (!sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) {
                    val tooltip = tooltip("Refresh Camera", "Click the button to retake selfie", Gravity.TOP, Gravity.START)
                    val overlay_target = findViewById<FancyButton>(R.id.refresh)

                    showTutorial(tooltip, overlay_target)
                }

            }
        }
        // to just submit the data
        submit.setOnClickListener {

            // Submit only starts the settings check, and turnOnLocation without mark runs
            // validateAndUploadToServer once the settings are satisfied. A missing Play services
            // update shows a toast but does not stop the check.
            try {
                if (doWeHavePermission()) {
                    if (!isGooglePlayServicesAvailable(this)) {
                        toast("Attendance won't work without update")
                    }
                    turnOnLocation()

                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                toast("$ex")
            }
        }

        // Take new picture after refresh
        refresh.setOnClickListener {
            // The camera is reopened only when no preview runs, which is the state after a capture
            // because the JPEG callback releases it.
            if (doWeHavePermission()) {
                if (!isPreviewing) {
                    releaseCamera()
                    setupCamera()
                }
                if (!sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) {
                    val tooltip = tooltip("Brightness Control", "Control the camera brightness using slider", Gravity.TOP, Gravity.START)
                    val overlay_target = button3

                    showTutorial(tooltip, overlay_target)
                    // Storing the flag here ends the tutorial chain, so later launches start the
                    // search timer in onCreate and take_picture captures instead of showing tips.
                    isFirst = true
                    val sharedPref = getSharedPreferences(
                            "default", Context.MODE_PRIVATE)
                    val editor = sharedPref.edit()
                    editor?.putBoolean("IS_APP_LAUNCH_FIRST_TIME", true)
                    editor?.apply()
                }
            }
        }

        // Until the first-launch flag is stored, this button only shows the next tip; after that
        // it captures, provided a preview is running.
        take_picture.setOnClickListener {
            if (!sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) {
                val tooltip = tooltip("Refresh Camera", "Click the button to retake selfie", Gravity.TOP, Gravity.START)
                val overlay_target = findViewById<FancyButton>(R.id.refresh)

                showTutorial(tooltip, overlay_target)

            } else if (camera != null) {
                if (isPreviewing) {
                    try {
                        camera?.takePicture(shutterCallback, pictureCallBackRaw, pictureCallBackJpg)
                    }catch(ex : Exception) {
                        toast("Something went wrong! Please try again")
                        ex.printStackTrace()
                    }

                }

            }
        }

        // Tapping the preview captures without the tutorial gate that take_picture has.
        user_image.setOnClickListener {
            if (camera != null) {
                if (isPreviewing) {
                    try {
                        camera?.takePicture(shutterCallback, pictureCallBackRaw, pictureCallBackJpg)
                    }catch(ex : Exception) {
                        toast("Something went wrong! Please try again")
                        ex.printStackTrace()
                    }

                }

            }
        }


        //compute position of network location
        object : Runnable {
            override fun run() {

                // The Runnable is run at once on the main thread, so this is a direct call wrapped
                // in a try that only logs failures.
                try {
                    getNetworkLocation()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }.run()

        // Set before the listener is attached, so this starting value triggers no callback.
        brightness_seekbar.progress = 6
        brightness_seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Every change, whether made by the user or by setupCamera resetting the value,
            // restarts the GPS search timer and reapplies exposure to the open camera.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                startSearching()
                setCameraParams(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (sharedPref.getBoolean("IS_APP_LAUNCH_FIRST_TIME", false)) {
                    if (isFirst) {
                        mTourGuideHandler.cleanUp()
                    }
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        // A stored username fills the staff code and locks the field, so validateStaffCode passes
        // without typing.
        val username = sharedPref.getString("USERNAME", null)
        if (username != null) {
            faculty_code.setText(username)
            faculty_code.isEnabled = false
        }


        // The overlay surface sits above the preview in z-order and uses a transparent format, so
        // cleared pixels show the camera image and only the face boxes are drawn over it.
        transparentView = findViewById<SurfaceView>(R.id.user_image_transparent)
        transparentView!!.setZOrderOnTop(true)

        transparentHolder = transparentView!!.holder
        transparentHolder!!.setFormat(PixelFormat.TRANSPARENT)
        transparentHolder?.addCallback(TransparentHolderCallback())

        // Enabled here and again on each resume and disabled in onPause, so orientation updates
        // run only while the screen is in front.
        mOrientationEventListener = SimpleOrientationEventListener(this, this)
        mOrientationEventListener?.enable()

        // Tapping button3, the target of the brightness tip, closes any tour on screen.
        button3.setOnClickListener {
            mTourGuideHandler.cleanUp();
        }

        // receives the locations broadcast by the location service

        locationReceiver = object : BroadcastReceiver() {
            // Registered in onResume and unregistered in onPause through LocalBroadcastManager, so
            // new_location changes only while the activity is in front.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "FOUND_LOCATION") {
                    new_location = intent?.getParcelableExtra<Location>("LOCATION_HERE")
                }
            }
        }

    } // end of on create method()


    // Firebase remote Configs

    private fun updateConfigs() {

        // Radii and centres are appended in the same red, blue, green order, and isInsideAnyPivot
        // relies on the indexes matching. This runs once from onCreate, so the lists keep the
        // values read at that moment.
        pivotPoints.add(firebaseRemoteConfig.getDouble(Helper.RED_RADIUS))
        pivotPoints.add(firebaseRemoteConfig.getDouble(Helper.BLUE_RADIUS))
        pivotPoints.add(firebaseRemoteConfig.getDouble(Helper.GREEN_RADIUS))

        coordinatesPoints.add(firebaseRemoteConfig.getString(Helper.RED_CO))
        coordinatesPoints.add(firebaseRemoteConfig.getString(Helper.BLUE_CO))
        coordinatesPoints.add(firebaseRemoteConfig.getString(Helper.GREEN_CO))

    }

    // Checks Google Play services and shows the resolution dialog when the user can fix it
    fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
        // Returns false for any status other than SUCCESS. The error dialog appears only when Play
        // services reports that the user can resolve the problem; otherwise nothing is shown.
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(activity)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show()
            }
            return false
        }
        return true
    }

    // this below method alters the camera exposure compensation from the slider value
    private fun setCameraParams(value: Int) {

        // Reads the current parameters, replaces only exposure compensation and writes them back;
        // with no open camera the slider value is ignored.
        if (camera != null) {
            val cameraParameters = camera?.parameters
            Log.e("THE Expo balance", "${cameraParameters?.exposureCompensation}")
            val expo = exposureAlgo(cameraParameters?.maxExposureCompensation, value)
            cameraParameters?.exposureCompensation = expo

            camera?.setParameters(cameraParameters)
        }

    }


    // Algorithm to set exposure according to screen values
    private fun exposureAlgo(expoValue: Int?, seekValue: Int): Int {
        // Scales the slider value by 100 / max compensation in integer steps. For max 12 and
        // slider 50: 100 / 12 = 8, then 50 / 8 = 6. Slider 6 with the same max gives 0. A null or
        // zero max returns 1.
        var algoValue = 1
        if (expoValue != null) {
            if (expoValue != 0) {
                algoValue = Math.abs(seekValue / (100 / expoValue))
            }
        }

        return algoValue

    }

    /*
    Below are the list of some custom functions written
     */

    // wrapper to check permissions are allowed runtime are not
    private fun doWeHavePermission(): Boolean {
        // On Android 6 and later the answer comes from PermissionHelper over the four entries in
        // permissionsRequired; earlier versions grant permissions at install, so true is returned.
        val permissionHelper = PermissionHelper(this@Attendance, permissionsRequired)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return permissionHelper.checkPermissions()
        }
        return true
    }


    //initializes the camera and context components
    private fun setupCamera(swap: Boolean = false) {
        // Opens camera index 1 when the device reports more than one camera, attaches the preview,
        // restarts face detection, sets the display orientation and marks isPreviewing. The swap
        // argument is only logged. Callers release any previous camera first, because Camera.open
        // fails while the same camera is still held.
        Log.e("SETUP CALLED", "YES")
        val hasCamera = deviceHasCamera()
        Log.e("STATE OF CAMERA", "$hasCamera")
        if (hasCamera) {
            var defaultCam = 1

            // A camera count above one is taken as the presence of a front camera, and index 1 is
            // opened as that camera.
            val hasFrontCamera = doesItHasFrontCamera()

            if (!hasFrontCamera) {
                toast("Seem's like your device don't have front camera")

            } else {
                Log.d("THE AVLUS", "$hasFrontCamera" + swap +isFrontPreviewing)
                val preview = findViewById<SurfaceView>(R.id.user_image)
                window.setFormat(PixelFormat.UNKNOWN)
                val previewHolder = preview.holder

                // This activity's surfaceCreated also attaches the preview, which covers the case
                // where the surface does not exist yet when setPreviewDisplay runs below.
                previewHolder.addCallback(this)
                // from docs for older developer say Deprecated —No longer needed. Automatically set to PUSH_BUFFERS_ON_DRAW
                previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

                camera = Camera.open(defaultCam)

                if (camera !=null) {

                    try {

                        // If the slider was elsewhere, this reset fires onProgressChanged, which
                        // restarts the search timer and applies the exposure for 6 to the camera
                        // opened just above.
                        brightness_seekbar.progress = 6
                        camera?.setPreviewDisplay(previewHolder);
                        camera?.startPreview()

                        // Face detection needs a running preview. The flag may still be set from
                        // the previous camera. Stopping first resets it, so detection is started on
                        // the new instance.
                        if (faceDetectionRunning) {
                            stopFaceDetection()
                            doFaceDetection()
                        } else {
                            doFaceDetection()
                        }
                        // If setPreviewDisplay throws IOException, this step and the isPreviewing
                        // update are skipped, so capture stays blocked.
                        setCameraDisplayOrientation(this, defaultCam, camera!!)
                        isPreviewing = true
                    } catch (e2: IOException) {
                        e2.printStackTrace()
                    }

                }


            }
        } else {
            toast("Your device doesn't have any compatible camera")

        }


    }

    // activity for result for checking location and rising dialog for reqest rights to make
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the return from the location settings dialog and from the app settings screen.
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK means the user turned location on. It only refreshes a GPS read, so the user
        // must press submit again to upload.
        if (requestCode == REQUEST_CHECK_SETTING) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.e("Attendance", "Required change are successfully made")
                    toast("mark your attendance now")
                    getNetworkLocation()
                }
                Activity.RESULT_CANCELED -> {
                    Log.e("Attendance", "USER cancel the request")
                    toast("Location need to get turn on to get Services")
                    locationCheck = false
                }
            }
        }
        // After a return from the app settings screen, the camera opens only if camera, storage
        // and fine location are all granted; coarse location is not checked here.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                setupCamera()
            }
        }
    }


    //this method validate code for final click to check for mocking and other program flaw
    private fun validateAndUploadToServer() {

        //check for all conditions
        if (validateStaffCode()) {
            // The checks run in the order staff code, photo, connectivity, location, and each
            // failure stops with its own message before any location work.
            if (!validateImageTaken()) {
                toast("Please click image")
            } else {
                if (!ConnectivityManager.isConnected(this)) {
                    setupDialog()
                } else {
                    // The broadcast location is used directly only when it is not mocked and
                    // passes allConditionSatisfied. Anything else, including no broadcast yet,
                    // falls through to executeAgain and its blocking GPS reads.
                    if (new_location != null) {
                        Log.e("FROM ATTENDENCE", "$new_location")
                        // A mocked location ends the attempt after checkMocking's toast, and no
                        // other source is tried.
                        if (checkMocking(new_location!!)) {
                            return
                        } else if (allConditionSatisfied(new_location!!)) {
                            Log.e("Location", "ALL NETWORK CONDITION SATISFIDED")
                            var fromMockProvider = false
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                fromMockProvider = new_location!!.isFromMockProvider

                            }
                            val imgBase64 = getBase64String()
                            val lat = new_location!!.latitude
                            val long = new_location!!.longitude
                            val acc = new_location!!.accuracy
                            val time = new_location!!.time
                            val formattedTime = getFormattedTime(time)
                            val fromWhere = new_location!!.provider
                            uploading(imgBase64, lat, long, acc, formattedTime, fromWhere, fromMockProvider)
                        } else {
                            executeAgain()
                        }

                    } else {
                        executeAgain()
                    }

                }

            }

        }

    }

    /**
     * Makes two GPS attempts, then falls back to the broadcast fix. That fix is accepted only if
     * checkAccuracy and isRecentAndAccurate both pass.
     */
    private fun executeAgain() {
        // Each getLocation call shows and dismisses its own progress dialog around a blocking
        // read.
        Log.e("Getting inside location", " Block")
        location = getLocation("Getting gps location")
        // one more try to get location
        if (location == null) location = getLocation("Again trying...")
        if (location == null) {
            //Still unable to get GPS location: fall back to the service location or ask to retry

            if ((new_location != null)) {
                if (checkMocking(new_location!!)) {
                    return
                } else executeAccuracyBasedAttendance(new_location!!)
            } else setUpWarningDialog("Unable to get your GPS location try again", false)
        } else {
            if (checkMocking(location!!)) {
                return
            }

            //here we got cool gps location now lets put some condition
            if (isRecentAndAccurate(location!!)) {
                // Reached only when the GPS reading is under two minutes old and under 40 m.
                // Otherwise the broadcast location gets a chance through
                // executeAccuracyBasedAttendance.
                Log.e("Location", "ALL GPS CONDITION SATISFIDED")
                Log.e("Location", "$location")
                val lati = location!!.latitude
                val longi = location!!.longitude
                val acc = location!!.accuracy
                val time = location!!.time
                val formattedTime = getFormattedTime(time)
                val fromWhere = location!!.provider
                var fromMockProvider = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    fromMockProvider = location!!.isFromMockProvider
                }
                Log.e("Attendance", " $lati and  $longi ")

                // lets see image convert to base 64
                val imgBase64 = getBase64String()

                uploading(imgBase64, lati, longi, acc, formattedTime, fromWhere, fromMockProvider)
            } else if (new_location != null) {
                executeAccuracyBasedAttendance(new_location!!)
            } else {
                setUpWarningDialog("Unable to get your GPS location try again", false)
            }

        }
    }

    /**
     * Used only as the last resort for the broadcast location. Besides isRecentAndAccurate,
     * checkAccuracy also requires that the location reports an accuracy at all.
     */
    private fun executeAccuracyBasedAttendance(new_location: Location) {
        // accept the service location if it is accurate and recent, otherwise ask to retry

        if (checkAccuracy(new_location) && isRecentAndAccurate(new_location)) {
            Log.e("Location", "ACCURACY CONDITION SATISFIDED")
            val fromMockProvider = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                new_location.isFromMockProvider

            } else {
                false
            }
            val imgBase64 = getBase64String()
            val lat = new_location.latitude
            val long = new_location.longitude
            val acc = new_location.accuracy
            val time = new_location.time
            val formattedTime = getFormattedTime(time)
            val fromWhere = new_location.provider
            uploading(imgBase64, lat, long, acc, formattedTime, fromWhere, fromMockProvider)
        } else {
            setUpWarningDialog("Unable to get your GPS location try again", false)
        }
    }

    // all the basic conditions to consider network location
    private fun allConditionSatisfied(location: Location): Boolean {
        // isRecentAndAccurate already requires accuracy under 40 m; this test applies the same bound
        // again.
        return (isRecentAndAccurate(location) and (location.accuracy < 40))
    }

    // lets get the basic gps location while showing a progress dialog
    private fun getLocation(message: String): Location? {
        // The dialog cannot be cancelled, and it is dismissed on both paths, null or not, before
        // returning.
        progressDialog = ProgressDialog.show(this, resources.getString(R.string.loading_string), message, false, false)
        Log.e("INSIDE SERVICE", "NNNNNN")
        var location = locationService.getLocation(LocationManager.GPS_PROVIDER)
        if (location != null) {
            progressDialog.dismiss()
            return location
        } else {
            progressDialog.dismiss()
            return null
        }

    }

    // lets get a location from the location service
    private fun getNetworkLocation(): Location? {
        // Reads from the GPS provider through the same locationService as getLocation, but without
        // a dialog; a null result passes through unchanged.
        val location = locationService.getLocation(LocationManager.GPS_PROVIDER)
        if (location == null) {
            return null
        } else return location

    }

    // Bitmap to base64 converter
    private fun getBase64String(): String? {
        // Compresses to JPEG at quality 90, and Base64.DEFAULT inserts line breaks into the
        // output. With no photo it shows a toast and returns null.
        if (bitmap != null) {
            val baos = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }

        toast("Error processing request")
        return null

    }


    // uploading the attendance data to the server
    private fun uploading(base64: String?, latitude: Double, longitude: Double, accuracy: Float, time: String,
                          provider: String, fromMockProvider: Boolean) {
        // The provider name of this Location is empty because it only carries coordinates for
        // isInsideAnyPivot.
        val loc = Location("")
        loc.latitude = latitude
        loc.longitude = longitude
        val ask = firebaseRemoteConfig.getString(Helper.ASK_TEXT)
        // With the remote flag off, every location uploads as inside. With it on, a location
        // outside all circles asks the user whether to mark attendance anyway, using the ASK_TEXT
        // wording.
        if (firebaseRemoteConfig.getBoolean(Helper.SHOULD_CO_CHECK_ENABLED)) {

            if (!isInsideAnyPivot(loc)) {
                val pivotDialog = SweetAlertDialog(this@Attendance, SweetAlertDialog.WARNING_TYPE)
                pivotDialog.titleText = resources.getString(R.string.title_string)
                pivotDialog.contentText = ask
                pivotDialog.confirmText = "Yes"
                pivotDialog.cancelText = "Try Again"
                pivotDialog.setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
                    override fun onClick(it: SweetAlertDialog?) {
                        // Choosing Yes uploads with isOutside set to "Yes"; the inside paths use
                        // the default "no".
                        uploadingAttendance(base64, latitude, longitude, accuracy, time, provider, fromMockProvider, "Yes")
                        pivotDialog.dismiss()
                    }

                })
                pivotDialog.setCancelClickListener(object : SweetAlertDialog.OnSweetClickListener {
                    override fun onClick(it: SweetAlertDialog?) {
                        // Try Again uploads nothing and restarts the GPS search timer.
                        startSearching()
                        toast("Please try again")
                        pivotDialog.dismiss()
                    }
                })
                pivotDialog.show()
            }else {
                uploadingAttendance(base64, latitude, longitude, accuracy, time, provider, fromMockProvider)
            }


        } else {
            uploadingAttendance(base64, latitude, longitude, accuracy, time, provider, fromMockProvider)

        }


    }

    /**
     * Builds and queues the POST with the photo, position, accuracy, formatted time, provider,
     * mock flag and outside marker.
     */
    private fun uploadingAttendance(base64: String?, latitude: Double, longitude: Double, accuracy: Float, time: String,
                                    provider: String, fromMockProvider: Boolean, isOutside: String = "no") {
        // Post request to the server here
        Log.e("Inside uploading", "yes")

        val stringRequest = AttendanceRequest(this@Attendance, base64, latitude, longitude, accuracy, time, provider,
                fromMockProvider, isOutside, Request.Method.POST,
                Helper.ATTENDANCE_API, Response.Listener {
            // On success it sends the happy request, closes the progress dialog and shows the
            // server text as a toast and a dialog. clearFields then drops the photo and reopens
            // the camera for the next entry.
            makeHappyRequest()
            progressDialog.dismiss()
            toast(it)
            Log.e("Inside uploading", "yes")
            setupDialogBox(it)
            clearFields()

        }, Response.ErrorListener {

            it.printStackTrace()
            progressDialog.dismiss()
            toast("We are experiencing some problem right now! Please try again")
            // Without a network response, as on a timeout or with no connection, a fixed code is
            // shown instead of the HTTP status.
            if (it.networkResponse != null) {

                showSweetDialog("We are experiencing some problem right now! Please try again. Error code: ${it.networkResponse.statusCode}")
                Log.e("the error code is =>", "${it.networkResponse.statusCode}")
            } else {
                showSweetDialog("We are experiencing some problem right now! Please try again. Error code: -1001")

            }


        }
        )

        // Assigned before the request is queued. Volley delivers both listeners on the main thread
        // after this method returns, so they find this dialog to dismiss.
        progressDialog = ProgressDialog.show(this, resources.getString(R.string.title_string),
                "Marking attendance", false, false)
        // The 45-second timeout and zero retries mean Volley sends each attendance request once.
        stringRequest.retryPolicy = DefaultRetryPolicy(45000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Warning dialog with a single Ok button, used for upload failures.
     */
    private fun showSweetDialog(response: String) {
        val dialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
        dialog.titleText = resources.getString(R.string.title_string)
        dialog.contentText = response
        dialog.confirmText = "Ok"
        dialog.show()
    }

    /**
     * A photo exists only after a capture made since the last resume or upload.
     */
    private fun validateImageTaken(): Boolean {
        if (bitmap == null) return false
        return true
    }


    // on press of submit button promo to fill the code
    private fun validateStaffCode(): Boolean {
        // isBlank is also true for empty text, so the test covers both empty and whitespace-only
        // codes; the error is cleared once the code passes.
        if ((faculty_code.text.length == 0) || (faculty_code.text.isBlank())) {
            faculty_code.setError("Staff code required")
            return false
        }
        faculty_code.error = null
        return true
    }


    // check the location settings and ask the user to enable them when needed
    private fun turnOnLocation(mark: Boolean = false): Boolean {

        // A fresh client is built and connected on every call and disconnected in the result
        // callback.
        val mGoogleApiClient: GoogleApiClient
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).build()
        mGoogleApiClient.connect()

        // Asks for high accuracy at 1 s intervals; the request only tells the settings check what
        // the app needs.
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 1000
        locationRequest.fastestInterval = 1000

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        // Shows the enable-location dialog without a never option.
        builder.setAlwaysShow(true)

        // Also asks for Bluetooth LE scanning to be enabled as part of the check.
        builder.setNeedBle(true)

        val result: com.google.android.gms.common.api.PendingResult<LocationSettingsResult> =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                        builder.build())

        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                // The client only serves this check.
                mGoogleApiClient.disconnect()
                val status = result.status

                // The callback runs later, after turnOnLocation has already returned.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        Log.e("Attendance", "All Setting satisfied")
                        locationCheck = true
                        // mark is false only from the submit button. onResume and the warning
                        // dialog pass true, which refreshes the GPS read without uploading.
                        if (!mark) validateAndUploadToServer()
                        getNetworkLocation()
                    }

                    // The answer from the system dialog arrives in onActivityResult under
                    // REQUEST_CHECK_SETTING.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.e("Attendance", "Location Setting not satisfied")
                        try {
                            status.startResolutionForResult(this@Attendance, REQUEST_CHECK_SETTING)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.e("Attendance", "Pending intent is unable to execute request")
                        }
                    }

                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Log.e("Attendance", "Location setting cannot be change please change it manually")
                        toast("Location setting cannot be changed here, please change it manually")
                    }
                }
            }
        })

        // Returns the flag as it stands at call time, before the callback above has run for this
        // call.
        return locationCheck


    }


    // implement what action to take when back button or info pressed
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Home finishes the activity and the info item shows AttendanceFrag as a dialog; every
        // item is reported as handled.
        if (item?.getItemId() == android.R.id.home) {
            finish();
        }

        if (item?.itemId == R.id.infoBox) {
            val fragTransection = supportFragmentManager.beginTransaction()
            AttendanceFrag.instance().show(fragTransection, "info")
        }


        return true

    }


    // inflate the info menu layout
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the info menu whose items onOptionsItemSelected answers.
        menuInflater.inflate(R.menu.info_menu, menu)
        return true
    }


    //do face detection
    private fun doFaceDetection(): Int {

        // Returns 0 when detection is already running, 1 after the start calls, and -1 when the
        // camera reports no face support or the start throws.
        try {
            if (faceDetectionRunning) return 0 // be already running face detection
            else {
                val camParameters = camera?.parameters
                // Check if face detection is supported

                if (camParameters != null) {
                    // A maxNumDetectedFaces of 0 means the hardware cannot detect faces, so no
                    // listener is set.
                    if (camParameters.maxNumDetectedFaces <= 0) {
                        Log.e("TAG", "Face detection not supported")
                        return -1;
                    }
                }
                camera?.setFaceDetectionListener(this)
                camera?.startFaceDetection()
                // Set only after startFaceDetection returns, so an exception there leaves the flag
                // false.
                faceDetectionRunning = true
                Log.e("TAG", "Face detection not supported called")
                return 1
            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
        return -1
    }

    private fun stopFaceDetection(): Int {

        // Returns 1 when the flag was set and detection was stopped, and 0 when it was not running
        // or stopping threw. The flag clears only on success.
        try {
            if (faceDetectionRunning) {
                camera?.stopFaceDetection()
                faceDetectionRunning = false
                return 1
            } else return 0
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return 0
    }

    // show the server response after marking attendance
    private fun setupDialogBox(response: String) {

        // After OK, the activity closes only when the IS_FRAG preference is true; otherwise it
        // stays open for another entry.
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(resources.getString(R.string.title_string))
        dialog.setMessage(response)
        dialog.setIcon(resources.getDrawable(R.drawable.vws))
        dialog.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface?.dismiss()

            val isFrag = getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("IS_FRAG", false)
            if (isFrag) {
                finish()
            }
        })


        dialog.show()
    }

    // set up warning dialog after unsucessful location retrival call
    internal fun setUpWarningDialog(response: String, isFromCustom: Boolean = false) {
        // Built fresh on each failure and kept in warningDialog; only the Try Again button has an
        // action attached.
        try {
            warningDialog = SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
            warningDialog?.titleText = resources.getString(R.string.title_string)
            warningDialog?.contentText = response
            warningDialog?.confirmText = "Try Again"
            warningDialog?.cancelText = "Cancel"
            warningDialog?.setConfirmClickListener(object : SweetAlertDialog.OnSweetClickListener {
                override fun onClick(it: SweetAlertDialog?) {

                    // Stopping and then starting AttendaceService restarts it.
                    stopService(Intent(this@Attendance, AttendaceService::class.java))
                    startService(Intent(this@Attendance, AttendaceService::class.java))
                    if (isFromCustom) startSearching()

                    warningDialog?.dismiss()
                    try {
                        if (doWeHavePermission()) {
                            if (!isGooglePlayServicesAvailable(this@Attendance)) {
                                toast("Attendance won't work without update")
                            }
                            // Passing true only refreshes the settings check and the GPS read, so
                            // the user has to submit again to upload. Exceptions here are ignored.
                            turnOnLocation(true)
                        }
                    } catch (ex: Exception) {
                    }
                }

            })

            warningDialog?.show()
        } catch (ex: Exception) {
            // If the dialog cannot be built or shown, both location services and the search timer
            // are stopped.
            Log.e("INSIDE EXCEPTION BLOCK", "Yes")
            ex.printStackTrace()
            stopService(Intent(this, AttendaceService::class.java))
            stopService(Intent(this, AttendanceGoogleService::class.java))
            timer?.purge()
            timer?.cancel()

        }

    }


    //Reusable method to reset all the field after marking attendance
    private fun clearFields() {
        // Nulling the photo makes validateImageTaken fail until a new capture, and the reopened
        // preview makes capture possible again.
        bitmap = null
        releaseCamera()
        setupCamera()
    }

    /**
     * The loop assumes grantResults lines up with permissionsRequired. The first denial stops it
     * and leaves permissionCheck false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request gives empty results and counts as cancelled.
        if (requestCode == PERMISSION_CALLBACK_CONSTANT && grantResults.isNotEmpty()) {

            for (i in 0..permissionsRequired.size - 1) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionCheck = true
                } else {
                    permissionCheck = false
                    break
                }
            }
            if (permissionCheck) {

                setupCamera()

            } else {

                // Asks again with an explanation when the system would show a rationale for any of
                // the four permissions. Otherwise, as after "don't ask again", only a toast is
                // shown.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0])) || (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1]))
                        || (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2]))
                        || (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[3]))) {
                    val alert = AlertDialog.Builder(this@Attendance)
                    alert.setTitle("Permission Required")
                    alert.setMessage("App need Location permission to access your Location")
                    alert.setPositiveButton("Grant", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.cancel()
                            ActivityCompat.requestPermissions(this@Attendance, permissionsRequired, PERMISSION_CALLBACK_CONSTANT)

                        }
                    })

                    alert.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                    })

                    alert.show()


                } else {
                    // cant use this feature
                    toast("Unable to get permissions")
                }

            }
        }


    }


    override
    fun onResume() {
        //Begin monitoring location changes
        startService(Intent(this, AttendaceService::class.java))
        // Services, the orientation listener, the camera and both receivers start here and are
        // released in onPause, so the two methods must stay paired. Unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        startService(Intent(this, AttendanceGoogleService::class.java))
        mOrientationEventListener?.enable()
        if (doWeHavePermission()) {
            Log.e("Camera", "Acquiring camera good")
            setupCamera()
            // Runs with mark set, so it refreshes the location settings and a GPS read without
            // uploading.
            turnOnLocation(true)
            // Any earlier photo is discarded on every resume, including the return from the
            // location settings dialog, so the photo must be taken once the screen is back in
            // front.
            bitmap = null
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                locationReceiver, IntentFilter("FOUND_LOCATION"))

        // register to listen connectivity change
        if (connectivityReceiver != null) {
            registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        }

        Log.e("MAIN", "RESUME CALLED")
        super.onResume()

    }

    override fun onPause() {
        //Disable continuous location monitoring

        stopService(Intent(this, AttendaceService::class.java))
        stopService(Intent(this, AttendanceGoogleService::class.java))
        mOrientationEventListener?.disable()
        // The camera is released on every pause and reopened in onResume.
        releaseCamera()
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver)
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                locationReceiver)

        super.onPause()
        Log.e("MAIN", "PAUSED CALLED")


    }

    override fun onDestroy() {

        //Disable continuous location monitoring
        stopService(Intent(this, AttendaceService::class.java))
        stopService(Intent(this, AttendanceGoogleService::class.java))

        // purge then cancel stops the search timer. The activity is ending, so nothing restarts
        // it; the shutter player is released and locationService is removed as a location
        // listener.
        timer?.purge()
        timer?.cancel()
        releaseCamera()
        shutterSound?.release()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationService)

        super.onDestroy()
        Log.e("MAIN", "DESTROY CALLED")
    }

    /**
     * Does nothing when no camera is open. Clearing isPreviewing blocks capture until setupCamera
     * runs again.
     */
    private fun releaseCamera() {
        if (camera != null) {
            Log.d("Camera", "Releasing camera good")

            camera?.stopPreview();
            camera?.release();
            camera = null;
            isPreviewing = false;


        }

    }

    /**
     * The preview size is not adjusted when the surface changes.
     */
    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {

    }

    /**
     * Attaches the preview once the surface exists, since setupCamera may call setPreviewDisplay
     * before then; with no open camera it does nothing.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        try {
            camera?.setPreviewDisplay(holder)

        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


    // hook up camera to screen orientation handling edge case -- taking pics.
    private fun setCameraDisplayOrientation(activity: Activity,
                                            cameraId: Int, camera: Camera) {
        // Converts the display rotation to degrees and combines it with the sensor's mounting
        // angle. A front camera with orientation 270 at ROTATION_0 gives (270 + 0) % 360 = 270,
        // then (360 - 270) % 360 = 90. A back camera with orientation 90 at ROTATION_90 gives (90
        // - 90 + 360) % 360 = 0.
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        val rotation = activity.windowManager.defaultDisplay
                .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int

        // The front preview is mirrored, so its angle is the inverse of the summed rotation.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        camera.setDisplayOrientation(result)
        mDisplayOrientation = result
        isFrontPreviewing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    //checks if the device has camera
    private fun deviceHasCamera(): Boolean {
        // Checks only that some camera exists; doesItHasFrontCamera tests for the front one
        // separately.
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    //checks if the device has front camera
    private fun doesItHasFrontCamera(): Boolean {
        val noOfCam = Camera.getNumberOfCameras()
        return noOfCam > 1
    }

    // scale the image down and rotate it by -90 degrees
    private fun rotateBitmap(bitmap: Bitmap?): Bitmap? {
        // Scales to 200 × 180 and then rotates by −90°, so the stored photo is 180 wide and 200
        // tall. Any failure, including a null input, gives null after a toast.
        val matrix = Matrix();

        matrix.postRotate(-90f);
        var rotatedBitmap: Bitmap? = null;
        try {
            // The size is the same whatever the source, so the capture's aspect ratio is not kept.
            val (width: Int, height: Int) = Pair(200, 180)
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true);

        } catch (e: Exception) {
            toast("Your phone did not have enough memory to store image try again")
            rotatedBitmap = null;
        }

        return rotatedBitmap;
    }


    /**
     * validateAndUploadToServer shows this when there is no connection; the message text comes
     * from R.string.problem.
     */
    private fun setupDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.title_string))
        builder.setMessage(resources.getString(R.string.problem))
        builder.setIcon(resources.getDrawable(R.drawable.vws))
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        builder.show()


    }

    // Get physical address from latitude and longi
    fun getAddress(latitude: Double, longitude: Double): String? {

        // Takes the first of at most one result and joins its address lines with spaces, leaving a
        // trailing space. An empty result list throws on get(0) and, like other failures, ends in
        // null.
        val geoCoder = Geocoder(this, Locale.ENGLISH)
        try {
            val address = geoCoder?.getFromLocation(latitude, longitude, 1)

            if (address != null) {
                address.forEach {
                    Log.e("Address= > ", "$it")

                }
                val ad = address.get(0)
                val sb = StringBuilder()

                // maxAddressLineIndex is inclusive, and it is -1 when there are no lines, so the
                // loop then adds nothing.
                for (i in 0..ad.maxAddressLineIndex) {
                    sb.append(ad.getAddressLine(i)).append(" ")
                }

                Log.e("INside Address", "No")
                Log.e("Got the address => ", "${sb.toString()}")
                return sb.toString()
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null

    }

    /**
     * Clears any running tour before playing, so only one overlay is on screen.
     */
    private fun showTutorial(tooltip: ToolTip, targetView: View, style: Overlay.Style = Overlay.Style.Circle) {

        try {
            val pointer = Pointer().setColor(Color.parseColor("#6A0000")).setGravity(Gravity.CENTER)
            mTourGuideHandler.cleanUp()
            mTourGuideHandler.setPointer(pointer).setToolTip(tooltip)
                    .setOverlay(Overlay().setBackgroundColor(Color.parseColor("#55000000")).setStyle(style)).playOn(targetView)

        } catch (e: Exception) {
            toast("Unknown error occurred")
        }
    }


    /**
     * Used for the first tip in onCreate, where no earlier tour exists, so nothing is cleaned up
     * first.
     */
    private fun showFirstTutorial(tooltip: ToolTip, targetView: View) {

        try {
            val pointer = Pointer().setColor(Color.parseColor("#6A0000")).setGravity(Gravity.CENTER)
            mTourGuideHandler.setPointer(pointer).setToolTip(tooltip)
                    .setOverlay(Overlay().setBackgroundColor(Color.parseColor("#55000000")).setStyle(Overlay.Style.Circle)).playOn(targetView)


        } catch (ex: Exception) {
            toast("Unknown error occurred")
            ex.printStackTrace()
            Log.e("STACK TRACE", "$ex")
        }
    }

    /**
     * The two gravities are ORed into one value; TOP with END places the tip above the target and
     * toward its end. The tip slides up 200 px with a bounce over 1000 ms.
     */
    fun tooltip(title: String, desc: String, gravity: Int, gravity1: Int): ToolTip {

        val enterAnimation = TranslateAnimation(0f, 0f, 200f, 0f);
        enterAnimation.duration = 1000;
        enterAnimation.fillAfter = true;
        enterAnimation.interpolator = BounceInterpolator();

        val tooltip = Tool().setTitle(title).setDescription(desc).setTextColor(Color.parseColor("#bdc3c7"))
                .setBackgroundColor(Color.parseColor("#3389C4")).setShadow(true).setGravity((gravity) or (gravity1)).setEnterAnimation(enterAnimation)

        return tooltip
    }


    //Face detection custom
    private fun clearRect() {
        // clear the face overlay
        val canvas = transparentHolder?.lockCanvas()
        // lockCanvas gives null while the surface is not ready, and then nothing is cleared.
        if (canvas == null) {
            Log.e("ON DRAW CANVAS", "NULL")
        }
        if ((canvas != null) && (transparentHolder != null)) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            transparentHolder?.unlockCanvasAndPost(canvas)
        }

    }


    /**
     * Face rects arrive in the camera's coordinate space, −1000 to 1000 on each axis, and are
     * mapped to the overlay through the matrix before drawing.
     */
    private fun drawFocusRect(faceRect: ArrayList<Rect>) {
        // lets start face drawing
        try {
            val canvas = transparentHolder?.lockCanvas()
            if (canvas == null) {
                Log.e("ON DRAW CANVAS", "NULL")
            }
            val matrix = Matrix()
            val mirror = isFrontPreviewing // the front camera's preview is mirrored
            val displayOrientation = mDisplayOrientation
            // This is the value for android.hardware.Camera.setDisplayOrientation.
            Util.prepareMatrix(matrix, mirror, displayOrientation,
                    transparentView!!.width, transparentView!!.height)

            // Focus indicator is directional. Rotate the matrix and the canvas
            // so it looks correctly in all orientations.
            mOrientation?.let { matrix.postRotate(it.toFloat()) }

            // The canvas is turned by the opposite of the device orientation that was added to the
            // matrix.
            canvas?.rotate(-mOrientation!!.toFloat())
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // make a rect for drawing
            val rect = RectF()

            for (face in faceRect) {


                // The same RectF is reused for each face, overwritten and then mapped in place.
                rect.set(face)
                matrix.mapRect(rect)

                val paint = Paint()
                paint.setStyle(Paint.Style.STROKE)
                paint.setColor(Color.WHITE)
                paint.strokeWidth = 2.5f

                canvas?.drawRect(rect, paint)

            }
            if (transparentHolder != null) {
                transparentHolder?.unlockCanvasAndPost(canvas)
            }
        } catch (e: Exception) {
            Log.e("Exception", "Not supported face recognistaion")
        }


    }

    /**
     * Copies each face's bounds into a new Rect list for drawFocusRect. An empty array clears the
     * overlay, so boxes disappear when no face is in view.
     */
    override fun onFaceDetection(faces: Array<out Camera.Face>?, camera: Camera?) {
        if (faces!!.size != 0) {

            val faceRect = ArrayList<Rect>()
            var left: Int
            var top: Int
            var right: Int
            var bottom: Int


            for (i in faces.indices) {
                left = faces[i].rect.left
                right = faces[i].rect.right
                top = faces[i].rect.top
                bottom = faces[i].rect.bottom


                faceRect.add(Rect(left, top, right, bottom))
            }


            drawFocusRect(faceRect)


        } else {
            clearRect()
        }
    }

    /**
     * Runs on sensor updates while enabled and writes the rounded orientation back into the
     * activity's fields; ORIENTATION_UNKNOWN readings are ignored.
     */
    class SimpleOrientationEventListener(private val activity: Attendance, context: Context) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

        override fun onOrientationChanged(orientation: Int) {
            // We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                return
            // The rounding uses the previous value, so mOrientation must be non-null before the
            // first event; it starts at 0.
            activity.mOrientation = Util.roundOrientation(orientation, activity.mOrientation!!)
            val orientationCompensation = activity.mOrientation!!
            Util.getDisplayRotation(activity)
            if (activity.mOrientationCompensation == null || activity.mOrientationCompensation != orientationCompensation) {
                activity.mOrientationCompensation = orientationCompensation
            }
        }
    }


    /**
     * Timer threads must not touch views, so each tick posts GpsSearchRunnable to the main thread.
     */
    internal inner class GpsSearchTask : TimerTask() {
        override fun run() {

            runOnUiThread(GpsSearchRunnable(this@Attendance))
        }
    }


    /**
     * Reads the system ALLOW_MOCK_LOCATION setting. Any value other than "0" counts as mocking
     * allowed, whatever location is passed.
     */
    private fun isMockLocationOn(context: Context, location: Location): Boolean {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
    }

    /**
     * isFromMockProvider exists from API 18 on, so older versions report false.
     */
    private fun isLocationFromMockProvider(context: Context, location: Location): Boolean {
        Log.e("Second", "Mock")
        var isMock = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isMock = location.isFromMockProvider
        }
        return isMock
    }

    /**
     * Counts installed apps, other than this one, that request ACCESS_MOCK_LOCATION; a single one
     * is enough for true.
     */
    fun areThereMockPermissionApps(context: Context): Boolean {
        var count = 0
        val pm = context.packageManager
        val packages: List<ApplicationInfo>

        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        for (applicationInfo in packages) {
            try {
                val packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS)

                // Get Permissions
                val requestedPermissions = packageInfo.requestedPermissions

                if (requestedPermissions != null) {
                    for (i in requestedPermissions.indices) {
                        if (requestedPermissions[i] == "android.permission.ACCESS_MOCK_LOCATION"
                                && applicationInfo.packageName != context.packageName) {
                            count++
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that disappears between listing and lookup is logged and skipped.
                Log.e("Got exception ", e.message)
            }

        }

        if (count > 0)
            return true
        return false
    }

    //Check whether two location points are within the given distance in km
    private fun arePointNear(km: Double, lat: Double, longitude: Double, check_lat: Double, check_long: Double): Boolean {

        // Uses a flat-earth approximation: 111 km per degree of latitude, shrunk by cos(latitude)
        // for longitude. At latitude 60°, kx = 0.5 × 111 = 55.5, so 0.01° east is 0.555 km and
        // 0.01° north is 1.11 km. Together that is about 1.24 km, which lies inside a radius of
        // 1.5.
        val ky = 111 //1 degree = 110.567km
        // lat is the first point's latitude; isInsideAnyPivot passes the circle centre there.
        val kx = Math.cos(Math.PI * lat / 180.0) * ky
        val dx = Math.abs(longitude - check_long) * kx
        val dy = Math.abs(lat - check_lat) * ky
        Log.d("ARE POINT NEAR", "${Math.sqrt(dx * dx + dy * dy) <= km}")
        return Math.sqrt(dx * dx + dy * dy) <= km
    }

    /*
    Checks that the location fix is less than two minutes old and accurate enough
    */
    internal fun isRecentAndAccurate(location: Location): Boolean {

        // Both times are formatted to whole seconds and parsed back, so milliseconds drop out
        // before the subtraction.
        val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())

        try {
            val networkTime = dateFormat.format(location.time)
            var date1: Date = dateFormat.parse(networkTime)
            val deviceTime = dateFormat.format(System.currentTimeMillis())
            var date2: Date = dateFormat.parse(deviceTime)
            Log.e("Date are => ", "${date1.toString()} and ${date2.toString()}")

            // The difference is split into days, hours, minutes and seconds, with the remainder
            // carried down. A reading 90 s old gives 0 days, 0 hours and 1 minute, so it passes;
            // one 150 s old gives 2 minutes and fails.
            var different = date2.time - date1.time

            val secondsInMilli: Long = 1000
            val minutesInMilli = secondsInMilli * 60
            val hoursInMilli = minutesInMilli * 60
            val daysInMilli = hoursInMilli * 24

            val elapsedDays = different / daysInMilli
            different = different % daysInMilli

            val elapsedHours = different / hoursInMilli
            different = different % hoursInMilli

            val elapsedMinutes = different / minutesInMilli
            different = different % minutesInMilli

            val elapsedSeconds = different / secondsInMilli
            Log.e("THE DATE DIFF ", "" + elapsedDays + " days and " + elapsedHours +
                    " hours and " + elapsedMinutes + " min and " + elapsedSeconds)

            // All three time parts must be small and the accuracy below 40 m. A parse failure
            // returns false.
            if ((elapsedDays < 1) and (elapsedHours < 1) and (elapsedMinutes < 2) and (location.accuracy < 40)) return true

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return false
    }

// this method formats a timestamp for the upload

    private fun getFormattedTime(time: Long): String {

        // Locale.US keeps the digits ASCII, and the device's default time zone applies.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return sdf.format(time)
    }

    /**
     * Decodes the JPEG, replaces it with the scaled and rotated copy and releases the camera,
     * which blocks capture until refresh or click_image reopens it.
     */
    private val pictureCallBackJpg = Camera.PictureCallback { data, camera ->
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            bitmap = rotateBitmap(bitmap)
            releaseCamera()
            Log.d(" Hurray it has image", "Great then")
        }
    }

    // raw picture data is not used
    private val pictureCallBackRaw = Camera.PictureCallback { data, camera ->


    }

    // plays the shutter sound only when the ringer is in normal mode
    private val shutterCallback = Camera.ShutterCallback {
        val mgr = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Silent and vibrate modes play nothing.
        when (mgr.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> {
                // One player serves every shot; onDestroy releases it.
                if (shutterSound == null) shutterSound = MediaActionSound()
                shutterSound?.play(MediaActionSound.SHUTTER_CLICK)

            }
            AudioManager.RINGER_MODE_SILENT -> {
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
            }
        }
    }


    /**
     * Runs three tests in order: the system mock setting, the location's mock-provider flag, and a
     * "mockLocation" boolean in its extras. The first hit shows the toast and returns true.
     */
    private fun checkMocking(location: Location): Boolean {

        if (isMockLocationOn(this, location)) {
            toast("Stop Mocking us: Somebody has installed Mock/fake gps in your device! Please uninstall to keep using attendance feature")
            return true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (isLocationFromMockProvider(this, location)) {
                toast("Stop Mocking us: Somebody has installed Mock/fake gps in your device! Please uninstall to keep using attendance feature")
                return true
            }
        }
        try {
            // Missing extras give null, which is not equal to true, so this test then does not
            // fire.
            if (location.extras?.getBoolean("mockLocation", false) == true) {
                toast("Stop Mocking us: Somebody has installed Mock/fake gps in your device! Please uninstall to keep using attendance feature")
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false


    }

    // checks if is current location is ok
    private fun checkAccuracy(location: Location): Boolean {
        // hasAccuracy is needed because a location without accuracy reports 0, which would
        // otherwise pass the 40 m test.
        if ((location.hasAccuracy()) and (location.accuracy < 40)) return true
        return false
    }

    //return the current version of the code

    internal fun currentVersion(): Int? {
        // Looks up this package's versionCode; a package that is not found gives null.
        var pkgInfo: PackageInfo? = null
        val pm = packageManager
        try {
            pkgInfo = pm.getPackageInfo("com.priderel.vws", 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
            Log.e("PACKAGE", "NOT Found")
        }
        return pkgInfo?.versionCode


    }

    /**
     * Sends the stored username to HAPPY_URL and parses the reply as TodayObject; without a stored
     * username nothing is sent.
     */
    fun makeHappyRequest() {
        val sharedPref = getSharedPreferences(
                "default", Context.MODE_PRIVATE)
        val username = sharedPref.getString("USERNAME", null)
        if (username != null) {
            val params = HashMap<String, String>()
            params.put("username", username)
            try {
                val gsonRequest = GsonRequest(Request.Method.POST, Helper.HAPPY_URL, TodayObject::class.java, params, null, MakeHappyResponseListener(this, sharedPref), MakeHappyErrorListener)


                // getting a singelton instance and sending request
                VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)


            } catch (ex: Exception) {
                print("Error occur in Happy message")
                ex.printStackTrace()
            }

        }
    }

    private fun startSearching() {
        // Runs GpsSearchTask immediately and then every 2000 ms. Each call cancels the previous
        // Timer and creates a new one, so one search runs at a time.
        timer?.cancel()
        timer = Timer()
        timer!!.scheduleAtFixedRate(GpsSearchTask(), 0, 2000)
    }

    /**
     * Radius i goes with centre string i. An empty list returns false, so with the remote check
     * on, every location counts as outside.
     */
    private fun isInsideAnyPivot(location: Location): Boolean {

        val size = pivotPoints.size
        for (i in 0..(size - 1)) {
            // Each centre string must be "latitude,longitude" in decimal; a string without a comma
            // or with non-numbers throws here.
            val centre = coordinatesPoints.get(i).split(",")

            if (arePointNear(pivotPoints.get(i), centre[0].toDouble(), centre[1].toDouble(), location.latitude, location.longitude)) return true
        }
        return false
    }


}
