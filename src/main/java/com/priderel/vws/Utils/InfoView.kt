/*
 * Forwards touches on a layout to a custom view drawn as a map marker's info window, so that views
 * inside that window can react. init must supply the map and the vertical offset, and
 * initInfoWindow must supply the marker and its window view. Until all three are set and the
 * marker's window is shown, touches take only the normal layout path. When a touch is forwarded, a
 * copy of the event is shifted from layout coordinates into the window's own coordinates.
 */
package com.priderel.vws.Utils

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.Marker

class InfoView : RelativeLayout{
    private var mMap: GoogleMap?= null
    private var mInfoWindow: View?= null
    private var mMarker: Marker?= null
    /**
     * Extra vertical gap between the marker point and the bottom of the window, in the same pixel
     * units as the view height it is added to.
     */
    private var offset: Int = 0

    constructor(ctx: Context):super(ctx)

    constructor(ctx: Context, attrs: AttributeSet):super(ctx, attrs)

    constructor(ctx: Context, attrs: AttributeSet, defRef: Int):super(ctx,attrs,defRef)

    fun init(map: GoogleMap,offset: Int){
        this.mMap = map
        this.offset = offset
    }

    fun initInfoWindow(marker: Marker?, infoView: View?){
        this.mMarker = marker
        this.mInfoWindow = infoView
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val returnVal : Boolean
        if(mMarker != null){
            if(mMarker!!.isInfoWindowShown && mMap != null && mInfoWindow != null){
                val projection : Projection = mMap!!.projection
                val markerPoint : Point = projection.toScreenLocation(mMarker!!.position)
                // A copy is shifted, so the original event keeps its coordinates for the super
                // dispatch at the end.
                val mEvent : MotionEvent = MotionEvent.obtain(ev)
                // Moves the event into the window's own space, with the window centred above the
                // marker and raised by offset. With the marker at (300, 500), a 200x100 window and
                // offset 20: offsetX = -200, offsetY = -380.
                val offsetX : Float = (-markerPoint.x + (mInfoWindow!!.width / 2)).toFloat()
                val offsetY : Float = (-markerPoint.y + (mInfoWindow!!.height + offset)).toFloat()
                mEvent.offsetLocation(offsetX,offsetY)

                returnVal = mInfoWindow!!.dispatchTouchEvent(mEvent)
            } else {
                returnVal = false
            }
        } else {
            returnVal = false
        }
        // If the window does not consume the touch, the layout's own children still get the
        // unshifted event.
        return (returnVal || super.dispatchTouchEvent(ev))
    }
}
