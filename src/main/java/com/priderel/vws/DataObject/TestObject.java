/*
 * Mirrors a nested Gson response: a status string and a list of Data entries, each naming a room
 * and an exam date. Each Data lists the RoomExams held in that room, and each RoomExams lists the
 * StudentExamSeatings of the students seated for it. All leaves are strings. Every field carries
 * @Expose, so Gson reads the same tree whether or not it filters on that annotation.
 */
package com.priderel.vws.DataObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestObject {
    @Expose
    @SerializedName("data")
    public List<Data> mData;

    @Expose
    @SerializedName("status")
    public String mStatus;

    public static class Data {
        @Expose
        @SerializedName("exam_date")
        public String mExamDate;

        @Expose
        @SerializedName("room_detail_id")
        public String mRoomDetailId;

        /**
         * room_detail_id appears here and again in each RoomExams and StudentExamSeatings, so an
         * entry at any level can be matched to its room without its parent.
         */
        @Expose
        @SerializedName("room_exams")
        public List<RoomExams> mRoomExams;

        @Expose
        @SerializedName("room_name")
        public String mRoomName;
    }

    public static class RoomExams {
        @Expose
        @SerializedName("code")
        public String mCode;

        @Expose
        @SerializedName("end_time")
        public String mEndTime;

        @Expose
        @SerializedName("exam_group_id")
        public String mExamGroupId;

        @Expose
        @SerializedName("exam_group_name")
        public String mExamGroupName;

        @Expose
        @SerializedName("exam_id")
        public String mExamId;

        @Expose
        @SerializedName("name")
        public String mName;

        @Expose
        @SerializedName("room_detail_id")
        public String mRoomDetailId;

        @Expose
        @SerializedName("start_time")
        public String mStartTime;

        /**
         * Follows the same rule as mData: an absent key gives null, not an empty list.
         */
        @Expose
        @SerializedName("student_exam_seatings")
        public List<StudentExamSeatings> mStudentExamSeatings;

        @Expose
        @SerializedName("subject_id")
        public String mSubjectId;
    }

    public static class StudentExamSeatings {
        @Expose
        @SerializedName("admission_no")
        public String mAdmissionNo;

        @Expose
        @SerializedName("attendance_status")
        public String mAttendanceStatus;

        @Expose
        @SerializedName("exam_id")
        public String mExamId;

        @Expose
        @SerializedName("first_name")
        public String mFirstName;

        @Expose
        @SerializedName("id")
        public String mId;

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
        @SerializedName("room_detail_id")
        public String mRoomDetailId;

        @Expose
        @SerializedName("student_id")
        public String mStudentId;
    }
}
