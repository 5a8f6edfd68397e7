/*
 * Shows a dialog with today's date, a caller-supplied last-year text and a list of lectures, or a
 * no-lectures message when that list is empty. The caller sets lecturesList and lastYearToday
 * before the view is built, because onCreateView reads both once and hands the list to a
 * TodaysFragmentAdapter. The close button dismisses the dialog, and dismissal runs onDestroy,
 * which ends the host activity.
 */
package com.priderel.vws.Attandence

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ListView
import android.widget.TextView

import com.priderel.vws.DataObject.TodayObject
import com.priderel.vws.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TodayFragment: DialogFragment() {

    /**
     * Read only in onCreateView. A new list assigned afterwards does not reach the adapter already
     * built, which keeps the old reference.
     */
    var lecturesList:List<TodayObject.Lectures>? = null
    var lastYearToday:String?=null;
    /**
     * Assigned in onCreateView, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lastYearView:TextView




    companion object {
        fun instance() : TodayFragment {
            return TodayFragment()
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Remove the title bar and apply the dialog animation.
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here rather than in onCreateView.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        return dialog
    }
    /**
     * Dismissing this dialog ends the host screen: it records IS_FRAG as true in the "default"
     * preferences, then finishes the activity. A configuration change, which rebuilds the dialog,
     * does neither. The cast means the host must be Attendance.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity?.isChangingConfigurations == true) return
        (context as Attendance).getSharedPreferences("default", Context.MODE_PRIVATE).edit().putBoolean("IS_FRAG",true).apply()
        (context as Attendance).finish()

    }
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = LayoutInflater.from(context).inflate(R.layout.today_layout,container,false)

        val cal = Calendar.getInstance()
        // Locale.US keeps the month name in English on any device. The pattern gives a two-digit
        // day, the full month name and a four-digit year.
        val sdf =SimpleDateFormat("dd MMMM yyyy", Locale.US)
        val cur = sdf.format(cal.getTime())

         lastYearView = v.findViewById(R.id.last_year)
         val todayView = v.findViewById<TextView>(R.id.todays_date)



        // A null lastYearToday leaves this view empty.
        lastYearView.text = lastYearToday

        todayView.text = cur.toString()

        val listSubjects = v.findViewById<ListView>(R.id.my_lecture_list)
        val button = v.findViewById<FloatingActionButton>(R.id.close_dialog)
        val noLecturesView = v.findViewById<TextView>(R.id.no_lectures_today)

        val adapter = TodaysFragmentAdapter(context!!,lecturesList)
        listSubjects.adapter = adapter

        // When lecturesList is null, neither branch runs: the adapter reports zero rows and both
        // views keep the visibility set in the layout.
        if(lecturesList != null){
            if(lecturesList!!.isEmpty()){

                listSubjects.visibility = View.GONE
                noLecturesView.visibility = View.VISIBLE

            }
            else{

                listSubjects.visibility = View.VISIBLE
                noLecturesView.visibility = View.GONE

            }
        }

        button.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                dismiss()
            }

        })

        return v
    }

}
