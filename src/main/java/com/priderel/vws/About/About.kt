package com.priderel.vws.About

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.TextView
import com.priderel.vws.PermissionHelper
import com.priderel.vws.R
import org.jetbrains.anko.toast
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.util.Collections

class About : AppCompatActivity(){
    /*
        All the extra permissions needed in this application for getting different information regarding
         the android devices
     */
    val permissionArray : Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_WIFI_STATE)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar  = findViewById<Toolbar>(R.id.toolbar2)
        setSupportActionBar(toolbar)

        //adding back button
        if(supportActionBar != null){
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        //setting title for toolbar
        toolbar.title = "About"
        toolbar.setTitleTextColor(Color.WHITE)
        //fetching model number for current device
        findViewById<TextView>(R.id.model_number).text = deviceModelNumber()

        //fetching Os version for current device
        findViewById<TextView>(R.id.os_version).text = deviceOsVersion()

        /*
            Fetch MAC address from the wlan0 network interface
         */
        findViewById<TextView>(R.id.mac_address).text = getMacAddr()


        //fetching RAM from the device
        findViewById<TextView>(R.id.ram_size).text = deviceRam()
        //fetching Build id
        if(Build.ID != null){findViewById<TextView>(R.id.build_number).text = Build.ID}

    }

    private fun deviceRam() : String {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memoryInfo)
        // Long division truncates to whole MiB before the conversion, so 3,000,000,000 bytes
        // become 2861 MiB, then 2861 / 1024 gives 2.79.
        val megabytes : Double = (memoryInfo.totalMem / (1024 * 1024)).toDouble()
        Log.e("THE MAC ADDRESS",memoryInfo.totalMem.toString())
        val gigabytes = megabytes / 1024
        // Keeps at most two decimals and drops trailing zeros, so 2048 MiB shows as "2 GB". The
        // decimal separator follows the default locale.
        val decimalFormat = DecimalFormat("#.##")
        val formatted = decimalFormat.format(gigabytes)
        return "$formatted GB"
    }

    private fun deviceIMEI(): String? {
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Newer releases refuse the device id to ordinary apps; the line is then left empty.
        return try { telephonyManager.deviceId } catch (ex: SecurityException) { null }
    }

    private fun deviceOsVersion() : String{
        return Build.VERSION.RELEASE
    }

    private fun deviceModelNumber() : String{
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // capitalize changes only the first character, so "xyz" and "M1" give "Xyz M1".
        return manufacturer.capitalize() + " " + model
    }
    /*
        Return the device MAC address of wlan0, or "02:00:00:00:00:00" when the interface
        is not found or cannot be read
     */
    fun getMacAddr(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (nif.name.equals("wlan0", ignoreCase = true)) {
                    // A null hardware address returns an empty string, not the fallback value at
                    // the end.
                    val macBytes = nif.hardwareAddress ?: return ""

                    val res1 = StringBuilder()
                    for (b in macBytes) {
                        // A negative byte still prints as two hex digits, so bytes 0x0A and 0xFF
                        // build "0A:FF:" before the trailing colon is removed.
                        val hex = String.format("%02X:", b)
                        res1.append(hex)
                    }
                    // Guards an empty address, where deleting the last character would fail.
                    if (res1.length > 0) {
                        res1.deleteCharAt(res1.length - 1)
                    }
                    return res1.toString()
                }
            }
        } catch (ex: Exception) {
        }
        // Reached when no interface named wlan0 exists or any lookup throws.
        return "02:00:00:00:00:00"
    }

    //Resume
    override fun onResume() {
        super.onResume()
        Log.d("MACHINE","RESUME CALLED")
        Log.d("MACHINE","THIS ALSO EXECUTED CALLED")
        // This runs on every resume, so the IMEI is filled only once checkPermissions returns
        // true.
        if(PermissionHelper(this@About,permissionArray).checkPermissions()){
            //user granted all the permission for the application
            //perform your work
            performWork()
        }
    }

    //PAUSE
    override fun onPause() {
        super.onPause()
        Log.d("MACHINE","PAUSED CALLED")

    }
    //START
    override fun onStart() {
        super.onStart()
        Log.d("MACHINE","START CALLED")
        Log.d("MACHINE","THIS ALSO START CALLED")

    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }){
            //All granted
            toast("All granted")
            //perform some work here
            performWork()

        }
    }

    /**
     * Reading the IMEI needs READ_PHONE_STATE, so this is called only after the permission check
     * passes or a grant result arrives.
     */
    private fun performWork() {
        findViewById<TextView>(R.id.imei_number).text = deviceIMEI()
    }

}
