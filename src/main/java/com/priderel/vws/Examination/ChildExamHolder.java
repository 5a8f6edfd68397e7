/*
 * Binds one exam row of the grouped exam list and handles selecting exams for attendance. The
 * selection lives in the adapter: checkedList holds the ticked exams and selectedPos the group
 * they belong to. bind unticks rows outside that group, so the ticked exams that are bound share
 * one group. The attendance button shows only on a group's last row and is enabled only in the
 * selected group. It opens ExaminationStudents with the ticked exam ids and the room.
 */
package com.priderel.vws.Examination;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.priderel.vws.R;
import com.priderel.vws.Sqlite.ExaminationsHeader;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import mehdi.sakout.fancybuttons.FancyButton;

public class ChildExamHolder extends ChildViewHolder implements Trigger {
    private TextView mChildTextView;
    private TextView mChildTextTiming;
    private CheckBox mChildCheckBox;
    private ExamExpandableAdapter examExpandableAdapter;
    private FancyButton mAttendance;

    public ChildExamHolder(@NonNull View itemView, ExamExpandableAdapter examExpandableAdapter) {
        super(itemView);
        this.examExpandableAdapter = examExpandableAdapter;
        mChildTextView = itemView.findViewById(R.id.exam_name);
        mChildTextTiming = itemView.findViewById(R.id.exam_timing);
        mAttendance = itemView.findViewById(R.id.take_attendance);
        mChildCheckBox = itemView.findViewById(R.id.exam_selected_checkbox);
        // The checkbox's click goes to the adapter, which forwards it to the holder registered on
        // the next line. Each new holder replaces the previous one, so the adapter calls the most
        // recently created holder.
        this.mChildCheckBox.setOnClickListener(examExpandableAdapter);
        this.examExpandableAdapter.setCheckedChange(this);
    }

    public void bind(final ExaminationsHeader examination, final int parentPos, int childPos, ExamModel examModel) {
        mChildTextView.setText(examination.getName());
        // The full start and end strings are shown first as a fallback. The try then keeps the
        // second space-separated part of each, e.g. "A 09:00" and "A 12:00" give "09:00 To 12:00".
        // A value without a space makes index 1 throw, and the fallback text stays.
        mChildTextTiming.setText(examination.getStart_time() + " To " + examination.getEnd_time());
        try {
            String[] start = examination.getStart_time().split(" ");
            String[] end = examination.getEnd_time().split(" ");
            mChildTextTiming.setText(start[1] + " To " + end[1]);
        } catch (Exception e) {
            Log.e("End start Exception", "Exception");
        }
        // Only the last child of a group shows the button, so each group has one attendance button
        // below its exams.
        if (childPos == examModel.getChildList().size() - 1) {
            mAttendance.setVisibility(View.VISIBLE);
        } else
            mAttendance.setVisibility(View.GONE);

        // A recycled row shows its own exam's tick, not the one it was bound to before.
        mChildCheckBox.setOnCheckedChangeListener(null);
        // The listener was detached just above, so setting the tick here, or clearing it below,
        // does not run the listener for this bind.
        mChildCheckBox.setChecked(examExpandableAdapter.checkedList.contains(examination));
        // Rows outside the selected group are unticked and removed from checkedList, so ticks
        // cannot span groups. With selectedPos at -1, every row takes this branch and the button
        // stays disabled.
        if (examExpandableAdapter.selectedPos != -1 && examExpandableAdapter.selectedPos == parentPos) {
            mAttendance.setEnabled(true);
        } else {
            mAttendance.setEnabled(false);
            mChildCheckBox.setChecked(false);
            examExpandableAdapter.removeItem(examination);
        }
        mChildCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mAttendance.setEnabled(true);
                    // notifyDataSetChanged rebinds the rows, and the branch above then unticks and
                    // removes every rebound row of another group. For example, ticking in group 2
                    // while group 0 has ticks leaves only group 2's ticks on those rows.
                    examExpandableAdapter.selectedPos = parentPos;
                    examExpandableAdapter.notifyDataSetChanged();
                    examExpandableAdapter.addItem(examination);
                } else {
                    examExpandableAdapter.removeItem(examination);
                    // When the last tick goes, selectedPos returns to -1, so any group can be
                    // chosen next.
                    if (examExpandableAdapter.checkedList.size() == 0) {
                        examExpandableAdapter.selectedPos = -1;
                    }
                }
            }
        });
        this.mAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids are joined with commas in checking order, e.g. exams 4 and 7 give "4,7".
                // room ends up as the room of the last checked exam.
                if (examExpandableAdapter.checkedList.size() > 0) {
                    String room = "";
                    StringBuilder exmBuilder = new StringBuilder();
                    for (int i = 0; i < examExpandableAdapter.checkedList.size(); i++) {
                        exmBuilder.append(examExpandableAdapter.checkedList.get(i).getExam_id());
                        room = examExpandableAdapter.checkedList.get(i).getRoom_detail_id();
                        if (i != examExpandableAdapter.checkedList.size() - 1) {
                            exmBuilder.append(",");
                        }
                    }
                    Intent intent = new Intent(examExpandableAdapter.context, ExaminationStudents.class);
                    intent.putExtra("EXAMS", exmBuilder.toString());
                    intent.putExtra("EXAMS_ROOM", room);
                    examExpandableAdapter.context.startActivity(intent);
                } else {
                    Toast.makeText(examExpandableAdapter.context, "Please select exam to take attendance", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * trigger is true when it comes from a checkbox click. A CompoundButton toggles before its
     * click listener runs, so checkedList already reflects the click. With nothing left ticked,
     * the reset and refresh disable the button in every bound row.
     */
    @Override
    public void checkedChange(boolean trigger) {
        if (trigger && examExpandableAdapter.checkedList.size() == 0){
            examExpandableAdapter.selectedPos = -1;
            examExpandableAdapter.notifyDataSetChanged();
        }
    }
}
