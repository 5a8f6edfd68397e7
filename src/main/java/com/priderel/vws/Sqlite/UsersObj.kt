/*
 * User fields that insertOrUpdate stores and the card request parses into.
 */
package com.priderel.vws.Sqlite

class UsersObj (
        val user_id: String,
        val status: String,
        val image: String
)
