/*
 * Row shape for allExams, with parameters in selected-column order.
 */
package com.priderel.vws.Sqlite

class ExaminationsHeaders (
        val room_detail_id: String,
        val name: String,
        val code: String,
        val start_time: String,
        val end_time: String
)
