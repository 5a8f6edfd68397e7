/*
 * One students-table row; the parameter order follows the table's columns, because classParser
 * maps by position.
 */
package com.priderel.vws.Sqlite

class Students (
        val id: Int,
        val room_detail_id: Int,
        val exam_id: String,
        val student_id: String,
        val admission_no: String,
        val student_name: String,
        val attendance_status: Int,
        val is_allowed: Int)
