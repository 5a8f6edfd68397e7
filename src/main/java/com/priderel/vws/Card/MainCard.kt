/*
 * Shows a stored identity card from the "default" SharedPreferences and hosts a bottom navigation
 * bar with a sliding action panel. regenerateCard posts the username to Helper.CARD_URL and saves
 * the returned profile and transport fields. It then starts RefreshCodesTask, which encodes the
 * bar and QR images into preferences, stamps DATE_GENERATED and calls initialize to repaint the
 * views. onResume uses diff to compare DATE_GENERATED with today; when the days differ, it
 * rebuilds only the QR code, with no network call. Scanner results from onActivityResult go
 * through connectWithLibrary to a background "issue" task and end in a ScannerFragment bottom
 * sheet.
 */
package com.priderel.vws.Card

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import cc.cloudist.acplibrary.ACProgressConstant
import cc.cloudist.acplibrary.ACProgressFlower

import com.priderel.vws.About.About
import com.priderel.vws.Activity.ScannerFragment
import com.priderel.vws.Dashboard.DashboardMyShoolini
import com.priderel.vws.Dashboard.DashboardWebHandler
import com.priderel.vws.DataObject.CardObject
import com.priderel.vws.MyGuardian.Activity.Guardian
import com.priderel.vws.MyGuardian.Activity.GuardianSlides
import com.priderel.vws.R
import com.priderel.vws.ShooliniNotification.ShooliniNotification
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.TrackMap
import com.priderel.vws.Util
import com.priderel.vws.Utils.AsyncGeneric
import com.priderel.vws.Utils.BottomNavigationHelper
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.ShooliniTaskManager
import com.priderel.vws.Utils.SimpleGestureFilter
import com.priderel.vws.WebViewActivity
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.yalantis.taurus.PullToRefreshView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main_card.*

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Implements SimpleGestureListener, but onSwipe and onDoubleTap are empty, so detected gestures
 * currently change nothing on screen.
 */
class MainCard : AppCompatActivity(),SimpleGestureFilter.SimpleGestureListener {
    /**
     * Receives every touch event from dispatchTouchEvent and reports gestures back to this
     * activity.
     */
    private lateinit var detector: SimpleGestureFilter

    /**
     * Set by the pull-to-refresh listener so that regenerateCard skips its own progress dialog
     * while the refresh view shows a spinner; regenerateCard clears it again.
     */
    private var isRefreshing: Boolean = false

    /**
     * Toggled only by animate; true means the panel and nav bar are at their resting translation.
     */
    var isPanelDown: Boolean = true;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_card);



        detector = SimpleGestureFilter(this, this)

        // View.setElevation exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            //REMOVE ELEVATION
            val p = this.findViewById<BottomNavigationView>(R.id.custom_nav_web)
            p.setElevation(0f)
        }

        // Both hg and hg1 flip the same card view, so either side can be tapped to turn it.
        hg.setOnClickListener {
           myFlipView.flipTheView(true)

        }
        hg1.setOnClickListener {
            myFlipView.flipTheView(true)

        }


        BottomNavigationHelper.removeShiftMode(findViewById(R.id.custom_nav_web) as BottomNavigationView)



        btn_instagram11_web.setIconResource(R.drawable.card_refresh)
        textView151_web.text = "Refresh card"


        // Fills the card views from preferences and attaches the panel button listeners; this must
        // run before any refresh, because RefreshCodesTask calls it again afterwards.
        initialize()

        val shared_pref = getSharedPreferences("default", Context.MODE_PRIVATE);


        // Items are told apart by their title text, and an item with an empty title toggles the
        // panel. The listener returns true for every title, so any item is shown as selected.
        custom_nav_web.setOnNavigationItemSelectedListener { p ->

            if(p.title == ""){
                animate()
            }
            else if(p.title == "Notifications"){
                Log.e("THis condition","is satisied so iam triggering this event as it can cauuse liner distrubution of failure")
                startActivity<ShooliniNotification>()
            }else if(p.title == "Shuttle"){
                startActivity<TrackMap>()
            }
            else if(p.title == "Home"){
                startActivity<DashboardMyShoolini>()
            }else if(p.title == "Checkout Book" ) {
                // Needs a non-empty MAIN_USERNAME. It sets ISCHECKOUT before opening
                // WebViewActivity and then finishes this activity, so back navigation does not
                // return here.
                if (!shared_pref.getString("MAIN_USERNAME", "").equals("")) {
                    shared_pref.edit().putBoolean("ISCHECKOUT", true).apply();
                    startActivity<WebViewActivity>();
                    finish()

                } else {
                    toast("Please login first...")
                }
            }




            true
        }

        // Pull-to-refresh: with a logged-in user it raises isRefreshing before calling
        // regenerateCard, so the extra dialog stays hidden; without a user it stops the spinner at
        // once.
        this.card_main_refresh.setOnRefreshListener({

            if(!shared_pref.getString("MAIN_USERNAME", "").equals("")){
                isRefreshing = true;
                regenerateCard()
                this.card_main_refresh.setRefreshing(true)
            }else{
                this.card_main_refresh.setRefreshing(false)
                toast("Please login first....")
            }


        })

        // Opens the market page in DashboardWebHandler and also toggles the panel through animate.
        market_button.setOnClickListener {
            val intent = Intent(this,DashboardWebHandler::class.java)
            intent.putExtra("executeUrl",Helper.MARKET_URL);
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right)
        animate()
        }

        Log.e("The height of view ",const_layout_hgt.height.toString())
        // Default panel geometry is 60 dp tall with a -59 dp bottom margin; exceptionOccur may
        // replace it with 120/-119 when the guardian button stays visible.
        updateControls(-59,60)



        exceptionOccur(shared_pref)
    }

    /**
     * Each module flag hides its controls only when it is exactly "0"; a missing (null) or any
     * other value leaves them visible. A visible guardian button also switches the panel to the
     * taller 120 dp layout.
     */
    private fun exceptionOccur(shared_pref: SharedPreferences) {
        val guardian = shared_pref.getString("MYGUARDIAN_MODULE_SHOULD_VISIBLE",null)
        val device = shared_pref.getString("MYDEVICE_MODULE_SHOULD_VISIBLE",null)
        val market = shared_pref.getString("MARKET_MODULE_SHOULD_VISIBLE",null)


        Helper().exceptionOccur(shared_pref,custom_nav_web)
        if( device != null && device == "0")
        {
            btn_device11_web.visibility = View.GONE
            textView178_web.visibility = View.GONE

        }
        if( guardian != null && guardian == "0" )
        {
            btn_sync11_web.visibility = View.GONE
            textView88_web.visibility = View.GONE
        }else{
            updateControls(-119,120);
        }
        if( market != null && market == "0" )
        {
          market_button.visibility = View.GONE
            market_label.visibility = View.GONE
        }

    }

    /**
     * Builds fresh LayoutParams rather than editing the current ones, placing hello11_web below
     * card_main_refresh. Both values are in dp and are converted with Helper.dpToPx, for example
     * height 60 with margin -59.
     */
    private fun updateControls(margin:Int,height:Int) {
        val panelParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.dpToPx(height,this))
        panelParams.addRule(RelativeLayout.BELOW,R.id.card_main_refresh)
        panelParams.setMargins(0,0,0, Helper.dpToPx(margin,this));

        hello11_web.layoutParams = panelParams
    }


    override fun onSwipe(direction: Int) {

    }

    override fun onDoubleTap() {
    }

    /**
     * Every touch goes to the gesture detector first, and then through normal dispatch, so gesture
     * detection never stops events from reaching the views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        this.detector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Card views are filled only when CARD_GENERATED is true; otherwise a toast is shown. The
     * click listeners are set in both cases, and each later call replaces them.
     */
    private fun initialize() {


        val shredpref = getSharedPreferences("default",Context.MODE_PRIVATE);




        if(shredpref.getBoolean("CARD_GENERATED",false)){






            val userCode =  shredpref.getString("MAIN_USERNAME","");

            // The code is shown upper-cased, matching the upper-cased text RefreshCodesTask
            // encodes into the QR image.
            user_code.text    =   userCode.toUpperCase();
            user_name.text  =   shredpref.getString("USERNAMECOMPLETE","");
            valid_upto.text  =   "Valid Up to "+shredpref.getString("VALIDITY","")



            // An empty stored string decodes to an empty array.
            var imageBytes = Base64.decode( shredpref.getString("PHOTODATA",""), Base64.DEFAULT);
            var imageBytesBar = Base64.decode( shredpref.getString("BAR_CODE",""), Base64.DEFAULT);
            var imageBytesQr = Base64.decode( shredpref.getString("QR_CODE",""), Base64.DEFAULT);



            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, including an
            // empty array, so a missing image yields a null bitmap.
            var decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size);
            var decodedImageBar = BitmapFactory.decodeByteArray(imageBytesBar, 0, imageBytesBar.size);
            var decodedImageQr = BitmapFactory.decodeByteArray(imageBytesQr, 0, imageBytesQr.size);






            // An empty PHOTODATA shows the user_card placeholder instead of the null decoded
            // bitmap.
            if(shredpref.getString("PHOTODATA","") == "")
                user_image.setImageResource(R.drawable.user_card)
            else
                user_image.setImageBitmap(decodedImage)

            // The front image view receives the bar code bitmap; the QR bitmap is used only on the
            // back side.
            qrImage.setImageBitmap(decodedImageBar)



            val pass_desig  =   shredpref.getString("TRAN_DESIG","");
            val pass_mob    =   shredpref.getString("TRAN_MOB","");
            val pass_dest   =   shredpref.getString("TRAN_DEST","");
            val pass_val    =   shredpref.getString("TRAN_VAL","");



            // The back (transport) side is filled only when all four transport fields are
            // non-empty. If any one is empty, the fields are cleared, the labels are made
            // invisible and the avail drawable replaces the QR image.
            if(

                    (pass_val.length>0   &&  pass_desig.length>0  &&  pass_mob.length>0 &&   pass_dest.length > 0  )

            ){
                textView9.visibility =  View.VISIBLE
                textView13.visibility =  View.VISIBLE
                valid_back.visibility= View.VISIBLE
                qr_code_back.setImageBitmap(decodedImageQr)
                name.text = userCode+" ("+pass_desig+")"
                designation.text = shredpref.getString("USERNAMECOMPLETE","")
                pickup.text = pass_dest
                phone_no.text = pass_mob
                valid_back.text = "Valid upto $pass_val";


            }else{
                name.text = ""
                designation.text   =  ""
                pickup.text = ""
                valid_back.text = ""

                textView9.visibility  = View.INVISIBLE;
                textView13.visibility = View.INVISIBLE;
                valid_back.visibility = View.INVISIBLE;

                qr_code_back.setImageResource(R.drawable.avail)
            }








        }

        else{
            Toast.makeText(this,"Your card is not generated yet! Login first or Concern with IT department",Toast.LENGTH_LONG).show()
        }


        //SYNC FUNCTION
        btn_sync11_web.setOnClickListener {

            val shrPref =  getSharedPreferences("default",Context.MODE_PRIVATE)
            Log.i("THE FIRST_TIME_GUARDIAN"," => "+shrPref.getBoolean("FIRST_TIME_GUARDIAN",false))
            // FIRST_TIME_GUARDIAN defaults to false, so a user without the flag sees
            // GuardianSlides; once it is true, Guardian opens directly.
            if(!shrPref.getBoolean("FIRST_TIME_GUARDIAN",false))
                startActivity<GuardianSlides>()
            else
                startActivity<Guardian>()

        }


        btn_device11_web.setOnClickListener {
            startActivity<About>();
        }



        // The panel is toggled first and the card is regenerated only for a logged-in user, so a
        // logged-out tap still moves the panel.
        btn_instagram11_web.setOnClickListener {
            animate()
            if(!getSharedPreferences("default",Context.MODE_PRIVATE).getString("MAIN_USERNAME","").equals("")){
                regenerateCard()
            }else{
                toast("Please login first....")
            }

        }
    }




    companion object {


         /**
          * The arguments are positional: 0 is a Context that must be a MainCard for onPostExecute,
          * 1 the user code, 2 the progress dialog, 3 a Boolean for rebuilding the bar code and 4
          * the PullToRefreshView.
          */
         class  RefreshCodesTask : AsyncTask<Any?, Void,Array<Any?>>(){





            override fun doInBackground(vararg options: Any?): Array<Any?> {
                try {



                    val shared_pref = (options[0] as Context).getSharedPreferences("default",Context.MODE_PRIVATE);
                    val formatter = SimpleDateFormat("MM/dd/yyyy",Locale.getDefault());
                    val formatter2 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


                    val editor  =   shared_pref.edit();



                    // The bar code is rebuilt only when flag 3 is true. The QR code is always
                    // rebuilt from the upper-cased text, so the onResume path (false) keeps the
                    // stored bar code.
                    if( (options[3] as Boolean)  ==  true){

                        val convertBar  =    Util.TextToImageEncodeBar((options[1] as String),options[0] as Context)
                        editor.putString("BAR_CODE",convertBar)
                    }

                    val convert     =    Util.TextToImageEncodeQr((options[1] as String).toUpperCase(),options[0] as Context)
                    editor.putString("QR_CODE",convert)

                    // DATE_GENERATED is written as today's "MM/dd/yyyy" string, which diff later
                    // reads back to decide whether the codes need rebuilding.
                    editor.putBoolean("CARD_GENERATED",true)
                    editor.putString("DATE_GENERATED",formatter.format(System.currentTimeMillis()))
                    editor.apply()


                    (options[2] as ACProgressFlower).dismiss()

                    (options[0] as Context).runOnUiThread{

                        ((options[4] as PullToRefreshView)).setRefreshing(false)

                    }


                }catch (ex: Exception){
                    // Failures are printed but not rethrown, so the same options still reach
                    // onPostExecute.
                    ex.printStackTrace()
                }


                return options as Array<Any?>;
            }

            /**
             * Runs on the main thread. It dismisses the dialog again, repaints through initialize
             * using element 0 cast to MainCard, and shows the success toast even when
             * doInBackground hit an exception.
             */
            override fun onPostExecute(result: Array<Any?>?) {
                (result?.get(2) as ACProgressFlower).dismiss()
                (result!![0] as MainCard).initialize()
                (result!![0] as Context).toast("Card refreshed successfully")

            }


        }




    }


    /**
     * Posts the upper-cased, trimmed username with "updte" set to "1". A non-null response stores
     * the names joined by single spaces, for example "A", "B", "C" become "A B C", along with
     * validity, photo and transport fields. A null response or a Volley error stops the refresh
     * spinner, closes the dialog and shows a toast.
     */
    fun regenerateCard(){
try {

    val dialog = ACProgressFlower.Builder(this)
            .direction(ACProgressConstant.DIRECT_CLOCKWISE)
            .themeColor(Color.WHITE)
            .text(resources.getString(R.string.loading_string))
            .fadeColor(Color.DKGRAY).build()
    val shared_pref = getSharedPreferences("default", Context.MODE_PRIVATE);
    val main_name = shared_pref.getString("MAIN_USERNAME", "")

    var params: HashMap<String, String> = HashMap()
    params.put("username", main_name.toUpperCase().trim())
    params.put("updte", "1")
    Log.e("CARD URL", main_name + " " + Helper.CARD_URL);
    val gsonRequest1 = GsonRequest<CardObject>(
            Request.Method.POST,
            Helper.CARD_URL, CardObject::class.java, params, null,
            Response.Listener<CardObject> { response ->

                if (response != null) {

                    val editor = shared_pref.edit()
                    editor.putString("USERNAMECOMPLETE", response.firstName + " " + response.middleName + " " + response.lastName);
                    editor.putString("VALIDITY", response.validity)
                    editor.putString("PHOTODATA", response.photoData)
                    editor.putString("TRAN_DESIG", response.transportData.designation)
                    editor.putString("TRAN_MOB", response.transportData.mobile)
                    editor.putString("TRAN_DEST", response.transportData.destination)
                    editor.putString("TRAN_VAL", response.transportData.transportValidity)
                    editor.apply();

                    // Only after the profile fields are saved does RefreshCodesTask rebuild both codes and
                    // refresh the views.
                    if (main_name != null)
                        // Passes true, so both the bar code and the QR code are rebuilt for the
                        // new profile.
                        RefreshCodesTask().execute(this, main_name.toUpperCase(), dialog, true, card_main_refresh)

                } else {

                    card_main_refresh.setRefreshing(false)
                    dialog.dismiss();

                    this.toast("Error in creating card...")

                }

            }, Response.ErrorListener { error ->
        card_main_refresh.setRefreshing(false)
        dialog.dismiss()
        error.printStackTrace()
        this.toast("Error in creating card...")
    })

    // The button path shows the dialog; the pull-to-refresh path instead uses up the isRefreshing
    // flag and resets it.
    if (!isRefreshing)
        dialog.show()
    else
        isRefreshing = false

    // Volley delivers both listeners on the main thread, so they can touch views directly.
    VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest1);
} catch (ex: Exception) {
    Log.e("Exception card", "Occured");
    ex.printStackTrace();
}

    }

    /**
     * This check also runs on the first resume after onCreate. When diff is true, only the QR code
     * is regenerated from the stored username and no profile data is fetched.
     */
    override fun onResume() {
        super.onResume()
        //DATE DIFFERENCE

        if (diff()) {

            //MEANS CARD HAS TO BE REGENRATE
            val dialog = ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text(resources.getString(R.string.loading_string))
                    .fadeColor(Color.DKGRAY).build()
            val shared_pref = getSharedPreferences("default", Context.MODE_PRIVATE);
            val main_name = shared_pref.getString("MAIN_USERNAME", "")

            dialog.show();

            RefreshCodesTask().execute(this, main_name, dialog, false, card_main_refresh)


        }


    }

    /**
     * Returns true when the stored DATE_GENERATED day is before or after today, and false when
     * they match. A missing or unparsable stored string throws, is caught and gives false, so no
     * rebuild happens. For example, a code generated yesterday gives before() true, so the result
     * is true.
     */
    private fun diff(): Boolean {
        val shared_pref = getSharedPreferences("default", Context.MODE_PRIVATE);
        val formatter = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());








        try {
            val date1 = Date(shared_pref.getString("DATE_GENERATED", ""));
            // Formatting and then parsing the current time truncates it to local midnight, so it
            // can equal the midnight date parsed from the stored string.
            val date2 = formatter.parse(formatter.format(System.currentTimeMillis()))


            Log.e("Date are => ", date1.toString() + " and " + date2.toString());



            if (date1.before(date2)) {
                Log.e("previoue","ye")

                return  true



            }else if (date1.after(date2)) {
                Log.e("previoue","ye")

                return  true

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }



        return false;
    }


    /**
     * isPanelDown is true while the panel is at rest. The first call slides the nav bar and the panel up by
     * the panel height less 10 px, and the next call slides them back.
     */
    private fun animate() {
        // Slides both views up by the panel height less 10 px; a 120 px panel moves up 110 px. The
        // panel stays white while raised.
        if (isPanelDown) {
            isPanelDown = false;



            Log.e("DIN Dhal Jaye => ",hello11_web.height.toString())


            hello11_web.setBackgroundColor(resources.getColor(R.color.White))
            custom_nav_web.animate().translationY(-hello11_web.height.toFloat() + 10f).setDuration(280)
            hello11_web.animate().translationY(-hello11_web.height.toFloat() + 10f).setDuration(280);





        } else {
            isPanelDown = true;
            custom_nav_web.animate().translationY(0f).setDuration(280)
            hello11_web.animate().translationY(0f).setDuration(280);


            // The 280 ms delay equals the slide duration, so the primary colour returns only once
            // the panel is back in place.
            Handler().postDelayed({
                hello11_web.setBackgroundColor(resources.getColor(R.color.colorPrimary))


            }, 280)


        }
    }




    /**
     * IntentIntegrator parses only its own scan request codes and returns null for others, which
     * go to super. A cancelled scan gives null contents and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        var result : IntentResult? =  IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if(result!=null)
        {
            if(result.contents!=null)
            {

                Log.e("Content => ",result.contents);

                connectWithLibrary(result.contents);


            }

        }
        else{
            super.onActivityResult(requestCode, resultCode, data)

        }



    }

    /**
     * Requires the "USERNAME" key, which is separate from MAIN_USERNAME used elsewhere. It sends
     * the scanned contents and the username to the "issue" task and shows the progress dialog
     * until that task calls back.
     */
    private fun connectWithLibrary(contents: String) {
        val shared_pref     =   getSharedPreferences("default",Context.MODE_PRIVATE);
        var  username  = shared_pref.getString("USERNAME",null);
        if(username != null){
            val dialog = ACProgressFlower.Builder(this)
                    .direction(ACProgressConstant.DIRECT_CLOCKWISE)
                    .themeColor(Color.WHITE)
                    .text(resources.getString(R.string.loading_string))
                    .fadeColor(Color.DKGRAY).build()

            dialog.show();

            //REQUEST BARCODE CONNECTION
            ShooliniTaskManager<String>("issue", object : AsyncGeneric {
                override fun <T> onTaskCompleted(result: T?) {
                    try{

                        // The dialog is dismissed before the result is checked, so it closes even
                        // on a null result.
                        dialog.dismiss();
                        if(result != null){
                            // The result text is parsed as JSON into WebViewActivity.Library, and
                            // the bottom sheet receives it through libraryArguments.
                            val library = Gson().fromJson(result.toString(),WebViewActivity.Library::class.java)


                            val bottomSheet = ScannerFragment();
                            if(library.error != true || library.error == true){
                                bottomSheet.arguments     =   libraryArguments(library,false)
                                bottomSheet.show(supportFragmentManager,bottomSheet.tag)
                            }

                        }


                    }catch(ex: Exception){
                        dialog.dismiss();
                        ex.printStackTrace()
                    }

                }
            }).execute(contents,username)

        }
        else{

            toast("Please login first");
        }


    }

    /**
     * Stores the library object under the "LIBRARY" key as a Serializable for ScannerFragment.
     */
    private fun libraryArguments(lib: WebViewActivity.Library?, error: Boolean): Bundle? {
        var bm =    Bundle();
        bm.putSerializable("LIBRARY",lib);
        return bm;
    }

}
