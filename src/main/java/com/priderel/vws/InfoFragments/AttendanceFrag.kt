/*
 * A dialog fragment that shows attendance_frag_layout with no title bar. instance() returns a new
 * fragment with no arguments.
 */
package com.priderel.vws.InfoFragments

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.priderel.vws.R

class AttendanceFrag : DialogFragment(){
    companion object {
        fun instance() : AttendanceFrag{
            return AttendanceFrag()
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
         // A window feature must be requested before content is added, so this runs in
         // onCreateDialog, before onCreateView supplies the view.
         dialog.window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog
    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            return LayoutInflater.from(context).inflate(R.layout.attendance_frag_layout, container, false)


    }
}
