package com.priderel.vws.MyGuardian.Contacts

/**
 * Receives the tapped contact and the change: 1 when it is selected, -1 when it is deselected.
 */
interface OnItemClickCallback {
    fun onItemClick(contact: Contact, change : Int)
}
