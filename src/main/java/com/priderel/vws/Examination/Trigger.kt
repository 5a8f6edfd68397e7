/*
 * Declares a single callback that passes one boolean.
 */
package com.priderel.vws.Examination

interface Trigger {
    fun checkedChange(trigger : Boolean)
}
