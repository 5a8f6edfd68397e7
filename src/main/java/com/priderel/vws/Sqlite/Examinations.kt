/*
 * Holds one row that combines a student's seating columns with exam details such as name, code and
 * time range.
 */
package com.priderel.vws.Sqlite

class Examinations (
        val id: Int,
        val exam_id: Int,
        val student_id: String,
        val admission_no: String,
        val room_detail_id: String,
        val student_name: String,
        val name: String,
        val code: String,
        val subject_id: String,
        val start_time: String,
        val end_time: String,
        val attendance_status: Int,
        val is_allowed: Int
)
