package com.priderel.vws.MyGuardian.Contacts

/**
 * Receives the tapped contact and its position in the list.
 */
interface OnItemClickCallback {
    fun onItemClick(name: Contact, position : Int)
}
