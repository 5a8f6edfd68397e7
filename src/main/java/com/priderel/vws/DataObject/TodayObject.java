/*
 * Gson maps today's schedule response here: status strings, previous_time, two flags for morning
 * and evening, and the list of lectures, each with subject name, name and code. isMorning and
 * isEvening stay false when their keys are missing.
 */
package com.priderel.vws.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TodayObject {
    @SerializedName("status")
    public String status;
    @SerializedName("lecture_status")
    public String lectureStatus;
    @SerializedName("previous_time")
    public String previousTime;
    @SerializedName("is_morning")
    public boolean isMorning;
    @SerializedName("is_evening")
    public boolean isEvening;
    @SerializedName("lectures")
    public List<Lectures> lectures;

    public static class Lectures {
        @SerializedName("subject_name")
        public String subjectName;
        @SerializedName("name")
        public String name;
        @SerializedName("code")
        public String code;
    }
}
