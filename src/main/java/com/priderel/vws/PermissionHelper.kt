/*
 * Checks the first four permissions in permissionArray and, when any is missing, asks for them
 * through the system prompt, a dialog that explains the need, or a dialog that leads to the app's
 * settings page. A flag stored in the "default" preferences under the name of the first permission
 * records that a request has already been made. When that flag is set and no rationale is due, the
 * user is sent to settings instead of being prompted again. The result is true only when all four
 * permissions are already granted; otherwise the request runs asynchronously and false comes back
 * at once.
 */
package com.priderel.vws

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log

import org.jetbrains.anko.toast

/**
 * permissionArray must hold at least four entries; only indexes 0 to 3 are checked and any further
 * entries are ignored.
 */
class PermissionHelper (val context : Context, val permissionArray : Array<String>): AppCompatActivity() {
    private val PERMISSION_CALLBACK_CONSTANT = 100
    private val REQUEST_PERMISSION_SETTING = 101
    private var allGranted = false

    @SuppressLint("ApplySharedPref")
    fun checkPermissions(): Boolean {
            val sharedPref = context.getSharedPreferences("default", Context.MODE_PRIVATE)

            // Only when all four are granted does the call return goWithFlow()'s true without
            // showing any UI.
            return if (ActivityCompat.checkSelfPermission(context, permissionArray[0]) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, permissionArray[1]) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, permissionArray[2]) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, permissionArray[3]) == PackageManager.PERMISSION_GRANTED)
                goWithFlow()
            else {

                // No rationale for any of the four means either they were never requested, or they
                // were denied with "don't ask again"; the stored flag tells these two cases apart.
                // Past this point, context must be an Activity or the cast throws.
                if (
                        !ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, permissionArray[0]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[1]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[2]) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[3])
                        ) {

                    // A set flag means an earlier request was made, so a dialog offers the
                    // settings page; an unset flag leads to a direct system request with code 100.
                    if (sharedPref.getBoolean(permissionArray[0], false)) {
                        val alert = AlertDialog.Builder(context)
                        alert.setTitle("Permission Required")
                        alert.setMessage("Please grant App all required permissions")
                        alert.setPositiveButton("Grant") { dialog, which ->
                            dialog.cancel()
                            val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri: Uri =
                                    Uri.fromParts("package", context.packageName, null)
                            intent.data = uri
                            // Opens this app's details page in system settings with request code
                            // 101.
                            context.startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
                            context.toast("Go to settings to grant all permissions")
                        }
                        alert.setNegativeButton("Cancel"){dialog, which ->
                            dialog.cancel()
                        }

                        alert.show()
                    } else ActivityCompat.requestPermissions(context, permissionArray, PERMISSION_CALLBACK_CONSTANT)
                } else {
                    Log.e("What is reallly matter", "${ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[0])}" +
                            " ${ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[1])} " +
                            "${ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[2])} " +
                            ActivityCompat.shouldShowRequestPermissionRationale(context, permissionArray[3]).toString())
                    // At least one permission wants a rationale, so a dialog explains the need
                    // first and asks again with code 100 only when Grant is tapped.
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle("Permission Required")
                    alert.setMessage("Please grant App all required permissions")
                    alert.setPositiveButton("Grant"){dialog, which ->
                        dialog.cancel()
                        ActivityCompat.requestPermissions(context, permissionArray, PERMISSION_CALLBACK_CONSTANT)
                    }
                    alert.setNegativeButton("Cancel"){dialog, which ->
                        dialog.cancel()
                        context.toast("App wont't work without permissions")
                    }
                    alert.show()
                }

                // The flag is written on every pass that is not fully granted, before the user
                // answers, so the next call with no rationale due goes to the settings dialog.
                val editor = sharedPref.edit()
                editor?.putBoolean(permissionArray[0], true)
                editor?.commit()

                // False is returned while any dialog or prompt is still open; the caller has to
                // check again later to learn the outcome.
                false
            }
        }

    /**
     * Returns true in every case and is reached only when all four permissions are granted.
     */
    private fun goWithFlow(): Boolean {
        // Go with flow when permission are granted

        return true
    }


}
