/*
 * Reacts to connectivity broadcasts by reading the NetworkInfo extra and showing or hiding a
 * no-connection overlay on the activity that receives them. onReceive hands straight to
 * handleNetworkChange, which needs the context to be an Activity holding the no_wifi, dim_layout
 * and wifi_background views. A DISCONNECTED state shows the overlay and makes it blink. A
 * CONNECTED state hides it and then, depending on the activity type, reloads the map or checks for
 * an app update. setupDialog builds a separate alert that names a network state.
 */
package com.priderel.vws.Services

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner

import com.priderel.vws.R
import com.priderel.vws.TrackMap
import com.priderel.vws.Utils.RoundedCornerLayout
import com.priderel.vws.WebViewActivity

class ConnectivityChangeReceiver : BroadcastReceiver() {
    /**
     * Taken from the runtime class's simple name and used for every verbose log line in this
     * receiver.
     */
    private val TAG = this.javaClass.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.v(TAG, "Yes")
        handleNetworkChange(context, intent)
    }

    private fun handleNetworkChange(context: Context?, intent: Intent?) {
        Log.v(TAG, "Action " + intent?.action)
        Log.v(TAG, "Component " + intent?.component)
        // Every extra key is logged, but only the "networkInfo" key changes the UI, so an intent
        // without it leaves the screen untouched.
        intent?.extras?.run {
            for (key in this.keySet()) {
                Log.v(TAG, "Key $key")
                if (key == "networkInfo") {
                    val animation = AnimationUtils.loadAnimation(context, R.anim.lets_blink)
                    // The context is cast to Activity before any view lookup, because the overlay
                    // views are found on it by id.
                    val noInternet = (context as Activity).findViewById<ImageView>(R.id.no_wifi)
                    val dimLayout = context.findViewById<FrameLayout>(R.id.dim_layout)
                    val wifiBackground = context.findViewById<RoundedCornerLayout>(R.id.wifi_background)
                    // States other than DISCONNECTED and CONNECTED, such as CONNECTING, match
                    // neither branch below and leave the overlay as it is.
                    val netInfo = (get(key) as NetworkInfo)
                    Log.v(TAG, netInfo.toString())
                    if (netInfo.state == NetworkInfo.State.DISCONNECTED) {
                        Log.v(TAG, netInfo.state.toString())
                        // The overlay is made visible and starts blinking inside a block posted
                        // through runOnUiThread, using the animation loaded above.
                        context.runOnUiThread {
                            noInternet.setBackgroundResource(R.drawable.wifi_off)
                            noInternet.visibility = View.VISIBLE
                            dimLayout.visibility = View.VISIBLE
                            wifiBackground.visibility = View.VISIBLE
                            noInternet.startAnimation(animation)
                        }
                        // Skips straight to the next extra key once the overlay is shown.
                        continue
                    } else if (netInfo.state == NetworkInfo.State.CONNECTED) {
                        Log.v(TAG, netInfo.state.toString())
                        // Clearing the animation first stops the blink started in the disconnected
                        // branch before the icon is hidden.
                        noInternet.clearAnimation()
                        noInternet.visibility = View.GONE
                        dimLayout.visibility = View.GONE
                        wifiBackground.visibility = View.GONE
                        // The follow-up work depends on the activity type; any other activity only
                        // gets the overlay hidden.
                        when (context) {
                            is TrackMap -> context.runOnUiThread {
                                val spinner = context.findViewById<Spinner>(R.id.locationRoute)
                                try {
                                    // Only a placeholder or empty route selection
                                    // triggers a full reload, so a chosen route is kept. Any
                                    // exception here is logged and not rethrown.
                                    if (spinner.selectedItem.toString() == "Select route" || spinner.selectedItem.toString() == "" || spinner.selectedItem.toString() == "All route vehicles")
                                        context.init()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    Log.e("Change connectivity", "Spinner error")
                                }
                            }
                            is WebViewActivity -> context.checkForAppUpdate()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows an alert titled with loading_string, whose message is the state name followed by a
     * fixed warning, with the vws icon and an Ok button that only dismisses it; a null context
     * shows nothing.
     */
    private fun setupDialog(context: Context?, state: NetworkInfo.State) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(it.resources.getString(R.string.loading_string))
            builder.setMessage(state.toString() +  " Some App feature won't work")
            builder.setIcon(context.resources.getDrawable(R.drawable.vws))
            builder.setPositiveButton("Ok") { dialog, _ -> dialog?.dismiss() }
            builder.show()
        }
    }
}
