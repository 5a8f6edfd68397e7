/*
 * Screen that lists exams in groups that share a date and a room. A task fetches exam data, Gson
 * parses it, and each room in it is stored through DbHelper. The list is then rebuilt from
 * everything in the database, so stored data is shown even when the fetch or parse fails. Each
 * group becomes one parent in an expandable adapter, and opening one group collapses the others.
 * The nested ExaminationAdapter shows one card per group with a checkbox per exam and keeps ticks
 * within one group. Its button opens ExaminationStudents with the ticked exam ids.
 */
package com.priderel.vws.Examination

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.priderel.vws.DataObject.TestObject
import com.priderel.vws.R
import com.priderel.vws.Sqlite.DbHelper
import com.priderel.vws.Sqlite.ExaminationsHeader
import com.priderel.vws.Sqlite.ExaminationsHeaders
import com.priderel.vws.Utils.AsyncGeneric
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.ShooliniTaskManager
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.google.gson.Gson

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.toast

class Examination : AppCompatActivity() {

    private lateinit var examinationAdapterExpand:ExamExpandableAdapter
    /**
     * Groups of exams sharing exam_date and room_detail_id; showStoredExams fills it in step with
     * examModelList, so index i is the same group in both and in the parent positions used by the
     * listener.
     */
    private var examList:MutableList<List<ExaminationsHeader>> = ArrayList()
    /**
     * Passed to the adapter in onCreate, then cleared and refilled in place by showStoredExams,
     * never reassigned.
     */
    private var examModelList:MutableList<ExamModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_examination)
        val toolbar = findViewById<Toolbar>(R.id.examination_toolbar)
        setSupportActionBar(toolbar)
        if(supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setTitleTextColor(Color.WHITE)

        // Must exist before examinationDetailAsync, because its callback ends by calling
        // notifyParentDataSetChanged on this adapter.
        examinationAdapterExpand = ExamExpandableAdapter(this, examModelList)

        findViewById<RecyclerView>(R.id.examination_recycler).adapter = examinationAdapterExpand
        findViewById<RecyclerView>(R.id.examination_recycler).layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false)

        // The list stays empty until the task's callback gets a non-null response; with a null
        // response nothing is shown.
        examinationDetailAsync()
        examinationAdapterExpand.setExpandCollapseListener(object :ExpandableRecyclerAdapter.ExpandCollapseListener{
            override fun onParentExpanded(position: Int) {
                // Keeps one group open: every other group is collapsed and its items cleared.
                // indexOf is unambiguous because showStoredExams never adds the same group twice.
                for(parent in examList){
                    Log.e("The index ","  "+examList.indexOf(parent) +" "+position)
                    if(examList.indexOf(parent) != position){
                        // For example, with three groups, expanding position 1 collapses positions
                        // 0 and 2 and removes their items.
                        examinationAdapterExpand.collapseParent(examList.indexOf(parent))

                        clearGroupSelection(examList[examList.indexOf(parent)])
                    }
                }
            }

            override fun onParentCollapsed(position: Int) {
                // Collapsing a group also removes its items from the adapter and resets the
                // selection.
                clearGroupSelection(examList[position])

            }
        })
    }

    // Removes the group's items from the adapter and resets its selection state
    private fun clearGroupSelection(group:List<ExaminationsHeader>){
        // The reset fields are set and the adapter notified once per item, so a group of three
        // exams gives three removals and three notifications; an empty group resets nothing.
        group.forEach {
            examinationAdapterExpand.removeItem(it)
            examinationAdapterExpand.selectedPos = -1
            examinationAdapterExpand.isFromCollapse = true
            examinationAdapterExpand.notifyDataSetChanged()
        }
    }

    /**
     * Runs the task with "exam" and the argument "admin". A null examResponse or a null room hits
     * a !! and falls into the catch, so rooms stored before that point stay stored and the local
     * data is shown.
     */
    private fun examinationDetailAsync(){
        ShooliniTaskManager<String>("exam", object:AsyncGeneric{
            override fun <String> onTaskCompleted(response: String?) {
                var examResponse:TestObject? = null
                if(response != null){
                    try {
                        // Inside onTaskCompleted, String is the method's own type parameter and
                        // not kotlin.String, so the response is converted with toString before
                        // parsing.
                        examResponse = Gson().fromJson(response.toString(),TestObject::class.java)

                        val db = DbHelper.getInstance(this@Examination)
                        for (room in examResponse!!.mData) {
                            val forwarded = db.storeRoom(room!!)
                            Log.e("The Din => ", " => " + forwarded)
                        }

                        // Called on both the success path and the catch path, so the screen always
                        // reflects the database after a non-null response.
                        showStoredExams()

                    }catch(ex:Exception){
                        toast("Unable to connect tp server! Showing local data.")
                        showStoredExams()
                        ex.printStackTrace()
                    }

                }

            }
        }).execute("admin")
    }

    /**
     * Rebuilds the groups from every exam in the database. Each exam pulls in all exams with its
     * date and room, in database order, and a group is kept only the first time it appears. For
     * example, A(date d1, room r1), B(d1, r2), C(d1, r1) give the groups [A, C] and [B], ordered
     * by the first exam of each.
     */
    private fun showStoredExams() {

        examList.clear()
        examModelList.clear()
        val exams = DbHelper.getInstance(this).getAllExams()
        for (exam in exams) {
            val group = sameDateAndRoom(exam,exams)

            // A later member of a group yields a list of the same instances in the same order, so
            // List equality finds the existing group and the duplicate is skipped.
            if (!examList.contains(group)) {
                examList.add(group)
            }
        }


        for(i in 0 until  examList.size){
            examModelList.add(ExamModel(examList[i]))
        }
        // Called only after both lists are fully rebuilt, so the parents and the groups line up.
        examinationAdapterExpand.notifyParentDataSetChanged(false)

    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Compares with Kotlin ==, which is null-aware. The result includes ex itself when ex is in
     * exams, so it is never empty for exams taken from that list.
     */
    private fun sameDateAndRoom(ex:ExaminationsHeader,exams:List<ExaminationsHeader>):List<ExaminationsHeader>{
        val allExams = ArrayList<ExaminationsHeader>()
        exams.forEach {
            if((ex.exam_date == it.exam_date) && (ex.room_detail_id == it.room_detail_id)){
                allExams.add(it)
            }
        }
        return allExams
    }

    // Compares against the first entry of the list only
    private fun contains(ex:ExaminationsHeaders, g:List<ExaminationsHeaders>):Boolean {
        // An empty list gives false. Otherwise the match is on start_time, name, code and
        // room_detail_id.
        var z = false
        val iterator = g.iterator()
        if (iterator.hasNext()) {
            val d = iterator.next()
            if (ex.start_time == d.start_time
                && ex.name == d.name
                && ex.code == d.code
                && ex.room_detail_id == d.room_detail_id
            ) {
                z = true
            }
        }
        return z
    }

    override fun onDestroy() {
        super.onDestroy()
        overridePendingTransition(R.anim.slide_out_right,R.anim.slide_in_right)
    }

    /**
     * Binds in two modes. While isRedraw is false, or when the holder shows another group, it
     * builds one row per exam. After any checkbox change, isRedraw stays true, and binds of a
     * holder already showing its group only enable or disable the button and clear checkboxes
     * outside checkedPos.
     */
    class ExaminationAdapter(var ctx:Context, var examList: List<List<ExaminationsHeader>>):RecyclerView.Adapter<ExaminationAdapter.ExaminationViewHolder>(){
        /**
         * Exams currently ticked, in the order they were ticked; the first entry supplies the room
         * passed to the next screen.
         */
        private var checkedList:MutableList<ExaminationsHeader> = ArrayList()
        /**
         * Adapter position of the group that holds the ticks, or null when nothing is ticked.
         */
        private var checkedPos:Int? = null
        /**
         * Starts false and is set true by every checkbox change; no shown code sets it back.
         */
        private var isRedraw:Boolean = false

        override fun onCreateViewHolder(parent: ViewGroup?, position: Int): ExaminationViewHolder {
            val view = LayoutInflater.from(ctx).inflate(R.layout.examination_desc_list,parent,false)
            return ExaminationViewHolder(view)
        }

        override fun getItemCount(): Int {
            return examList.size
        }

        override fun onBindViewHolder(holder: ExaminationViewHolder?, position: Int) {

            // Rows are built in this branch for a holder that does not show this group yet, so
            // redraw binds never duplicate them.
            if(!isRedraw || holder?.examContainer?.tag !== examList[position]) {
                // Clears old rows and tags the container with this group, which the redraw test
                // checks by identity.
                val exa = examList[position]
                holder?.examContainer?.removeAllViews()
                holder?.examContainer?.tag = exa
                // On a first build the button keeps its inflated state; in redraw mode only the
                // checked group's button is enabled.
                if (isRedraw) holder?.takeAttendance?.isEnabled = checkedPos != null && position == checkedPos

                for (i in 0 until exa.size) {
                    val lm = LinearLayout(ctx)
                    lm.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            100F
                    )
                    lm.orientation = LinearLayout.HORIZONTAL
                    val params = LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,44F)
                    val examName = TextView(ctx)
                    examName.layoutParams = params
                    examName.text = exa[i].name
                    val examTime = TextView(ctx)
                    examTime.layoutParams = params
                    examTime.text = exa[i].start_time
                    // Every exam in a group has the same room, so each row rewrites the same
                    // label.
                    holder?.examRoom?.text = "Room " + exa[i].room_detail_id

                    try {
                        // Uses the part after the first space of each time. For example, start "X
                        // 09:00" and end "X 12:00" show "09:00 To 12:00". Without a space, index 1
                        // throws and the text stays the full start_time.
                        val start = exa[i].start_time.split(" ")
                        val end = exa[i].end_time.split(" ")
                        examTime.text = start[1] +" To "+end[1]
                    }catch(e:Exception){
                        Log.e("End start Exception","Exception")
                    }

                    // Each row overwrites the date label, so the last exam with a parsable start
                    // time decides it.
                    val date = Helper.getDate(exa[i].start_time,true)
                    if(date != null && (holder != null)){
                        holder.examDate?.text = date.toString()
                    }

                    examTime.gravity = Gravity.NO_GRAVITY

                    val checkBox = CheckBox(ctx)
                    checkBox.layoutParams = LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,10F)
                    checkBox.gravity = Gravity.NO_GRAVITY
                    checkBox.tag = exa[i]

                    // A rebuilt row keeps its exam's tick only inside the checked group.
                    checkBox.isChecked = position == checkedPos && checkedList.contains(exa[i])
                    // Drops ticks that belong to other groups, so checkedList only keeps exams of
                    // the checked group.
                    if (position != checkedPos) checkedList.remove(exa[i])
                    // Attached after isChecked is set, so the initial state does not fire it.
                    // Later changes, including unticking during a redraw, do fire it.
                    checkBox.setOnCheckedChangeListener { button, isCheckedNow ->
                        isRedraw = true
                        if (isCheckedNow) {
                            checkedList.add(exa[i])
                            // Ticking moves checkedPos to this holder. The full rebind then
                            // unticks boxes in the other groups, and their listeners remove those
                            // exams from checkedList.
                            checkedPos = holder?.adapterPosition

                            notifyDataSetChanged()

                        } else if (!isCheckedNow && checkedList.contains(exa[i])) {
                            checkedList.remove(exa[i])
                        }

                        // When the last tick is removed, checkedPos is cleared and a rebind
                        // disables every button.
                        if (checkedList.size == 0) {
                            checkedPos = null
                            notifyDataSetChanged()
                        }

                        Log.d("I am changed ", " value => $isCheckedNow  and size  => $itemCount")
                    }
                    lm.addView(examName)
                    lm.addView(examTime)
                    lm.addView(checkBox)

                    holder?.examContainer?.addView(lm)

                }

                // Reattached on each rebuild; it reads checkedList when clicked, not when bound.
                holder?.takeAttendance?.setOnClickListener {
                    if (checkedList.size > 0) {

                        // Joins exam_id values with commas, so ids 4 and 7 become "4,7".
                        val exmBuilder = StringBuilder("")
                        for (i in 0 until checkedList.size) {
                            exmBuilder.append(checkedList[i].exam_id)
                            if (i != checkedList.size - 1) {
                                exmBuilder.append(",")
                            }
                        }
                        Log.e("The exams => ", " " + exmBuilder.toString())

                        val intent = Intent(ctx, ExaminationStudents::class.java)
                        intent.putExtra("EXAMS", exmBuilder.toString())
                        // Ticks are kept within one group, whose exams share room_detail_id, so
                        // the first entry's room stands for all.
                        intent.putExtra("EXAMS_ROOM", checkedList[0].room_detail_id)
                        ctx.startActivity(intent)
                    } else {
                        ctx.toast("Please select exam for attendance")
                    }
                }
            }else{
                // Redraw path: the rows are kept, and only the button state and the stray ticks
                // are updated.
                holder?.takeAttendance?.isEnabled = checkedPos != null && position == checkedPos

                if(checkedPos == null || position != checkedPos) {
                    // Unticking here fires each box's listener, which removes that exam from
                    // checkedList and may reset checkedPos.
                    for (i in 0 until holder!!.examContainer!!.childCount) {
                        val child = holder.examContainer?.getChildAt(i)
                        if (child is LinearLayout) {
                            for (i in 0 until child.childCount) {
                                if (child.getChildAt(i) is CheckBox) {
                                    (child.getChildAt(i) as CheckBox).isChecked = false
                                }
                            }
                        }
                    }
                }
            }

        }

        class ExaminationViewHolder(view: View?) : RecyclerView.ViewHolder(view) {
            var examRoom:TextView? = view?.findViewById(R.id.exam_room)
            var examDate:TextView? = view?.findViewById(R.id.exam_date)
            var takeAttendance: FancyButton? = view?.findViewById(R.id.take_attendance)
            var examContainer:LinearLayout? = view?.findViewById(R.id.examination_contaniner)
        }
    }
}
