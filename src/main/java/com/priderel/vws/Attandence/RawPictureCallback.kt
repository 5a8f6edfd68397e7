/*
 * Camera raw-picture callback that ignores the image bytes and only writes a debug log line.
 */
package com.priderel.vws.Attandence

import android.hardware.Camera
import android.util.Log

private object RawPictureCallback : Camera.PictureCallback {

    override fun onPictureTaken(bytes: ByteArray?, camera: Camera?) {
        Log.d(" Raw", "Empty")
    }
}
