/*
 * Runs a barcode scanner screen built on the ZXing capture library. onCreate sets up the toolbar,
 * shows the user name saved under "MAIN_USERNAME" in the "default" preferences, and wires the
 * DecoratedBarcodeView to a CaptureManager that reads its scan options from the launching intent
 * and starts decoding. After that, the lifecycle callbacks and the saved-state callback pass
 * straight through to the manager, and key presses reach the barcode view before the activity's
 * default handling.
 */
package com.priderel.vws.Activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.widget.TextView
import com.priderel.vws.R
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/*
    CUSTOM SCANNER BASED ON ZXING
 */
class Scanner : AppCompatActivity(),DecoratedBarcodeView.TorchListener {

    /*
        DecoratedBarcodeView - view of intially bedded CaptureView with some extra props like
        scanner line and different labels instruction etc.
     */
    private lateinit var decoratedView: DecoratedBarcodeView
    /**
     * Left empty: the activity only implements TorchListener so that it can register itself
     * through setTorchListener.
     */
    override fun onTorchOn() {
    }

    override fun onTorchOff() {
    }

    /*
        Manager of the scanner
     */
    private lateinit var manager : CaptureManager
    private lateinit var beepManager: BeepManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        val toolbar = findViewById<Toolbar>(R.id.scanner_toolbar)
        setSupportActionBar(toolbar)
        if(supportActionBar != null){
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        //fetch the shared preference
        val shared_pref = getSharedPreferences("default", AppCompatActivity.MODE_PRIVATE)
        // If no user name has been stored, getString returns "", so the label ends right after
        // "logged in as".
        findViewById<TextView>(R.id.logged_as).text = "You are logged in as ${shared_pref.getString("MAIN_USERNAME","")}"

        decoratedView = findViewById(R.id.custom_scanner)
        decoratedView.setTorchListener(this)
        beepManager = BeepManager(this)
        // Scans succeed silently because the beep is turned off here.
        beepManager.setBeepEnabled(false)

        /*
            based on scanning manager is being implemented
         */
        manager = CaptureManager(this,decoratedView)
        // Reads scan settings from the intent and restores state from the bundle, so it has to run
        // before decode().
        manager.initializeFromIntent(intent,savedInstanceState)
        manager.decode()
    }

    //resume the scanner
    override fun onResume() {
        super.onResume()
        // Needs manager to have been assigned in onCreate; if it was not, the lateinit access
        // throws UninitializedPropertyAccessException.
        manager.onResume()
    }
    //pause the scanner
    override fun onPause() {
        super.onPause()
        manager.onPause()
    }
    //destroy the scanner
    override fun onDestroy() {
        super.onDestroy()
        manager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the manager store its state in the bundle that initializeFromIntent reads back when
        // the activity is recreated.
        manager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // If the view reports the key as handled, super.onKeyDown is never called.
        return decoratedView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
