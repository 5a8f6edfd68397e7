package com.priderel.vws.MyGuardian.Shake

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

object AccessManager {
    /** Whether the device has an accelerometer, which fall detection needs. */
    fun isAccSupported(context: Context): Boolean =
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
}
