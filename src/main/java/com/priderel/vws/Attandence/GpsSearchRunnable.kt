/*
 * Updates the Attendance screen's GPS searching indicator each time it runs. Without a usable fix,
 * it shows the dim layout, background and blinking icon and adds 2 to the screen's
 * searchingCounter. When the counter reaches 60, it resets and replaces any warning dialog with a
 * GPS failure message. A usable fix, meaning one that isRecentAndAccurate accepts, resets the
 * counter and hides the indicator.
 */
package com.priderel.vws.Attandence

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import com.priderel.vws.R
import com.priderel.vws.Utils.RoundedCornerLayout

internal class GpsSearchRunnable(private val attendance: Attendance) : Runnable {
    override fun run() {

        // Still searching while there is no fix or isRecentAndAccurate rejects the latest one.
        if (attendance.new_location == null || !attendance.isRecentAndAccurate(attendance.new_location!!)) {
            attendance.gpsIcon.setBackgroundResource(R.drawable.gps)

            val animation = AnimationUtils.loadAnimation(attendance, R.anim.lets_blink)
            attendance.gpsIcon.startAnimation(animation)

            // Starting from 0, the counter reaches 60 on the 30th run in a row without a usable
            // fix, which triggers the warning.
            attendance.searchingCounter = attendance.searchingCounter + 2
            attendance.findViewById<RelativeLayout>(R.id.gps_dim_layout).visibility = View.VISIBLE
            attendance.findViewById<RoundedCornerLayout>(R.id.gps_background).visibility = View.VISIBLE
            attendance.gpsIcon.visibility = View.VISIBLE

            if (attendance.searchingCounter >= 60) {
                attendance.searchingCounter = 0
                // The old warning is dismissed first so that a repeated failure does not stack
                // dialogs.
                if (attendance.warningDialog != null)
                    attendance.warningDialog?.dismiss()
                attendance.setUpWarningDialog("Unable to get your GPS location try again")
            }

        } else {
            // Resetting here means only consecutive failed runs count toward the warning.
            attendance.searchingCounter = 0
            attendance.gpsIcon.clearAnimation()
            attendance.findViewById<RelativeLayout>(R.id.gps_dim_layout).visibility = View.GONE
            attendance.findViewById<RoundedCornerLayout>(R.id.gps_background).visibility = View.GONE
            attendance.gpsIcon.visibility = View.GONE
        }

    }
}
