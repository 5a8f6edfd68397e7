/*
 * One users-table row, with parameters in table column order for classParser.
 */
package com.priderel.vws.Sqlite

class Users (
        val id: Int,
        val user_id: String,
        val status: String,
        val image: String)
