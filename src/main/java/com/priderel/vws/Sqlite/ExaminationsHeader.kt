/*
 * Row shape for getAllExams; the parameters follow the order of its selected columns.
 */
package com.priderel.vws.Sqlite

class ExaminationsHeader (

        val exam_date: String,
        val room_name: String,
        val room_detail_id: String,
        val name: String,
        val start_time: String,
        val end_time: String,
        val exam_id: String
)
