/*
 * Wraps the app's main web portal in a WebView and surrounds it with native navigation, update
 * checks and feature toggles. onCreate sets up several pieces: the WebView settings, its page and
 * chrome clients, and a JavaScript bridge registered as "AndroidHandler". It also wires the bottom
 * bar and the slide-up button panel, then loads the main URL. The page reports its login state
 * back through javaScriptCallFinished. A startup POST to the update endpoint stores module flags,
 * the index page name and the LMS orientation in the "default" SharedPreferences and hides the
 * matching menu items or buttons. When that request fails, exceptionOccur reapplies the cached
 * flags. One-shot preference flags (FROMLIB, FROMATT, ISCHECKOUT, IS_FRAG) carry a pending action
 * across page loads and resumes. onActivityResult routes location-settings, file-picker and
 * barcode-scan results by request code.
 */
package com.priderel.vws

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.priderel.vws.About.About
import com.priderel.vws.Activity.Scanner
import com.priderel.vws.Activity.ScannerFragment
import com.priderel.vws.Attandence.Attendance
import com.priderel.vws.Card.MainCard
import com.priderel.vws.Dashboard.DashboardWebHandler
import com.priderel.vws.Examination.Examination
import com.priderel.vws.MyGuardian.Activity.Guardian
import com.priderel.vws.MyGuardian.Activity.GuardianSlides
import com.priderel.vws.Notification.NotificationUtils
import com.priderel.vws.Services.ConnectivityChangeReceiver
import com.priderel.vws.ShooliniNotification.ShooliniNotification
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.AsyncGeneric
import com.priderel.vws.Utils.BottomNavigationHelper
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.ShooliniTaskManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.kaopiz.kprogresshud.KProgressHUD
import com.yalantis.taurus.PullToRefreshView

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_web_view.*

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * Implements BaseActivity.Listener so that the root layout, registered in onCreate, can report
 * soft keyboard visibility to onSoftKeyboardShown.
 */
class WebViewActivity : AppCompatActivity(), BaseActivity.Listener {
    /**
     * JavaScript bridge built in onCreate from this activity, the web view and the location
     * manager, and exposed to page scripts as "AndroidHandler". Its AndroidCode() is called once
     * right after the first loadUrl and again after every finished page.
     */
    lateinit var inter: JavaAndJavaScriptInterface
    private var locManager: LocationManager? = null
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set true only when the page reports user type 11 and set false when it reports "0"; it
     * mirrors the IS_SESSION preference written in javaScriptCallFinished.
     */
    private var isSession = false
    private var connectivityReceiver: ConnectivityChangeReceiver? = null
    /**
     * Holds the WebView's pending file-chooser callback between onShowFileChooser and
     * onActivityResult, and is cleared once a result has been delivered.
     */
    private var valueCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code for the location-settings resolution dialog; onActivityResult checks it first,
     * before the file-picker code and the barcode parser.
     */
    private var REQUEST_CHECK_SETTING = 100
    /**
     * Request code for the file picker. Any result whose code matches neither this nor
     * REQUEST_CHECK_SETTING falls through to the ZXing result parser.
     */
    private var PICKFILE_REQUEST_CODE = 101
    /**
     * Passed to the Play services error dialog shown by checkPlayServices when the error is
     * user-recoverable.
     */
    private val PLAY_SERVICES_RESOLUTION_REQUEST = 199
    /**
     * Handed to PermissionHelper on Marshmallow and newer before the shuttle or attendance screens
     * may open; on older versions the permission check is treated as passed.
     */
    val permissionsRequired = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    )
    /**
     * Tracks whether the bottom bar and button panel are at their resting position; animate flips
     * it on every call.
     */
    private var isPanelDown = true
    /**
     * True while a pull-to-refresh reload is in progress, so that onPageStarted skips the HUD
     * spinner. Page finish and both error callbacks reset it to false.
     */
    private var isRefreshing: Boolean = false
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
    /**
     * Kept as a field so that showUpdateDialog can detect a dialog that is already showing and
     * avoid stacking a second one.
     */
    private var updateDialog: AlertDialog? = null
    /**
     * One-touch credentials read by enableOneTouchLogin, which shows its dialog and stores them
     * only when both are non-empty.
     */
    private var oneTouchUsername: String = ""
    private var oneTouchPassword: String = ""

    /**
     * Hides the bottom navigation and the panel while the keyboard is up and restores both when it
     * closes. The restore path is wrapped in runOnUiThread, so the views are changed on the main
     * thread whichever thread the listener is called from.
     */
    override fun onSoftKeyboardShown(isShowing: Boolean) {
        Log.e("do we came here", "tttttttttttttttttttttttt$isShowing")
        if (isShowing) {
            custom_nav_web.visibility = BottomNavigationView.GONE
            hello11_web.visibility = RelativeLayout.GONE
        } else {
            runOnUiThread {
                custom_nav_web.visibility = BottomNavigationView.VISIBLE
                hello11_web.visibility = RelativeLayout.VISIBLE
            }
        }
    }

    /**
     * Preferences are assigned first because checkForAppUpdate runs next and checkDbforUpdate
     * reads MAIN_USERNAME from them. The update request is only queued here, and its response
     * later touches views that setContentView creates further down.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("default", Activity.MODE_PRIVATE)
        checkForAppUpdate()
        // Remote config is configured with developer mode off and XML defaults before
        // fetchRemoteConfigs, so fetchRemoteConfigs sees these settings when it picks the cache
        // duration.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        /* set develop mode */
        val remoteConfigSetting = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false).build()
        firebaseRemoteConfig?.setConfigSettings(remoteConfigSetting)
        firebaseRemoteConfig?.setDefaults(R.xml.remote_config_defaults)
        fetchRemoteConfigs()
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        Log.e("do we came here", "dudueueueu")
        setContentView(R.layout.activity_web_view)
        supportActionBar?.hide()
        // JavaScript, DOM storage and the database API are all enabled because the portal pages
        // run scripts and call back into the bridge.
        with(shoolini_web_view.settings)
        {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
        }

        // acceptThirdPartyCookies takes a WebView argument and exists only from API 21, so older
        // devices skip this cookie setup entirely.
        if (Build.VERSION.SDK_INT >= 21) {
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.acceptCookie()
            cookieManager.acceptThirdPartyCookies(shoolini_web_view)
        }

        // The root layout is a BaseActivity view; registering this activity as its listener routes
        // keyboard show and hide events to onSoftKeyboardShown.
        val softkey = findViewById<BaseActivity>(R.id.rootLayout)
        softkey.setListener(this)

        BottomNavigationHelper.removeShiftMode(custom_nav_web)
        if (Build.VERSION.SDK_INT >= 21)
            custom_nav_web.elevation = 0.0f
        connectivityReceiver = ConnectivityChangeReceiver()
        inter = JavaAndJavaScriptInterface(this, shoolini_web_view, locManager)
        // Appends the app's suffix string resource after a space, so the default WebView user
        // agent stays intact in front of it.
        shoolini_web_view.settings.userAgentString = shoolini_web_view.settings.userAgentString + " " + getString(R.string.user_agent_suffix)
        shoolini_web_view.webViewClient = object : WebViewClient() {
            // One HUD per client instance: onPageStarted shows it, and onPageFinished and both
            // onReceivedError overloads dismiss it.
            val hud: KProgressHUD = KProgressHUD.create(this@WebViewActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(resources.getString(R.string.loading_string))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)

            // On the two learning URLs, LMS_ORIENTATION picks the orientation: "1" (also the
            // default when unset) locks landscape, "0" locks portrait, and any other value leaves
            // it unspecified. Every other URL resets to unspecified, so leaving the learning pages
            // releases the lock.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (shoolini_web_view?.url != null) {
                    Log.e("The url is  => ", shoolini_web_view?.url!!)
                    if (shoolini_web_view?.url!!.contains("https://lms.example/learn") || shoolini_web_view?.url!!.contains("https://erp.example/learn")) {
                        val orien = sharedPreferences.getString("LMS_ORIENTATION", "1")
                        if (orien == "1")
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        else if (orien == "0")
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        else
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    } else
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                // Calls the bridge again on each finished page, so every newly loaded document
                // gets the same native setup.
                inter.AndroidCode()
                // Failures while dismissing or resetting the refresh view are only printed, so the
                // FROMLIB and FROMATT checks below still run.
                try {
                    hud.dismiss()
                    isRefreshing = false
                    findViewById<PullToRefreshView>(R.id.pull_me_refresh).setRefreshing(false)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // FROMLIB is set by connectWithLibrary when a scan succeeds on the index page. It
                // is cleared before loading the library page, so that page's own onPageFinished
                // does not redirect again.
                if (sharedPreferences.getBoolean("FROMLIB", false)) {
                    sharedPreferences.edit().putBoolean("FROMLIB", false).apply()
                    findViewById<WebView>(R.id.shoolini_web_view).loadUrl(Helper.LIBRARY_URL)
                }
                // Same one-shot pattern for FROMATT, which onResume sets when IS_FRAG arrives
                // while the index page is showing.
                if (sharedPreferences.getBoolean("FROMATT", false)) {
                    sharedPreferences.edit().putBoolean("FROMATT", false).apply()
                    findViewById<WebView>(R.id.shoolini_web_view).loadUrl(Helper.ATTENDANCE_URL)
                }
            }

            // Legacy error callback: it replaces the failed page with the bundled error.html and
            // clears the spinners. On API 23+, the newer overload calls super, whose default
            // forwards main-frame errors here, so those still reach the error page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.v("THE ERROR IS", description)
                view?.loadUrl("file:///android_asset/error.html")
                try {
                    hud.dismiss()
                    isRefreshing = false
                    findViewById<PullToRefreshView>(R.id.pull_me_refresh).setRefreshing(false)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // The HUD only appears for loads that pull-to-refresh did not start, because the
            // refresh view already shows its own indicator.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (!isRefreshing) {
                    hud.let {
                        try {
                            hud.show()
                        } catch (e: Exception) {
                            Log.e("Cant show", "Hud")
                        }
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                try {
                    hud.dismiss()
                    isRefreshing = false
                    findViewById<PullToRefreshView>(R.id.pull_me_refresh).setRefreshing(false)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        shoolini_web_view.addJavascriptInterface(inter, "AndroidHandler")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // In Kotlin, the infix "and" binds tighter than "!=", so this is true only when the
            // FLAG_DEBUGGABLE bit is set in applicationInfo.flags, and remote debugging follows
            // the build type.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

        shoolini_web_view.loadUrl(Helper.MAIN_URL)
        // Called straight after loadUrl, before the page has finished, in addition to the per-page
        // call in onPageFinished.
        inter.AndroidCode()
        shoolini_web_view.webChromeClient = object : WebChromeClient() {
            // Grants every origin's geolocation request for this prompt only; the third argument,
            // false, means WebView does not retain the grant.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                callback?.invoke(origin, true, false)
            }

            // Stores the WebView's callback and opens a picker for any MIME type. Returning true
            // tells WebView that onActivityResult will answer the callback under
            // PICKFILE_REQUEST_CODE.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                valueCallback = filePathCallback
                var i = Intent(Intent.ACTION_GET_CONTENT)
                i.type = "*/*"
                startActivityForResult(i, PICKFILE_REQUEST_CODE)
                return true
            }
        }
        // Toasts the "message" extra of local "pushNotification" broadcasts. It is registered in
        // onResume and unregistered in onPause, so it only fires while the activity is in the
        // foreground.
        mRegistrationBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action == "pushNotification") {
                    val message = intent.getStringExtra("message")
                    toast(message!!)
                }
            }
        }
        // Hands each download URL to whatever app handles ACTION_VIEW for it; with no handler,
        // startActivity throws and the user gets a toast instead.
        findViewById<WebView>(R.id.shoolini_web_view).setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (ex: Exception) {
                toast("No program found to open this kind of file.")
                ex.printStackTrace()
            }
        }
        // Opens DashboardWebHandler with the market URL under "executeUrl". It then calls animate,
        // which toggles the panel back toward its resting position.
        findViewById<FancyButton>(R.id.market_button).setOnClickListener {
            var intent = Intent(this@WebViewActivity, DashboardWebHandler::class.java)
            intent.putExtra("executeUrl", Helper.MARKET_URL)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
            animate()
        }
        findViewById<FancyButton>(R.id.btn_instagram11_web).setOnClickListener {
            startActivity<MainCard>()
            animate()
        }
        findViewById<FancyButton>(R.id.btn_device11_web).setOnClickListener {
            startActivity<About>()
            animate()
        }
        findViewById<FancyButton>(R.id.btn_exam_web).setOnClickListener {
            startActivity<Examination>()
            animate()
        }
        // FIRST_TIME_GUARDIAN decides the guardian screen: while it is false or unset, the
        // introduction slides open; once true, the Guardian screen opens directly.
        findViewById<FancyButton>(R.id.btn_sync11_web).setOnClickListener {
            animate()
            Log.i("THE FIRST_TIME_GUARDIAN", " => ${sharedPreferences.getBoolean("FIRST_TIME_GUARDIAN", false)}")
            if (!sharedPreferences.getBoolean("FIRST_TIME_GUARDIAN", false)) {
                startActivity<GuardianSlides>()
            } else {
                startActivity<Guardian>()
            }
        }
        // Items are matched by title text, not by id. javaScriptCallFinished renames
        // action_attendance between "Attendance" and "Notifications", so the same item opens a
        // different screen depending on the last reported session. Returning true marks the item
        // as selected.
        findViewById<BottomNavigationView>(R.id.custom_nav_web).setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.title) {
                    "" -> animate()
                    "Attendance" -> {
                        startActivity<Attendance>()
                    }
                    "Checkout Book" -> {
                        // Checkout needs a stored MAIN_USERNAME. The scan uses the Scanner capture
                        // activity, and IntentIntegrator returns its result to onActivityResult,
                        // where it reaches connectWithLibrary.
                        if (sharedPreferences.getString("MAIN_USERNAME", "") != "") {
                            val integrator = IntentIntegrator(this@WebViewActivity)
                            integrator.setOrientationLocked(false)
                            integrator.setBeepEnabled(true)
                            integrator.setCaptureActivity(Scanner::class.java)
                            integrator.initiateScan()
                        } else {
                            toast("Please login first...")
                        }
                    }
                    "Notifications" -> {
                        Log.e("THis condition", "is satisied so iam triggering this event as it can cauuse liner distrubution of failure")
                        startActivity<ShooliniNotification>()
                    }
                    "Shuttle" -> {
                        // Shuttle passes false, so once location is ready the flow in
                        // openWhenLocationReady ends at TrackMap rather than Attendance.
                        openWhenLocationReady(false)
                    }
                    "Home" -> {
                        finish()
                    }
                }
                return true
            }

        })
        // isRefreshing is set before reload so that the onPageStarted triggered by the reload
        // skips the HUD.
        findViewById<PullToRefreshView>(R.id.pull_me_refresh).setOnRefreshListener { isRefreshing = true;findViewById<WebView>(R.id.shoolini_web_view).reload() }
        // Restores guardian button visibility from the last update response. For example, "1"
        // shows the button, "0" or "2" hides it, a non-numeric value leaves the layout default and
        // logs, and a missing value hides it.
        var myStatus = sharedPreferences.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", null)
        if (myStatus != null) {
            try {
                var visible = myStatus.toInt()
                if (visible == 1) {
                    btn_sync11_web.visibility = FancyButton.VISIBLE
                    textView88_web.visibility = TextView.VISIBLE
                } else {
                    btn_sync11_web.visibility = FancyButton.GONE
                    textView88_web.visibility = TextView.GONE
                }
            } catch (ex: Exception) {
                Log.e("WebViewActivity =>", "Number conversion fail")
                ex.printStackTrace()
            }
        } else {
            btn_sync11_web.visibility = FancyButton.GONE
            textView88_web.visibility = TextView.GONE
        }
        Log.e("The height of view ", const_layout_hgt.height.toString())
        // Starts the panel at 60 dp tall with a -59 dp bottom margin; an update response that
        // enables the guardian module switches this to 120 and -119.
        updateControls(-59, 60)
    }

    /**
     * Fetches remote config with a 21600-second cache, or with no caching when developer mode is
     * on (it is set off in onCreate), and activates the fetched values only on success. Any
     * exception is printed and ignored.
     */
    private fun fetchRemoteConfigs() {
        try {
            if (firebaseRemoteConfig != null) {
                var cacheDuration: Long = 21600
                if (firebaseRemoteConfig!!.info.configSettings.isDeveloperModeEnabled)
                    cacheDuration = 0
                firebaseRemoteConfig!!.fetch(cacheDuration)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful) {
                                    firebaseRemoteConfig!!.activateFetched()
                                } else
                                    Log.e("Fetch failed", true.toString())
                            }
                        })
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Rebuilds the panel's layout params: full width, height converted from dp, placed below the
     * bottom navigation, with the given dp value as its bottom margin.
     */
    private fun updateControls(margin: Int, height: Int) {
        var panelParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.dpToPx(height, this))
        panelParams.addRule(RelativeLayout.BELOW, R.id.custom_nav_web)
        panelParams.setMargins(0, 0, 0, Helper.dpToPx(margin, this))
        hello11_web.layoutParams = panelParams
    }

    /**
     * Toggles the bar and panel together over 280 ms. Raising moves both up by the panel height
     * minus 10 px, so a 180 px panel ends at translationY -170, and turns the panel white first.
     * Lowering returns both to 0 and restores the primary color after a 280 ms delay, so the color
     * changes when the movement ends.
     */
    private fun animate() {
        if (isPanelDown) {
            isPanelDown = false
            Log.e("DIN Dhal Jaye => ", hello11_web.height.toString())
            hello11_web.setBackgroundColor(resources.getColor(R.color.White))
            custom_nav_web.animate().translationY(-hello11_web.height.toFloat() + 10.0f).setDuration(280)
            hello11_web.animate().translationY(-hello11_web.height.toFloat() + 10.0f).setDuration(280)
        } else {
            isPanelDown = true
            custom_nav_web.animate().translationY(0.0f).setDuration(280)
            hello11_web.animate().translationY(0.0f).setDuration(280)
            Handler().postDelayed({ hello11_web.setBackgroundColor(resources.getColor(R.color.colorPrimary)); }, 280)
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-recoverable error shows the
     * Play services dialog, while any other error toasts and finishes the activity; both cases
     * return false.
     */
    private fun checkPlayServices(): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                toast("This device not supported")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Opens Attendance when forAttendance is true and TrackMap when it is false, but only after
     * three checks. The first two, permissions and Play services, are settled synchronously. The
     * third is a location-settings request that answers asynchronously. If permissionCheck is
     * false, no request is made and nothing opens.
     */
    fun openWhenLocationReady(forAttendance: Boolean) {
        var permissionCheck = false
        var locationCheck = false
        var playServicesCheck = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val ans = PermissionHelper(this, permissionsRequired)
            if (ans.checkPermissions()) {
                permissionCheck = true
                Log.e("hhh", "There")
            } else
                Log.e("hhh", "hhhh")
        } else {
            Log.e("hhh", "here")
            permissionCheck = true
        }
        if (checkPlayServices()) {
            Log.e("TAG", "All Setting satisfied")
            playServicesCheck = true
        }
        Log.e("VERSION IS", packageManager.getPackageInfo("com.google.android.gms", 0).versionCode.toString())
        if (permissionCheck) {
            // A fresh client is built and connected on each call; the result callback disconnects
            // it as soon as the settings answer arrives.
            var googleApiClient: GoogleApiClient = GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build()

            googleApiClient.connect()
            val locationRequest = LocationRequest.create()
            // High-accuracy updates every 10000 ms, never faster than 5000 ms. setAlwaysShow and
            // setNeedBle are applied to the settings request checked below.
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            locationRequest.interval = 10000;
            locationRequest.fastestInterval = 5000
            var builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            builder.setAlwaysShow(true)
            builder.setNeedBle(true)
            var pendingResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
            pendingResult.setResultCallback(object : ResultCallback<LocationSettingsResult> {
                override fun onResult(result: LocationSettingsResult) {
                    var status: Status = result.getStatus()
                    googleApiClient.disconnect()
                    when (status.getStatusCode()) {

                        LocationSettingsStatusCodes.SUCCESS -> {
                            Log.e("TAG1", "All Setting satisfied")
                            // locationCheck becomes true only on this branch; the two other flags
                            // were captured before the request and cannot change afterwards.
                            locationCheck = true
                            Log.e("Values of variables", playServicesCheck.toString() + " and " + locationCheck.toString() + " and " + permissionCheck.toString())
                            if (playServicesCheck && locationCheck && permissionCheck) {
                                if (forAttendance)
                                    startActivity<Attendance>()
                                else
                                    startActivity<TrackMap>()
                            } else {
                                Log.e("Web", "One of the check failed" + playServicesCheck.toString() + locationCheck.toString() + permissionCheck.toString())
                            }
                        }
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            Log.e("Location", "Location Setting not satisfied")
                            try {
                                // Shows the system dialog for turning location on; the user's
                                // answer comes back to onActivityResult under
                                // REQUEST_CHECK_SETTING.
                                status.startResolutionForResult(this@WebViewActivity, REQUEST_CHECK_SETTING);
                            } catch (e: IntentSender.SendIntentException) {
                                Log.e("TAG", "Pending intent is unable to execute request")
                            }
                        }
                        // When settings cannot be changed from here, the user is told, and the
                        // target screen opens anyway without the location check.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            Log.e("Location", "Location setting cannot be change please change it manually")
                            toast("Location setting cannot be change please change it manually")
                            if (forAttendance)
                                startActivity<Attendance>()
                            else
                                startActivity<TrackMap>()
                        }
                        else -> {

                        }
                    }
                }
            })
        }
    }

    /**
     * Routes results by request code: first the location-settings resolution, then the file
     * picker, and finally the ZXing scan result for anything else.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTING) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.e("ALL", "Required change are successfully made")
                    startActivity<TrackMap>()
                }
                Activity.RESULT_CANCELED -> {
                    toast("Location need to get turn on to get Services")
                }
            }
        } else {
            if (requestCode == PICKFILE_REQUEST_CODE) {
                try {
                    if (valueCallback != null) {
                        // results stays null when there is no data, as on cancel. That null is
                        // still passed to onReceiveValue, so the WebView's pending chooser request
                        // is answered either way.
                        var results: Array<Uri>? = null
                        val dataString: String? = data?.dataString
                        if (dataString != null)
                            results = arrayOf(Uri.parse(dataString));

                        valueCallback?.onReceiveValue(results);
                        valueCallback = null
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    super.onActivityResult(requestCode, resultCode, data)
                }
            } else {
                // parseActivityResult returns null for request codes that are not its own, and
                // those are handed to super. A scan with null contents, such as one cancelled by
                // the user, does nothing.
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    if (result.contents != null) {
                        Log.e("Content => ", result.contents)
                        connectWithLibrary(result.contents)
                    }
                } else
                    super.onActivityResult(requestCode, resultCode, data)
            }

        }
    }

    /**
     * Needs a stored USERNAME, then runs the "issue" task with the barcode and username behind a
     * progress dialog. The JSON reply is parsed into Library and shown in a ScannerFragment bottom
     * sheet. On success, the library page either loads directly or, from the index page, only
     * after login through FROMLIB and tryThis.
     */
    private fun connectWithLibrary(barcode: String) {
        val username = sharedPreferences.getString("USERNAME", null)
        if (username != null) {
            val dialog = ACProgressFlower.Builder(this).direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text(resources.getString(R.string.loading_string))
                    .fadeColor(Color.DKGRAY).build()
            dialog.show()
            ShooliniTaskManager<String>("issue", object : AsyncGeneric {
                override fun <T> onTaskCompleted(response: T?) {
                    try {
                        // The dialog is dismissed first, so it also closes when the response is
                        // null and nothing else happens.
                        dialog.dismiss()
                        if (response != null) {
                            val libraryResponse = Gson().fromJson(response.toString(), Library::class.java)
                            val bottomSheet = ScannerFragment()
                            if (!libraryResponse.error || libraryResponse.error) {
                                bottomSheet.arguments = libraryArguments(libraryResponse, false)
                                bottomSheet.show(supportFragmentManager, bottomSheet.tag)
                            }
                            // Navigation happens only on success. From the main root or index
                            // page, the page first has to log in, so FROMLIB defers the library
                            // load to onPageFinished while tryThis submits the stored credentials.
                            if (!libraryResponse.error) {
                                val indexPage = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
                                if (shoolini_web_view.url != Helper.MAIN_URL + "/" + indexPage && shoolini_web_view.url != Helper.MAIN_URL + "/")
                                    findViewById<WebView>(R.id.shoolini_web_view).loadUrl(Helper.LIBRARY_URL)
                                else {
                                    sharedPreferences.edit().putBoolean("FROMLIB", true).apply()
                                    tryThis()
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        dialog.dismiss()
                        ex.printStackTrace()
                    }
                }
            }).execute(barcode, username)
        } else
            toast("Please login first")
    }

    /**
     * Serializable so that libraryArguments can put it into a fragment Bundle with
     * putSerializable. Gson fills each property from the response key of the same name.
     */
    data class Library(
            var error: Boolean,
            var reason: String?,
            var name: String?,
            var issueDate: String?,
            var dueDate: String?,
            var issuedTo: String?,
            var userPhoto: String?
    ) : Serializable

    /**
     * Packs the response under the "LIBRARY" key that the bottom sheet reads; the error argument
     * does not change the bundle.
     */
    private fun libraryArguments(libraryResponse: Library, error: Boolean): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("LIBRARY", libraryResponse)
        return bundle
    }

    /**
     * Back steps through WebView history except on the main root, the main index page or CAN_URL.
     * On those pages, and when there is no history, the key goes to the default activity handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.shoolini_web_view).canGoBack()) {
            var indexPage = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
            Log.v("THE URL IS", shoolini_web_view.url)
            if (shoolini_web_view.url != Helper.MAIN_URL + "/" && shoolini_web_view.url != (Helper.MAIN_URL + "/" + indexPage) && shoolini_web_view.url != Helper.CAN_URL) {
                findViewById<WebView>(R.id.shoolini_web_view).goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The page reports its session as "0" for logged out, or as "&"-separated fields: a numeric
     * user type, a username and an optional flag. For example, "11&ab123&1" marks an "emp" session
     * and renames the item to Attendance, while "10&xy" marks a "user" session.
     */
    fun javaScriptCallFinished(session: String) {
        if (session != "0") {
            val data = session.split("&")
            // Only the username step is guarded, so a session string without a second field logs
            // here and still goes on to the type checks.
            try {
                Log.e("ONE VALUE", data[1])
                saveUsername(data[1])

            } catch (ex: Exception) {
                Log.e("Exception", "Exception of Index out of bound")
                ex.printStackTrace()
            }
            // Type 10 marks a "user". The FCM token is sent through NotificationUtils unless the
            // REQUEST preference is already true.
            if (data[0].toInt() == 10) {
                sharedPreferences.edit().putString("CURRENT_NOTIFICATION_USER", "user").apply()
                if (!sharedPreferences.getBoolean("REQUEST", false))
                    NotificationUtils.sendAdditionalDataToServer(this@WebViewActivity, sharedPreferences.getString("FCM_TOKEN", ""))
            }
            Log.d("Finished called", " vue is" + session)
            if (data[0].toInt() == 11) {
                sharedPreferences.edit().putString("CURRENT_NOTIFICATION_USER", "emp").apply()
                isSession = true
                // A third field of "1" turns the action_attendance item into "Attendance" with the
                // edit icon, which the title-matching listener then opens as the Attendance
                // screen.
                if (data.size > 2 && data[2] == "1")
                    if (custom_nav_web.menu.findItem(R.id.action_attendance) != null) {
                        custom_nav_web.menu.findItem(R.id.action_attendance).title = "Attendance"
                        custom_nav_web.menu.findItem(R.id.action_attendance).icon = resources.getDrawable(R.drawable.ic_edit_white_24dp)
                    }
                if (!sharedPreferences.getBoolean("REQUEST", false))
                    NotificationUtils.sendAdditionalDataToServer(this@WebViewActivity, sharedPreferences.getString("FCM_TOKEN", ""))
            }
            // MAIN_FIRST makes this block run once per install, storing the uppercased username
            // the first time any session is reported.
            if (!sharedPreferences.getBoolean("MAIN_FIRST", false)) {
                sharedPreferences.edit()?.apply {
                    putString("MAIN_USERNAME", data[1].toUpperCase())
                    putBoolean("MAIN_FIRST", true)
                }?.apply()
            }
            sharedPreferences.edit()?.apply {
                putBoolean("IS_SESSION", true)
            }?.apply()
        } else {
            // Logged out: IS_SESSION and isSession are cleared, and the item is turned back into
            // "Notifications", so it opens the notification screen again.
            val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
            sharedPref.edit()?.apply() {
                putBoolean("IS_SESSION", false)
            }?.apply()
            this.isSession = false
            if (custom_nav_web.menu.findItem(R.id.action_attendance) != null) {
                custom_nav_web.menu.findItem(R.id.action_attendance).title = "Notifications"
                custom_nav_web.menu.findItem(R.id.action_attendance).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
            }
        }
    }

    /**
     * Compares against the stored MAIN_USERNAME case-insensitively before overwriting it, so
     * createIdCard runs only when a different user appears; for example, stored "AB1" and incoming
     * "ab1" does not trigger it. Both USERNAME and MAIN_USERNAME are then saved in uppercase.
     */
    private fun saveUsername(username: String?) {
        val sharedPref = getSharedPreferences("default", Context.MODE_PRIVATE)
        if (username != null && !sharedPreferences.getString("MAIN_USERNAME", "").equals(username, true))
            Util.createIdCard(this, username.toUpperCase())
        sharedPref.edit()?.apply() {
            putString("USERNAME", username?.toUpperCase())
            putString("MAIN_USERNAME", username?.toUpperCase())
        }?.apply()
        val token = sharedPref.getString("FCM_TOKEN", "null")
        Log.e("TOKEN AT THIS TIME => ", token)
    }

    /**
     * Builds a two-button dialog titled after the provider; Settings opens the system location
     * source settings, and Cancel just closes.
     */
    private fun showSettingAlert(provider: String) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(provider + " Settings")
        alert.setMessage(provider + " is not enabled! Want to go to settings menu?")
        alert.setPositiveButton("Settings") { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
        alert.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        alert.show()
    }

    /**
     * Assigned in onCreate and used by the onResume and onPause registration pair, so it is set
     * before the first resume.
     */
    lateinit var mRegistrationBroadcastReceiver: BroadcastReceiver
    /**
     * Clears this activity from the application object, which is cast to the MyGuardian Guardian
     * application class; onResume sets it again.
     */
    override fun onDestroy() {
        (application as com.priderel.vws.MyGuardian.Utils.Guardian).clearCurrentActivity(this)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onDestroy()
    }

    /**
     * Runs one-shot actions left in preferences by other screens. ISCHECKOUT starts a scan.
     * IS_FRAG loads the attendance page, or logs in first via FROMATT and tryThis when the index
     * page is showing. A "fromGuardian" extra reloads the page once and is then removed.
     */
    override fun onResume() {
        Log.e("Web view Activity", "yes")
        if (sharedPreferences.getBoolean("ISCHECKOUT", false)) {
            sharedPreferences.edit().putBoolean("ISCHECKOUT", false).apply()
            val integrator = IntentIntegrator(this)
            integrator.setOrientationLocked(false)
            integrator.setBeepEnabled(true)
            integrator.setCaptureActivity(Scanner::class.java)
            integrator.initiateScan()
        }
        if (sharedPreferences.getBoolean("IS_FRAG", false)) {
            sharedPreferences.edit().putBoolean("IS_FRAG", false).apply()
            var indexPage = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
            if (shoolini_web_view.url != Helper.MAIN_URL + "/" + indexPage && shoolini_web_view.url != Helper.MAIN_URL + "/")
                findViewById<WebView>(R.id.shoolini_web_view).loadUrl(Helper.ATTENDANCE_URL)
            else {
                sharedPreferences.edit().putBoolean("FROMATT", true).apply()
                tryThis()
            }
        }
        (application as com.priderel.vws.MyGuardian.Utils.Guardian).setCurrentActivity(this)
        if (connectivityReceiver != null)
            // Registered on every resume and unregistered on every pause, so the registrations
            // stay paired across the lifecycle.
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                IntentFilter("pushNotification"))
        val intentRecieved = intent
        if (intentRecieved.hasExtra("fromGuardian")) {
            findViewById<WebView>(R.id.shoolini_web_view).reload()
            intentRecieved.removeExtra("fromGuardian")
        }
        super.onResume()
    }

    /**
     * Replacing the stored intent lets onResume see extras such as "fromGuardian" from the latest
     * launch instead of the first one.
     */
    override fun onNewIntent(intent: Intent?) {
        this.intent = intent
        super.onNewIntent(intent)
    }

    override fun onPause() {
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver)
        // Unregisters the same two receivers that onResume registered and clears shown
        // notifications while the activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        NotificationUtils.clearNotifications(applicationContext);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onPause()
    }

    /**
     * Queues the server check only when the installed version code can be read; if currentVersion
     * returns null, nothing is sent.
     */
    fun checkForAppUpdate() {
        val version = currentVersion()
        if (version != null)
            checkDbforUpdate(version)
    }

    /**
     * POSTs the stored username to the update endpoint and maps the reply onto version. The reply
     * is applied to preferences and views on the response listener. The retry policy allows a
     * 45000 ms timeout with 0 retries and a backoff multiplier of 1, so each launch makes a single
     * attempt.
     */
    private fun checkDbforUpdate(currentVersion: Int) {
        val map: HashMap<String, String> = HashMap<String, String>()
        map.put("username", sharedPreferences.getString("MAIN_USERNAME", ""))
        val gsonRequest1 = GsonRequest(Request.Method.POST, Helper.UPDATE_APP_URL, version::class.java, map, null, object : Response.Listener<version> {
            override fun onResponse(response: version?) {
                if (response != null) {
                    try {
                        Log.e("The Module =>", response.myguardian_module.toString())
                        if (response.institute_latitude != null && response.institute_longitude != null) {
                            sharedPreferences.edit()
                                    .putString("INSTITUTE_LAT", response.institute_latitude!!)
                                    .putString("INSTITUTE_LNG", response.institute_longitude!!)
                                    .apply()
                        }
                        // INDEX_PAGE is read by onKeyDown, onResume, connectWithLibrary and
                        // tryThis to recognise the index page; until it is stored, those fall back
                        // to "indexm.php".
                        sharedPreferences.edit().putString("INDEX_PAGE", response.mobile_index_page).apply()
                        Log.e("INSIDE VERSION API", response.toString())
                        // For example, a server android_version of 42 against an installed
                        // versionCode of 40 shows the dialog, with its buttons chosen by
                        // update_type.
                        if (response.android_version > currentVersion)
                            showUpdateDialog(response.update_type)
                        // A batch_id of "-1" is ignored. When the batch differs from
                        // PREVIOUS_BATCH_ID, for example stored -1 and received "7", the ID card
                        // is recreated and 7 is stored.
                        if (response.batch_id != null && response.batch_id!!.toInt() != -1 && response.batch_id!!.toInt() != sharedPreferences.getInt("PREVIOUS_BATCH_ID", -1)) {
                            Util.createIdCard(this@WebViewActivity, sharedPreferences.getString("MAIN_USERNAME", ""))
                            sharedPreferences.edit()?.putInt("PREVIOUS_BATCH_ID", response.batch_id!!.toInt())?.apply()
                        }
                        // Either a new transport allocation or a new status value recreates the ID
                        // card; both are stored together, so the next comparison uses the same
                        // pair.
                        if (response.transport_allocation_status != null && response.status != null && (sharedPreferences.getInt("PREVIOUS_TRANSPORT_ID", -1) != response.transport_allocation_status!!.toInt() || sharedPreferences.getInt("PREVIOUS_UNKNOWN_STATUS", -1) != response.status!!.toInt())) {
                            Util.createIdCard(this@WebViewActivity, sharedPreferences.getString("MAIN_USERNAME", ""))
                            sharedPreferences.edit()?.putInt("PREVIOUS_TRANSPORT_ID", response.transport_allocation_status!!.toInt())?.putInt("PREVIOUS_UNKNOWN_STATUS", response.status!!.toInt())?.apply()
                        }
                        // Each module flag is cached, and only the value "0" removes its menu
                        // item. The removal lasts for this activity's lifetime even if a later
                        // response differs, and the helper is re-applied to the bar after each
                        // removal.
                        if (response.transport_module != null) {
                            sharedPreferences.edit().putString("TRANSPORT_MODULE_SHOULD_VISIBLE", response.transport_module).apply()
                            if (response.transport_module == "0") {
                                custom_nav_web.menu.removeItem(R.id.action_navigation)
                                BottomNavigationHelper.removeShiftMode(custom_nav_web)
                            }
                        }
                        if (response.check_out_module != null) {
                            sharedPreferences.edit().putString("CHECKOUT_MODULE_SHOULD_VISIBLE", response.check_out_module).apply()
                            if (response.check_out_module == "0") {
                                custom_nav_web.menu.removeItem(R.id.action_book_issue)
                                BottomNavigationHelper.removeShiftMode(custom_nav_web)
                            }
                        }
                        if (response.notifications_module != null) {
                            sharedPreferences.edit().putString("NOTIFICATION_MODULE_SHOULD_VISIBLE", response.notifications_module).apply()
                            if (response.notifications_module == "0") {
                                // action_attendance is also the item that javaScriptCallFinished
                                // renames, so a "0" here removes it under either title.
                                custom_nav_web.menu.removeItem(R.id.action_attendance)
                                BottomNavigationHelper.removeShiftMode(custom_nav_web)
                            }
                        }
                        if (response.more_module != null) {
                            sharedPreferences.edit().putString("MORE_MODULE_SHOULD_VISIBLE", response.more_module).apply()
                            if (response.more_module == "0") {
                                custom_nav_web.menu.removeItem(R.id.action_settings)
                                BottomNavigationHelper.removeShiftMode(custom_nav_web)
                            }
                        }
                        if (response.myguardian_module != null) {
                            sharedPreferences.edit().putString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", response.myguardian_module).apply()
                            if (response.myguardian_module != null) {
                                try {
                                    // 0 hides the guardian button and label; any other number
                                    // shows them and enlarges the panel to 120 dp with a -119 dp
                                    // margin, leaving room for the extra row.
                                    if (response.myguardian_module!!.toInt() == 0) {
                                        btn_sync11_web.visibility = FancyButton.GONE
                                        textView88_web.visibility = TextView.GONE
                                    } else {
                                        btn_sync11_web.visibility = FancyButton.VISIBLE
                                        textView88_web.visibility = TextView.VISIBLE
                                        updateControls(-119, 120)
                                    }
                                } catch (ex: Exception) {
                                    Log.e("WebViewActivity =>", "Number conversion fail")
                                    ex.printStackTrace()
                                }
                            }
                        }
                        if (response.my_card_module != null) {
                            sharedPreferences.edit().putString("MYCARD_MODULE_SHOULD_VISIBLE", response.my_card_module).apply()
                            if (response.my_card_module == "0") {
                                btn_instagram11_web.visibility = FancyButton.GONE
                                textView151_web.visibility = TextView.GONE
                            }
                        }
                        if (response.lms_orientation != null) {
                            sharedPreferences.edit().putString("LMS_ORIENTATION", response.lms_orientation).apply()
                        }
                        if (response.my_device_module != null) {
                            sharedPreferences.edit().putString("MYDEVICE_MODULE_SHOULD_VISIBLE", response.my_device_module).apply()
                            if (response.my_device_module == "0") {
                                btn_device11_web.visibility = FancyButton.GONE
                                textView178_web.visibility = TextView.GONE
                            }
                        }
                        // A null market flag leaves the market button visible and only logs.
                        if (response.market_module != null) {
                            sharedPreferences.edit().putString("MARKET_MODULE_SHOULD_VISIBLE", response.market_module).apply()
                            if (response.market_module == "0") {
                                market_button.visibility = FancyButton.GONE
                                market_label.visibility = TextView.GONE
                            }
                        } else
                            Log.e("The Exception", "in web view")
                    } catch (ex: Exception) {
                        // Any exception while applying the response, or a network error below,
                        // falls back to the cached flags in exceptionOccur.
                        exceptionOccur()
                        ex.printStackTrace()
                    }
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                exceptionOccur()
                error.printStackTrace()
            }
        })
        gsonRequest1.setRetryPolicy(DefaultRetryPolicy(45000, 0, 1f))
        VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest1)
    }

    /**
     * Fallback when the update response cannot be used. It reads the card, device and guardian
     * flags cached by earlier responses and hides each button whose flag is "0". The bottom
     * navigation and the preferences are passed to Helper.exceptionOccur.
     */
    private fun exceptionOccur() {
        val card = sharedPreferences.getString("MYCARD_MODULE_SHOULD_VISIBLE", null)
        val device = sharedPreferences.getString("MYDEVICE_MODULE_SHOULD_VISIBLE", null)
        val guardian = sharedPreferences.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", null)
        var helper = Helper()
        helper.exceptionOccur(sharedPreferences, this@WebViewActivity.custom_nav_web)
        if (card != null && card == "0") {
            btn_instagram11_web.visibility = FancyButton.GONE
            textView151_web.visibility = TextView.GONE
        }
        if (device != null && device == "0") {
            btn_device11_web.visibility = FancyButton.GONE
            textView178_web.visibility = TextView.GONE
        }
        if (guardian != null && guardian == "0") {
            btn_sync11_web.visibility = FancyButton.GONE
            textView88_web.visibility = TextView.GONE
        }
    }

    /**
     * Returns early while an update dialog is already showing. Update opens the pkg_uri resource.
     * Type 0 adds Cancel, type 1 adds Exit App, which finishes the activity, and any other type
     * leaves only Update. Because the dialog cannot be cancelled, back cannot dismiss it.
     */
    private fun showUpdateDialog(update_type: Int) {
        var dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        if (updateDialog != null && updateDialog!!.isShowing)
            return
        updateDialog = dialogBuilder.create()
        updateDialog?.setTitle(resources.getString(R.string.title_string))
        updateDialog?.setIcon(R.drawable.vws)
        updateDialog?.setMessage(resources.getString(R.string.update_msg))
        updateDialog?.setButton(AlertDialog.BUTTON_POSITIVE, "Update") { dialog, which ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resources.getString(R.string.pkg_uri))))
            dialog.dismiss()
        }
        if (update_type == 0) {
            updateDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { dialog, which ->
                dialog.cancel()
            }
        } else if (update_type == 1) {
            updateDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit App") { dialog, which ->
                dialog.dismiss()
                finish()
            }
        }
        updateDialog?.setCancelable(false)
        updateDialog?.show()
    }

    /**
     * Reads the versionCode of the "com.priderel.vws" package, returning null when that package is
     * not found.
     */
    private fun currentVersion(): Int? {
        val pm = packageManager
        var pkgInfo: PackageInfo? = null
        try {
            pkgInfo = pm.getPackageInfo("com.priderel.vws", 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
            Log.e("PACKAGE", "not Found")
        }
        return if (pkgInfo != null) pkgInfo.versionCode else null
    }

    /**
     * Gson target for the update response; each property name matches its JSON key, and the
     * nullable strings are null when the server leaves a key out.
     */
    data class version(
            var android_version: Int,
            var ios_version: Float,
            var update_type: Int,
            var batch_id: String?,
            var transport_allocation_status: String?,
            var status: String?,
            var transport_module: String?,
            var myguardian_module: String?,
            var my_card_module: String?,
            var check_out_module: String?,
            var emp_attendance_module: String?,
            var notifications_module: String?,
            var my_device_module: String?,
            var mobile_index_page: String?,
            var more_module: String?,
            var market_module: String?,
            var lms_orientation: String?,
            var institute_latitude: String?,
            var institute_longitude: String?
    )

    /**
     * Shows a title-less, transparent-background dialog only when both one-touch fields are
     * non-empty. Enable re-checks them and stores both with IS_ONE_TOUCH_ENABLED. "Don't ask"
     * stores ONE_TOUCH_DONT_ASK, and cancel just closes.
     */
    private fun enableOneTouchLogin() {
        if (oneTouchUsername.length > 0 && oneTouchPassword.length > 0) {
            val alert = Dialog(this)
            val view = LayoutInflater.from(this).inflate(R.layout.cutom_dialog_layout, null, false)
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alert.setContentView(view)
            // Sets a fully transparent window background, so only the inflated layout's own shapes
            // are visible.
            alert.window!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
            val enable = view.findViewById<FancyButton>(R.id.enable_one_touch)
            val dontAsk = view.findViewById<FancyButton>(R.id.dont_ask_again)
            val close = view.findViewById<FancyButton>(R.id.cancel)
            view.findViewById<TextView>(R.id.dialog_description).text = resources.getString(R.string.no_credentials)
            enable.setOnClickListener {
                if (oneTouchUsername.length > 0 && oneTouchPassword.length > 0) {
                    sharedPreferences.edit()
                            .putString("ONE_TOUCH_USERNAME", this@WebViewActivity.oneTouchUsername)
                            .putString("ONE_TOUCH_PASSWORD", this@WebViewActivity.oneTouchPassword)
                            .putBoolean("IS_ONE_TOUCH_ENABLED", true)
                            .apply()
                    Toast.makeText(this@WebViewActivity, resources.getString(R.string.one_touch_success), Toast.LENGTH_LONG).show()
                } else
                    Toast.makeText(this@WebViewActivity, resources.getString(R.string.one_touch_error), Toast.LENGTH_LONG).show()
                alert.dismiss()
            }
            dontAsk.setOnClickListener {
                sharedPreferences.edit().putBoolean("ONE_TOUCH_DONT_ASK", true).apply()
                alert.dismiss()
            }
            close.setOnClickListener {
                alert.dismiss()
            }
            alert.show()
        }
    }

    /**
     * Logs in through the page using the stored one-touch credentials, only on KitKat and newer,
     * where evaluateJavascript exists. It acts only when both credentials are stored and the web
     * view is on the main root or the index page. It fills the username and password fields by id,
     * then submits the form that contains submit_button.
     */
    private fun tryThis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val username = sharedPreferences.getString("ONE_TOUCH_USERNAME", null)
            val password = sharedPreferences.getString("ONE_TOUCH_PASSWORD", null)
            if (username != null && password != null) {
                val indexPage = sharedPreferences.getString("INDEX_PAGE", "indexm.php")
                if (shoolini_web_view.url == Helper.MAIN_URL + "/" + indexPage || shoolini_web_view.url == Helper.MAIN_URL + "/") {
                    // Credentials are quoted as JS string literals so they cannot break out of the script
                    findViewById<WebView>(R.id.shoolini_web_view).evaluateJavascript("document.getElementById('username').value = " + JSONObject.quote(username)) { }
                    findViewById<WebView>(R.id.shoolini_web_view).evaluateJavascript("document.getElementById('password').value = " + JSONObject.quote(password)) { }
                    // Queued after the two field assignments, so the submit runs once both values
                    // are in place.
                    findViewById<WebView>(R.id.shoolini_web_view).evaluateJavascript("document.getElementById('submit_button').form.submit();") { }
                }
            }
        }
    }
}
