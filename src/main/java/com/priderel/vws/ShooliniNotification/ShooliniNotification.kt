/*
 * Fetches notifications over Volley and keeps only the types meant for the role saved in shared
 * preferences. It shows them through NotificationAdapter and opens a chosen body in a WebView
 * inside a bottom sheet. onCreate wires the adapter to the shared notificationData list and starts
 * the request, then sets up the sheet and the web view. The response refills that same list and
 * notifies the adapter. Back, home and the goBack icon first collapse an expanded sheet. Web file
 * choosers go out through startActivityForResult and come back through onActivityResult to the
 * stored valueCallback.
 */
package com.priderel.vws.ShooliniNotification

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.priderel.vws.DataObject.NotificationObject
import com.priderel.vws.R
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.Helper
import com.android.volley.Request
import com.android.volley.Response

import org.jetbrains.anko.toast

class ShooliniNotification : AppCompatActivity(), NotificationAdapter.NotificationListener {

    private lateinit var sharedPref : SharedPreferences
    private lateinit var notificationAdapter: NotificationAdapter

    /**
     * Pending file-chooser callback from the web view, kept until onActivityResult delivers a
     * result and clears it.
     */
    private var valueCallback: ValueCallback<Array<Uri>>?=null
    private var bottomSheetBehaviour: BottomSheetBehavior<*>?=null

    private var noteWeb: WebView?=null
    /**
     * The adapter holds this same list instance, so it must be changed in place (clear/add) and
     * never reassigned, or the adapter keeps showing the old list.
     */
    private var notificationData : MutableList<NotificationObject.Data> = mutableListOf()
    /**
     * Matched in onActivityResult to tell the file-picker result apart from other results.
     */
    private var PICKFILE_REQUEST_CODE = 101



    /**
     * A body starting with "<" is base64-encoded and loaded as HTML data, so the markup needs no
     * URL escaping. A body starting with http is loaded as a page. Either way the sheet expands.
     * Any other body does nothing here.
     */
    override fun onNotification(pos: Int) {
        if(notificationData[pos].body.startsWith("<")) {
            noteWeb?.loadData(Base64.encodeToString(notificationData[pos].body.toByteArray(), Base64.NO_PADDING), "text/html", "base64")
            bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        else if(notificationData[pos].body.startsWith("https")||notificationData[pos].body.startsWith("http")){
            noteWeb?.loadUrl(notificationData[pos].body)
            bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shoolini_notification)
        val mToolbar = findViewById<Toolbar>(R.id.recycler_toolbar)
        // This preferences file supplies CURRENT_NOTIFICATION_USER, which the response handler
        // uses to filter by role.
        sharedPref = getSharedPreferences("default",Context.MODE_PRIVATE)
        setSupportActionBar(mToolbar)
        if(supportActionBar!=null){
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        mToolbar.title = "Notifications"
        mToolbar.setTitleTextColor(Color.WHITE)
        notificationAdapter = NotificationAdapter(notificationData, this)
        val notificationRV = findViewById<RecyclerView>(R.id.notification_recyclerView)
        notificationRV.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        notificationRV.adapter = notificationAdapter

        makeNotificationRequest()

        // The !! throws if the layout lacks bottom_sheet. Starting collapsed and not hideable
        // keeps the sheet at its peek height until a body is opened.
        bottomSheetBehaviour = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet)!!)
        bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehaviour?.isHideable = false


        // The web view lives inside the bottom sheet, with JavaScript turned on for loaded pages.
        noteWeb = findViewById<LinearLayout>(R.id.bottom_sheet).findViewById<WebView>(R.id.notification_web)
        noteWeb?.settings?.javaScriptEnabled = true
        // The progress bar is shown when a page starts and hidden when it finishes or fails. A
        // failed lookup is only logged, so it never stops the page.
        noteWeb?.webViewClient = object : WebViewClient(){
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                try {
                    findViewById<ProgressBar>(R.id.loading_notification).visibility = View.VISIBLE
                }catch (ex : Exception){
                    ex.printStackTrace()
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                try {
                    findViewById<ProgressBar>(R.id.loading_notification).visibility = View.GONE
                }
                catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
            override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
            ) {
                // On a load error, an expanded sheet is collapsed before the toast, so the user is
                // not left facing a failed page.
                if(bottomSheetBehaviour!=null && bottomSheetBehaviour!!.state==BottomSheetBehavior.STATE_EXPANDED)
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_COLLAPSED
                Toast.makeText(this@ShooliniNotification,"Unable to load page right now! Please check internet connection and try again.",Toast.LENGTH_LONG).show()
                try {
                    findViewById<ProgressBar>(R.id.loading_notification).visibility = View.GONE
                }
                catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
        noteWeb?.setWebChromeClient(object : WebChromeClient(){
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is stored for onActivityResult. Returning true tells the WebView
                // the app will answer it.
                valueCallback = filePathCallback
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.type = "*/*"
                startActivityForResult(i,PICKFILE_REQUEST_CODE)
                return true
            }
        })
        // Downloads are handed to any app that views the URL. If none exists, startActivity
        // throws, and that is caught here and turned into a toast.
        noteWeb?.setDownloadListener(object : DownloadListener{
            override fun onDownloadStart(
                    url: String?,
                    userAgent: String?,
                    contentDisposition: String?,
                    mimetype: String?,
                    contentLength: Long
            ) {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                }catch (ex: Exception){
                    toast("No App found to open this kind of file.")
                    ex.printStackTrace()
                }
            }
        })

        bottomSheetBehaviour?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            // Dragging the sheet snaps it back to expanded
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging is the only state change handled, so a user drag never pulls the sheet
                // down.
                if(newState == BottomSheetBehavior.STATE_DRAGGING)
                    bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
            }

        })
        // The goBack icon only collapses an expanded sheet and never leaves the activity.
        findViewById<ImageView>(R.id.goBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View?) {
                if (bottomSheetBehaviour!=null && bottomSheetBehaviour!!.state== BottomSheetBehavior.STATE_EXPANDED){
                    bottomSheetBehaviour?.state= BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        })
    }

    /**
     * The first back press collapses an expanded sheet; only when the sheet is not expanded does
     * back leave the activity.
     */
    override fun onBackPressed() {
        if(bottomSheetBehaviour!=null && bottomSheetBehaviour!!.state== BottomSheetBehavior.STATE_EXPANDED){
            bottomSheetBehaviour?.state= BottomSheetBehavior.STATE_COLLAPSED
            return
        }
        super.onBackPressed()
    }

    /**
     * Home/up follows the same rule as back and returns true to consume the event when it only
     * collapsed the sheet.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!=null && item.itemId == android.R.id.home){
            if (bottomSheetBehaviour!=null && bottomSheetBehaviour!!.state== BottomSheetBehavior.STATE_EXPANDED){
                bottomSheetBehaviour?.state= BottomSheetBehavior.STATE_COLLAPSED
                true
            }
            else{
                super.onOptionsItemSelected(item)
            }
        } else{
            super.onOptionsItemSelected(item)
        }
    }

    fun makeNotificationRequest(){
        // The dialog is shown just before the request is queued, and each listener dismisses it.
        val dialog = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .text(resources.getString(R.string.loading_string))
            .fadeColor(Color.DKGRAY).build()
        val notificationRequest = GsonRequest(Request.Method.GET, Helper.NOTI_APP_URL, NotificationObject::class.java, null, null,
            Response.Listener<NotificationObject> {
                try {
                    dialog?.dismiss()
                    // Clearing first means a repeated request replaces the entries instead of
                    // duplicating them.
                    notificationData.clear()
                    if(it!=null){
                        // "both" is used when no role is stored, and any role other than "user" or
                        // "emp" keeps only type "0". For example, with role "emp", entries typed
                        // "0", "1", "2" keep "0" and "2".
                        val current = sharedPref.getString("CURRENT_NOTIFICATION_USER", "both")
                        val size = it.data.size
                        // Type "0" is for everyone; "1" only for users, "2" only for employees
                        for(i in 0 until size){
                            if(current=="user"&&(it.data[i].msg_type=="0"||it.data[i].msg_type=="1"))
                                notificationData.add(it.data[i])
                            else if(current=="emp"&& (it.data[i].msg_type=="0"||it.data[i].msg_type=="2"))
                                notificationData.add(it.data[i])
                            else if(it.data[i].msg_type=="0")
                                notificationData.add(it.data[i])
                        }
                        // The adapter shares this list, so a single notify after the loop redraws
                        // all rows.
                        notificationAdapter.notifyDataSetChanged()
                    }
                }
                catch (ex: Exception){
                    // A failure while filtering is only logged. The dialog is already dismissed,
                    // and the list may hold a partial set.
                    ex.printStackTrace()
                }
            },
            Response.ErrorListener {
                // On a network or parse error, the current list is left unchanged.
                dialog.dismiss()
                it.printStackTrace()
                toast("No notification available at this moment")
            })
        dialog?.show()
        VolleySingleton.getInstance(this).addToRequestQueue(notificationRequest)
    }

    /**
     * A picked item's URI is returned as a one-element array. With no data or no URI, null is
     * passed instead. The callback is then cleared so the next chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode==PICKFILE_REQUEST_CODE){
            try {
                if(this.valueCallback!=null){
                    var results :Array<Uri>? = null
                    if(data!=null){
                        val dataString = data.dataString
                        if(dataString!=null){
                            val uri = Uri.parse(dataString)
                            results = arrayOf(uri)
                        }
                    }
                    valueCallback?.onReceiveValue(results)
                    this.valueCallback = null
                }
            }catch (ex: Exception){
                ex.printStackTrace()
                toast("Unable to select image from here..")
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data)
    }
}
