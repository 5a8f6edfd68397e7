package com.priderel.vws

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import android.view.OrientationEventListener
import android.view.Surface
import com.android.volley.Request
import com.android.volley.Response
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.priderel.vws.DataObject.CardObject
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.Utils.Helper
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shared helpers: the ID card and its codes, the part of the day, and the camera overlay's geometry.
 */
object Util {

    /**
     * Fetches the user's card and stores it as the card screen reads it, with its bar and QR codes.
     */
    fun createIdCard(ctx: Context, username: String) {
        val pref = ctx.getSharedPreferences("default", Context.MODE_PRIVATE)
        val params = hashMapOf("username" to username.trim(), "updte" to "1")
        VolleySingleton.getInstance(ctx).addToRequestQueue(GsonRequest<CardObject>(
                Request.Method.POST, Helper.CARD_URL, CardObject::class.java, params, null,
                Response.Listener<CardObject> { response ->
                    pref.edit()
                            .putString("USERNAMECOMPLETE", response.firstName + " " + response.middleName + " " + response.lastName)
                            .putString("VALIDITY", response.validity)
                            .putString("PHOTODATA", response.photoData)
                            .putString("TRAN_DESIG", response.transportData?.designation)
                            .putString("TRAN_MOB", response.transportData?.mobile)
                            .putString("TRAN_DEST", response.transportData?.destination)
                            .putString("TRAN_VAL", response.transportData?.transportValidity)
                            .putString("BAR_CODE", TextToImageEncodeBar(username, ctx))
                            .putString("QR_CODE", TextToImageEncodeQr(username.toUpperCase(), ctx))
                            .putBoolean("CARD_GENERATED", true)
                            .putString("DATE_GENERATED", SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(System.currentTimeMillis()))
                            .apply()
                },
                Response.ErrorListener { error -> error.printStackTrace() }))
    }

    /** A CODE 128 bar code of [text], as Base64 of a PNG. */
    fun TextToImageEncodeBar(text: String, ctx: Context): String =
            encode(BarcodeEncoder().encodeBitmap(text, BarcodeFormat.CODE_128, Helper.dpToPx(300, ctx), Helper.dpToPx(80, ctx)))

    /** A QR code of [text], as Base64 of a PNG. */
    fun TextToImageEncodeQr(text: String, ctx: Context): String =
            encode(BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, Helper.dpToPx(200, ctx), Helper.dpToPx(200, ctx)))

    private fun encode(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /** "AM" before noon, "AF" until five, "PM" after. */
    fun isAP(): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return if (hour < 12) "AM" else if (hour < 17) "AF" else "PM"
    }

    /** Maps the camera's face coordinates (-1000..1000) to the view's pixels. */
    fun prepareMatrix(matrix: Matrix, mirror: Boolean, displayOrientation: Int, viewWidth: Int, viewHeight: Int) {
        matrix.setScale(if (mirror) -1f else 1f, 1f)
        matrix.postRotate(displayOrientation.toFloat())
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f)
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f)
    }

    /** Rounds the sensor's angle to 0, 90, 180 or 270, changing from [orientationHistory] only past a margin. */
    fun roundOrientation(orientation: Int, orientationHistory: Int): Int {
        val changeOrientation = orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN || run {
            var dist = Math.abs(orientation - orientationHistory)
            dist = Math.min(dist, 360 - dist)
            dist >= 45 + 5
        }
        return if (changeOrientation) (orientation + 45) / 90 * 90 % 360 else orientationHistory
    }

    fun getDisplayRotation(activity: Activity): Int = when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
