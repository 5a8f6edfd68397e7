/*
 * Forms one group of the expandable exam list by wrapping the exams shown under one header.
 * getChildList returns the very list given to the constructor, so changes to that list appear in
 * the group. Groups start collapsed.
 */
package com.priderel.vws.Examination;

import com.priderel.vws.Sqlite.ExaminationsHeader;
import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class ExamModel implements Parent<ExaminationsHeader> {
    private List<ExaminationsHeader> examinationHeader;

    public ExamModel(List<ExaminationsHeader> examinationHeader) {
        this.examinationHeader = examinationHeader;
    }

    @Override
    public List<ExaminationsHeader> getChildList() {
        return examinationHeader;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
