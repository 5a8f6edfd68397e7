/*
 * Serializable contact with a display name, phone number, color resource and selection flags.
 * Setting the name also derives its section letter. Ordering and equality both use the name
 * ignoring case, then the number's digits, and the hash uses only the lowercased name.
 */
package com.priderel.vws.MyGuardian.Contacts

import com.priderel.vws.R

import java.io.Serializable
import java.util.Locale

class Contact : Comparable<Contact>, Serializable {
    var color: Int = R.color.android_fore
    var name: String = ""
        set(name) {
            field = name
            // "alice" gives section "A". An empty name makes `substring` throw, so a name needs at
            // least one character. The initial "" bypasses this setter.
            this.section = name.substring(0, 1).toUpperCase(Locale.US)
        }
    var checked: Boolean = false
    var section: String? = ""
        /**
         * Private so the section can change only through the name.
         */
        private set
    var number: String? = ""
    var photoId: Int = 0
    var validated: Boolean = false
    var isMultiple: Boolean = false

    constructor() {}

    constructor(name: String, number: String, color: Int = R.color.android_fore) {
        this.color = R.color.android_fore
        // Goes through the setter, so `section` is set here too.
        this.name = name
        this.checked = false
        this.number = number
        this.photoId = 0
        this.validated = false
        this.isMultiple = false
        this.color = color
    }

    // Orders by name ignoring case, then by the digits of the number
    override fun compareTo(other: Contact): Int {
        var mine = name!!.toLowerCase()
        var theirs = other.name.toLowerCase()
        var cmp = mine.compareTo(theirs)
        if (cmp == 0) {
            // "(555) 123-4567" and "555.123.4567" both become "5551234567" and compare equal.
            // Digits compare as strings, so "9" sorts after "10".
            mine = number!!.replace("[^0-9]".toRegex(), "")
            theirs = other.number!!.replace("[^0-9]".toRegex(), "")
            cmp = mine.compareTo(theirs)
        }

        return cmp
    }

    override fun equals(other: Any?): Boolean {
        // Equality matches `compareTo`, so sorted order and equals agree.
        return other is Contact && compareTo(other) == 0
    }

    // Equal contacts have the same name but for case.
    override fun hashCode(): Int = name.toLowerCase().hashCode()
}
