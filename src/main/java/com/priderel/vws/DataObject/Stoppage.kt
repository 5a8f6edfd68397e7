package com.priderel.vws.DataObject

/**
 * A plain class, so equality is by identity, not by name or position.
 */
class Stoppage (val name : String, val position : String) {
}
