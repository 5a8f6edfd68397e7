/*
 * Wraps a list of notification records under one data field.
 */
package com.priderel.vws.DataObject

data class NotificationObject(
    val data: List<Data>
) {
    /**
     * All fields are var, so a record can be changed in place.
     */
    data class Data(
        var id: String,
        var title: String,
        var body: String,
        var status: String,
        var msg_type: String,
        var created_at: String,
        var updated_at: String,
        var onView: Boolean
    ) {
    }
}
