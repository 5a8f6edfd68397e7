/*
 * Binds a group header and shows the date and room taken from the group's first exam, with
 * Helper.Companion.getDate turning its start time into the date text.
 */
package com.priderel.vws.Examination;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.priderel.vws.R;
import com.priderel.vws.Utils.Helper;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class ParentExamHolder extends ParentViewHolder {
    private TextView mExamTextView;
    private TextView mExamTextRoom;

    public ParentExamHolder(@NonNull View itemView) {
        super(itemView);
        mExamTextView = itemView.findViewById(R.id.exam_date);
        mExamTextRoom = itemView.findViewById(R.id.exam_room);
    }

    public void bind(ExamModel examModel,int pos) {
        // With no exams, or when getDate returns null, neither text view is set, so a recycled
        // header keeps its earlier text.
        if (examModel.getChildList().size() > 0) {
            String date = Helper.Companion.getDate(examModel.getChildList().get(0).getStart_time(), true);
            if (date != null) {
                mExamTextView.setText(date);
                mExamTextRoom.setText("Room " + examModel.getChildList().get(0).getRoom_name());
            }
        }
    }
}
