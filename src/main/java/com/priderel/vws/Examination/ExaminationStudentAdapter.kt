/*
 * Lists Students in recycled rows, each showing the name, the admission number and a check mark
 * that reflects attendance_status. During binding, every row with status 1 increments
 * presentBindCount and, if a CounterIncrementer is set, calls updateCounter, so the callback has
 * to be set before the list first draws. A click listener flips the checked state of a row's name
 * view and stores the new status through DbHelper.
 */
package com.priderel.vws.Examination

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.TextView

import com.priderel.vws.R
import com.priderel.vws.Sqlite.DbHelper
import com.priderel.vws.Sqlite.Students

import org.jetbrains.anko.toast

class ExaminationStudentAdapter(private var ctx:Context,private var students:List<Students>): BaseAdapter() {

    /**
     * This field is optional; while it is null, present rows are only logged and no counter is
     * notified.
     */
    var counterIncrementer: CounterIncrementer?=null
    /**
     * This is incremented on every bind of a present row, so a row scrolled away and back is
     * counted again; nothing here resets it.
     */
    internal var presentBindCount=0

    fun setCounterIncrement(counterIncrementer: CounterIncrementer){
        this.counterIncrementer=counterIncrementer
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder:StudentViewHolder?
        var view= convertView
        // A null convertView means no row can be reused, so a new row is inflated and its two
        // child views are cached in a holder stored as the tag.
        if(view == null){
            view= LayoutInflater.from(parent?.context).inflate(R.layout.examination_student_layout,parent,false)
            holder= StudentViewHolder()
            holder.studentName=view.findViewById(R.id.student_name)
            holder.studentAdmission=view.findViewById(R.id.student_admission)
            view.tag=holder
        }else{
            holder=view.tag as StudentViewHolder?
        }
        holder?.studentName?.text=students[position].student_name
        holder?.studentAdmission?.text="Admission No: ${students[position].admission_no}"
        // The Students object is kept on the name view so a click handler can read it back from
        // the tag.
        holder?.studentName?.tag=students[position]
        // Status 0 shows the row unchecked with the absent mark and 1 shows it checked with the
        // present mark; any other value leaves the recycled row's previous mark and checked state.
        if(students[position].attendance_status==0){
            holder?.studentName?.setCheckMarkDrawable(R.drawable.absent)
            holder?.studentName?.isChecked=false
        }else if(students[position].attendance_status==1){
            holder?.studentName?.setCheckMarkDrawable(R.drawable.present)
            holder?.studentName?.isChecked=true
            Log.e("Before","called")
            presentBindCount++
            if (counterIncrementer != null) {
                counterIncrementer!!.updateCounter()
            } else {
                Log.e("Counter is null","called")
            }
        }
        return view
    }

    // Toggles a student's attendance between present and absent and stores it
    private val onClick= View.OnClickListener { v ->

        val student=v.tag as Students
        // The checked state stands for the current status: checked (present) is written as 0,
        // unchecked as 1, and the DbHelper result is logged.
        if((v as CheckedTextView).isChecked) {
                v.isChecked=false
                v.setCheckMarkDrawable(R.drawable.absent)
                Log.e("Student Updated => ",DbHelper.getInstance(ctx).updateStudent(student, 0).toString())
                ctx.toast("Student status changed to Absent")
            } else {
                v.isChecked=true
                v.setCheckMarkDrawable(R.drawable.present)
                Log.e("Student Updated => ",DbHelper.getInstance(ctx).updateStudent(student, 1).toString())
                ctx.toast("Student status changed to Present")
            }
    }

    /**
     * This returns the index itself, so callers get an Int rather than the Students object.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return students.size
    }

    private class StudentViewHolder{
        var studentName: CheckedTextView?=null
        var studentAdmission: TextView?=null
    }

}
