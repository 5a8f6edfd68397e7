/*
 * Builds the intro's first slide in code: a centred white title with the app drawable above it, on
 * the primary colour with accent-coloured buttons.
 */
package com.priderel.vws.Utils

import agency.tango.materialintroscreen.SlideFragment
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priderel.vws.R

/**
 * The intro's first slide: the app's logo and welcome.
 */
class MyFirst : SlideFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 22f
                setTextColor(Color.WHITE)
                text = getString(R.string.main_title)
                // Only the top of the four slots (left, top, right, bottom) gets the drawable, so
                // it sits above the title; 0 leaves a slot empty.
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.vws, 0, 0)
            }

    override fun backgroundColor() = R.color.colorPrimary

    override fun buttonsColor() = R.color.colorAccent
}
