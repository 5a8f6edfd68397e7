/*
 * Runs an embedded barcode scanner screen: a CaptureManager drives decoding for the
 * DecoratedBarcodeView, and the activity forwards its resume, pause, destroy and save-state
 * callbacks to it. When the launching intent carries a RESULT extra, that text is shown in a
 * dialog before scanning starts. The back key only shows a toast, so the done button is the in-app
 * way to leave; it records DONE_CLICKED in the default shared preferences and then finishes.
 */
package com.priderel.vws.Examination

import android.content.DialogInterface
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.priderel.vws.R
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

class ExaminationScanner : AppCompatActivity() {

    /**
     * Created in onCreate, so every lifecycle callback that uses it relies on onCreate having run
     * first.
     */
    private lateinit var manager: CaptureManager
    private lateinit var decoratedView: DecoratedBarcodeView
    /**
     * Kept so the result dialog can be closed in onPause and onDestroy; it stays null when no
     * RESULT extra arrived.
     */
    private var alertDialog:AlertDialog?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_examination_scanner)
        val statusView = findViewById<TextView>(R.id.zxing_status_view)
        statusView.visibility = View.GONE;
        val doneBtnAtt = findViewById<FancyButton>(R.id.attendance_done)
        doneBtnAtt.visibility = View.VISIBLE
        val mActionBarToolbar = findViewById<Toolbar>(R.id.exam_scanner_toolbar)
        setSupportActionBar(mActionBarToolbar)
        if (supportActionBar != null) {
        }
        val data=intent
        if (data != null) {
            // When present, the RESULT text becomes the dialog title; when absent, only an error
            // is logged and scanning still starts.
            var result=data.getStringExtra("RESULT")
            if(result != null){
                showDialogBox(result)
            }else{
                Log.e("Error","0")
            }
        }else{
            Log.e("Error","1")
        }
        decoratedView = findViewById<DecoratedBarcodeView>(R.id.exam_custom_scanner)
        manager = CaptureManager(this, decoratedView)
        // The manager reads its settings from the same intent and any saved state before decode()
        // begins decoding.
        manager.initializeFromIntent(intent, savedInstanceState)
        manager.decode()

        val btn: FancyButton = findViewById<FancyButton>(R.id.attendance_done)
        btn.setOnClickListener {
            // The flag is written with apply(), which stores it in the background, just before
            // finish() closes the screen.
            val prefs= PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().putBoolean("DONE_CLICKED",true).apply()
            finish()
        }
    }

    /**
     * Both buttons only dismiss the dialog; neither one changes the scanner or the stored
     * preferences.
     */
    private fun showDialogBox(result:String){
        val dialogBuilder=AlertDialog.Builder(this)
        dialogBuilder.setIcon(resources.getDrawable(R.drawable.vws))
        dialogBuilder.setTitle(result)
        dialogBuilder.setPositiveButton("Next",{dialog: DialogInterface, i: Int ->
            dialog.dismiss()
        })
        dialogBuilder.setNegativeButton("Close",{dialog: DialogInterface, i: Int ->
            dialog.dismiss()
        })
        alertDialog=dialogBuilder.create()
        alertDialog?.show()
    }

    override fun onResume() {
        super.onResume()
        manager.onResume()
    }

    override fun onPause() {
        // Closing the dialog before pausing means it is not shown again when the scanner resumes.
        alertDialog?.dismiss()
        super.onPause()
        manager.onPause()

    }


    override fun onDestroy() {
        alertDialog?.dismiss()
        super.onDestroy()
        manager.onDestroy()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The manager stores its own state in the bundle, which initializeFromIntent receives back
        // after the activity is recreated.
        manager.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        toast("Please press done button to go back!")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view handles key events first; only keys it does not consume reach the
        // default handling.
        return decoratedView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
