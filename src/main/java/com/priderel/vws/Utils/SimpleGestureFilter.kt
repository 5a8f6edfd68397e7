/*
 * Feeds the touch events an activity forwards to it through a GestureDetector, and turns each
 * fling into one of four direction codes and each double tap into a call on the listener.
 */
package com.priderel.vws.Utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Turns the touches handed to it into swipes (one of the SWIPE_ directions) and double taps for its listener.
 */
class SimpleGestureFilter(activity: Activity, private val listener: SimpleGestureListener) : GestureDetector.SimpleOnGestureListener() {

    private val detector = GestureDetector(activity, this)

    interface SimpleGestureListener {
        fun onSwipe(direction: Int)
        fun onDoubleTap()
    }

    /**
     * Nothing is detected unless the host forwards its touches here; a null event is dropped.
     */
    fun onTouchEvent(event: MotionEvent?) {
        if (event != null)
            detector.onTouchEvent(event)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // The larger axis decides: dx 120 and dy -40 give SWIPE_RIGHT; equal magnitudes go
        // vertical, and a zero dy counts as SWIPE_UP.
        listener.onSwipe(if (Math.abs(dx) > Math.abs(dy)) (if (dx > 0) SWIPE_RIGHT else SWIPE_LEFT) else (if (dy > 0) SWIPE_DOWN else SWIPE_UP))
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        listener.onDoubleTap()
        return true
    }

    companion object {
        const val SWIPE_UP = 1
        const val SWIPE_DOWN = 2
        const val SWIPE_LEFT = 3
        const val SWIPE_RIGHT = 4
    }
}
