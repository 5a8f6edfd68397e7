/*
 * Declares a single callback, updateCounter, with no arguments or result.
 */
package com.priderel.vws.Examination

interface  CounterIncrementer {
    fun updateCounter()
}
