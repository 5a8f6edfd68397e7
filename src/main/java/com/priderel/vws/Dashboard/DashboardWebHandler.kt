/*
 * Hosts a JavaScript-enabled WebView that shows the URL from the "executeUrl" extra, or
 * Helper.WEB_URL when none is given, under a bottom navigation bar rebuilt into Home and an
 * optional Notifications entry. A single WebViewClient shows a blocking spinner when each page
 * starts and hides it when the page finishes or fails, loading a bundled error page on failure.
 * When the page asks for a file, the callback is kept in valueCallback and answered in
 * onActivityResult once the system content picker returns. Downloads go to another app through
 * ACTION_VIEW, and the back key walks WebView history before leaving the activity.
 */
package com.priderel.vws.Dashboard

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.priderel.vws.R
import com.priderel.vws.ShooliniNotification.ShooliniNotification
import com.priderel.vws.Utils.BottomNavigationHelper
import com.priderel.vws.Utils.Helper
import com.kaopiz.kprogresshud.KProgressHUD

import kotlinx.android.synthetic.main.activity_dashboard_web_handler.*

import org.jetbrains.anko.toast
import org.jetbrains.anko.startActivity

class DashboardWebHandler : AppCompatActivity() {

    /**
     * Pending file-upload callback from the page; set in onShowFileChooser and set back to null
     * after onActivityResult answers it, so one request gets one reply.
     */
    private var valueCallback: ValueCallback<Array<Uri>>? = null
    private var url : String = Helper.WEB_URL
    private val TAG = this.javaClass.simpleName
    /**
     * Request code that lets onActivityResult tell the picker's result apart from other results.
     */
    private var PICKFILE_REQUEST_CODE: Int = 101
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_web_handler)

        val receivedUrl = intent.getStringExtra("executeUrl")
        // The extra overrides the default only when present, so launching without it opens
        // Helper.WEB_URL.
        if(receivedUrl!= null) url = receivedUrl
        
        // After the settings item is removed, the first two remaining items are relabelled, so the
        // menu must still hold at least two items here.
        custom_nav.menu.removeItem(R.id.action_settings)
        custom_nav.menu.getItem(0).icon = resources.getDrawable(R.drawable.ic_home_white_24dp)
        custom_nav.menu.getItem(0).title = "Home"
        custom_nav.menu.getItem(1).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
        custom_nav.menu.getItem(1).title = "Notifications"
        // Stored as a string, and a missing value falls back to "0", so the Notifications item is
        // hidden unless the preference holds something other than "0".
        val notification = getSharedPreferences("default", MODE_PRIVATE).getString("NOTIFICATION_MODULE_SHOULD_VISIBLE", "0")

        val menu = custom_nav.menu
        if (notification == "0") {
            // Removing only when present and adding only when absent keeps the item from being
            // duplicated or removed twice.
            if (menu.findItem(R.id.action_navigation_dash) != null) {
                custom_nav.menu.removeItem(R.id.action_navigation_dash)
                BottomNavigationHelper.removeShiftMode(custom_nav)
            }
        } else {
            if (menu.findItem(R.id.action_navigation_dash) == null) {
                // Order 1 places the re-added item after Home.
                val notificationMenuItem = menu.add(Menu.NONE, R.id.action_navigation_dash, 1, "Notifications")
                notificationMenuItem.icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
                notificationMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT or MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        
        dashboard_web_view.settings.javaScriptEnabled = true
        dashboard_web_view.loadUrl(url)
        dashboard_web_view.webViewClient = object : WebViewClient(){
            // One spinner is shared by all three callbacks of this client, and it is not
            // cancellable, so the user waits until the page finishes or fails.
            val hud = KProgressHUD.create(this@DashboardWebHandler)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(resources.getString(R.string.loading_string))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                try{
                    hud.dismiss()
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // The error page is itself a page load, so it starts the spinner again and its own
                // onPageFinished dismisses it.
                dashboard_web_view.loadUrl("file:///android_asset/dashboard_error.html")
                try{
                    hud.dismiss()
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, url)
                try{
                    hud.show()
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            
        }
        dashboard_web_view.webChromeClient = object: WebChromeClient(){
            // Returning true tells the WebView that the result will come later through
            // filePathCallback.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                valueCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    // Accepts any MIME type.
                    type = "*/*"
                }
                startActivityForResult(intent, PICKFILE_REQUEST_CODE)
                return true
            }
        }
        dashboard_web_view.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                // If no installed app handles the URL, startActivity throws, and the catch shows a
                // toast instead.
                val i = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
                startActivity(i)
            }catch (ex: Exception){
                toast("No App found to open this kind of file.")
                ex.printStackTrace()
            }
        }


        custom_nav.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Matching is by title, so these strings must match the titles set above ("Home"
                // and "Notifications").
                when(item.title){
                    "Home" -> {
                        // Home closes this screen and returns to whatever launched it.
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                    }
                    "Notifications" -> {
                        startActivity<ShooliniNotification>()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                    }
                }
                // Returning true lets the tapped item show as selected.
                return true
            }
        })
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == PICKFILE_REQUEST_CODE) {
            try {
                if (valueCallback != null) {
                    // When the picker returns no data, for example after a cancel, null is passed
                    // on to report that nothing was chosen.
                    var results: Array<Uri>? = null
                    val dataString = data?.dataString
                    if (dataString != null) results = arrayOf(Uri.parse(dataString))
                    valueCallback?.onReceiveValue(results)
                    valueCallback = null
                }
            }catch (ex: Exception){
                ex.printStackTrace()
                toast("Unable to select image from here..")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The same slide animation is used when leaving through pause or destroy as when
        // navigating from the bar.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onDestroy()
    }

    override fun onPause() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        super.onPause()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back moves through the WebView's history first, and only closes the activity when there
        // is nothing to go back to.
        return if (keyCode == KeyEvent.KEYCODE_BACK && dashboard_web_view.canGoBack()) {
            dashboard_web_view.goBack()
            true
        } else super.onKeyDown(keyCode, event)
    }
}
