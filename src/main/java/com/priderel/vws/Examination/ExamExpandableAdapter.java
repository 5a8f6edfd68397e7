/*
 * Expandable list adapter in which each ExamModel is a group and each ExaminationsHeader an exam
 * row. It creates and binds ParentExamHolder and ChildExamHolder. It also holds the selection
 * shared by all child rows: selectedPos is the group with ticked exams (-1 for none), and
 * checkedList the ticked exams in checking order. Child holders read and change these fields
 * directly. They receive checkbox clicks back through the Trigger set with setCheckedChange.
 */
package com.priderel.vws.Examination;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priderel.vws.R;
import com.priderel.vws.Sqlite.ExaminationsHeader;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExamExpandableAdapter extends ExpandableRecyclerAdapter<ExamModel, ExaminationsHeader, ParentExamHolder, ChildExamHolder> implements View.OnClickListener {

    private LayoutInflater mInflater;
    private List<ExamModel> parentList;
    Context context;
    int selectedPos = -1;
    /**
     * Adding the same exam twice stores it twice; removeItem takes out one occurrence per call.
     */
    List<ExaminationsHeader> checkedList = new ArrayList<>();
    boolean isFromCollapse = false;
    private Trigger checkedChange;

    void addItem(ExaminationsHeader examinationsHeader) {
        checkedList.add(examinationsHeader);
    }

    public void removeItem(ExaminationsHeader examinationsHeader) {
        if (checkedList.contains(examinationsHeader))
        checkedList.remove(examinationsHeader);
    }

    /**
     * parentList is kept so child binding can look up its group and tell whether a row is the
     * group's last.
     */
    public ExamExpandableAdapter(Context context, @NonNull List<ExamModel> parentList) {
        super(parentList);
        this.parentList = parentList;
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    @NonNull
    public ParentExamHolder onCreateParentViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.parent_exam_layout, viewGroup, false);
        return new ParentExamHolder(view);
    }

    @Override
    @NonNull
    public ChildExamHolder onCreateChildViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.child_exam_layout, viewGroup, false);
        // The adapter passes itself, so the holder shares its selection fields and click handling.
        return new ChildExamHolder(view, this);
    }

    @Override
    public void onBindParentViewHolder(@NonNull ParentExamHolder parentExamHolder, int parentPos, @NonNull ExamModel examModel) {
        parentExamHolder.bind(examModel, parentPos);
    }

    @Override
    public void onBindChildViewHolder(@NonNull ChildExamHolder childExamHolder, int parentPos, int childPos, @NonNull ExaminationsHeader examinationsHeader) {
        childExamHolder.bind(examinationsHeader, parentPos, childPos, parentList.get(parentPos));
    }

    void setCheckedChange(Trigger checkedChange) {
        this.checkedChange = checkedChange;
    }

    @Override
    public void onClick(View view) {
        if (checkedChange != null) {
            checkedChange.checkedChange(true);
        }
    }
}
