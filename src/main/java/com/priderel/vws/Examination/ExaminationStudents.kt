/*
 * Lists the students of one exam and room from DbHelper, lets the user mark each one present or
 * absent by tapping a row or by scanning a code, and uploads the list as JSON. onCreate reads the
 * EXAMS and EXAMS_ROOM extras, then updateStudents loads the students and binds an
 * ExaminationStudentAdapter that gets this activity as its CounterIncrementer. When the adapter
 * calls updateCounter, row taps are enabled and the submit button switches from scanning to
 * uploading. Taps and the upload both use the students list by row position. onResume reloads the
 * list whenever the DONE_CLICKED preference is true.
 */
package com.priderel.vws.Examination

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ListView

import com.priderel.vws.R
import com.priderel.vws.Sqlite.DbHelper
import com.priderel.vws.Sqlite.Students
import com.priderel.vws.Utils.AsyncGeneric
import com.priderel.vws.Utils.ShooliniTaskManager
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

import android.support.v7.app.AppCompatActivity

class ExaminationStudents : AppCompatActivity() , CounterIncrementer{
    /**
     * Runs when the adapter calls back through setCounterIncrement. Until then rows ignore taps
     * and the button text differs, so a submit click starts a scan. A repeat call only sets the
     * same listener and text again.
     */
    override fun updateCounter() {
        val listView = findViewById<ListView>(R.id.student_list)
        listView.setOnItemClickListener(onItemClick)
        val submit = findViewById<FancyButton>(R.id.submit)
        submit.setText("Upload Attendance")
    }

    private lateinit var studentAdapter : ExaminationStudentAdapter
    /**
     * exams and room stay empty until read from the intent; while either is empty,
     * onActivityResult skips markAttendance.
     */
    private var exams = ""
    private var room = ""
    /**
     * Replaced by updateStudents, and single entries are replaced after each tap, so it must keep
     * the adapter's row order.
     */
    private var students: MutableList<Students> = mutableListOf()

    // Toggles the tapped student between present and absent
    private val onItemClick: AdapterView.OnItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Expects the row to be LinearLayout, then CardView, then LinearLayout, then
            // CheckedTextView, each as child 0. Any other shape ignores the tap; a
            // non-CheckedTextView at the last step makes the cast throw.
            if(view is LinearLayout){
                Log.e(" The linear"," yes")
                val card = view.getChildAt(0)
                if(card is CardView){
                    val innerLinear  = card.getChildAt(0)
                    if(innerLinear is LinearLayout){
                       val studentView = innerLinear.getChildAt(0) as CheckedTextView
                        // Checked means present. A tap flips it: checked writes 0 and shows
                        // absent, unchecked writes 1 and shows present. The entry is then re-read
                        // from getStudents at the same position, which relies on getStudents
                        // returning rows in a stable order.
                        if(studentView.isChecked){
                            studentView.isChecked = false
                            studentView.setCheckMarkDrawable(R.drawable.absent)
                            Log.e("Student Updated => ",DbHelper.getInstance(this@ExaminationStudents).updateStudent(students[position],0).toString())
                            toast("Student status changed to Absent")
                        }else{
                            studentView.isChecked = true
                            studentView.setCheckMarkDrawable(R.drawable.present)
                            Log.e("Student Updated => ",DbHelper.getInstance(this@ExaminationStudents).updateStudent(students[position],1).toString())
                            toast("Student status changed to Present")
                        }
                        // The row and the upload read the stored status from now on.
                        students[position] = DbHelper.getInstance(this@ExaminationStudents).getStudents(exams, room)[position]
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_examination_students)
        val myExamToolbar = findViewById<Toolbar>(R.id.my_exam_toolbar)
        setSupportActionBar(myExamToolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        myExamToolbar.setTitleTextColor(Color.WHITE)

        findViewById<FancyButton>(R.id.submit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The button's text picks the mode, and only updateCounter sets the exact text
                // "Upload Attendance".
                if((v as FancyButton).text == "Upload Attendance"){
                    // Serializes the current list, including statuses saved by taps, and sends it
                    // as the "exam_submit" task; the response is only logged.
                    val json = Gson().toJson(students)
                    ShooliniTaskManager<String>("exam_submit", object : AsyncGeneric {
                        override fun <String> onTaskCompleted(response: String?) {
                            Log.e("Received json => ", response.toString())
                        }
                    }).execute(json)

                }else {
                    // Starts a silent scan in ExaminationScanner; its result comes back through
                    // onActivityResult.
                    IntentIntegrator(this@ExaminationStudents).
                            setOrientationLocked(false)
                            .setBeepEnabled(false)
                            .setCaptureActivity(ExaminationScanner::class.java)
                            .initiateScan()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
            }

        })
        // After the extras are read, updateStudents fills the list for that exam and room.
        var intent = getIntent()
        if(intent != null){
            exams = intent.getStringExtra("EXAMS")
            room = intent.getStringExtra("EXAMS_ROOM")
            updateStudents()

        }
    }

    /**
     * Reloads students, builds a new adapter over them and attaches it to the ListView, so any
     * earlier adapter is dropped.
     */
    private fun updateStudents(){
        // Empties the old list object before the field is pointed at the freshly loaded one.
        students.clear()
        students =  DbHelper.getInstance(this).getStudents(exams,room)
        studentAdapter = ExaminationStudentAdapter(this, students)
        studentAdapter.setCounterIncrement(this)
        var studentList = findViewById<ListView>(R.id.student_list)
        studentList.adapter = studentAdapter
        studentAdapter.notifyDataSetChanged()
        Log.e("Counter > ", studentAdapter.presentBindCount.toString())

    }
    override fun onResume() {
        super.onResume()
        // The flag is cleared before the reload, so each time it is set causes only one reload.
        val doneClicked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DONE_CLICKED", false)
        if(doneClicked){
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DONE_CLICKED",false).apply()
            updateStudents()
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that are not the scanner's; those go
        // to super.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        when(result) {
            is IntentResult -> {
                // Null contents, as from a cancelled scan, do nothing and do not reopen the
                // scanner, which ends the scan loop. For example, a scan of "A123" gives a toast,
                // markAttendance(exams, room, "A123") and a new scan with RESULT "A123" and beep
                // on.
                when(result.contents) {
                    is String -> {
                        toast("The value ${result.contents}")
                        // With an empty exam or room the code is not stored, but the scanner still
                        // reopens.
                        if(exams.length > 0  && room.length > 0) {
                            when(result.contents) {
                                is String -> {
                                   val updated =  DbHelper.getInstance(this)
                                            .markAttendance(exams,room, result.contents.toString());
                                    Log.e("After Update => ", "" + updated)
                                }
                            }
                        }

                        // Reopen the scanner for the next student
                        IntentIntegrator(this).
                                setOrientationLocked(false)
                                .setBeepEnabled(true).addExtra("RESULT",result.contents.toString())
                                .setCaptureActivity(ExaminationScanner::class.java)
                                .initiateScan()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
    override fun onDestroy() {

        // The same slide transition is set in both onPause and onDestroy.
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
        super.onDestroy()
    }
    override fun onPause() {
        overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right)
        super.onPause()
    }
}
