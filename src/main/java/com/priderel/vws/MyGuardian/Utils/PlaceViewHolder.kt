package com.priderel.vws.MyGuardian.Utils

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holds one row of the place search list.
 */
class PlaceViewHolder(val view: View) : RecyclerView.ViewHolder(view)
