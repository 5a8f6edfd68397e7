/*
 * Holds one student's record for one exam, mapped by Gson from the snake_case keys in
 * @SerializedName. Ids, times and flags are all kept as strings. @Expose only matters when Gson is
 * built to exclude unannotated fields. Every field here carries it, so both kinds of Gson instance
 * read the same fields.
 */
package com.priderel.vws.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExaminationModel {
    @Expose
    @SerializedName("admission_no")
    public String mAdmissionNo;

    @Expose
    @SerializedName("attendance_status")
    public String mAttendanceStatus;

    @Expose
    @SerializedName("code")
    public String mCode;

    @Expose
    @SerializedName("created_at")
    public String mCreatedAt;

    @Expose
    @SerializedName("end_time")
    public String mEndTime;

    @Expose
    @SerializedName("exam_id")
    public String mExamId;

    @Expose
    @SerializedName("first_name")
    public String mFirstName;

    @Expose
    @SerializedName("id")
    public String mId;

    /**
     * is_allowed arrives as a string, so it is compared as text rather than read as a boolean.
     */
    @Expose
    @SerializedName("is_allowed")
    public String mIsAllowed;

    @Expose
    @SerializedName("last_name")
    public String mLastName;

    @Expose
    @SerializedName("middle_name")
    public String mMiddleName;

    @Expose
    @SerializedName("name")
    public String mName;

    @Expose
    @SerializedName("room_detail_id")
    public String mRoomDetailId;

    @Expose
    @SerializedName("start_time")
    public String mStartTime;

    @Expose
    @SerializedName("student_id")
    public String mStudentId;

    @Expose
    @SerializedName("subject_id")
    public String mSubjectId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

}
