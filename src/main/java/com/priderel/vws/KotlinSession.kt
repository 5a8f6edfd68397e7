/*
 * Keeps one Boolean flag in the "default" shared preferences; each read goes to the preferences,
 * and each write is committed at once through one shared editor.
 */
package com.priderel.vws

import android.content.Context
import android.content.SharedPreferences

class KotlinSession(var context: Context){
    private val ISGRANTED = "isGranted"

    private val sharedPreferences : SharedPreferences = context.getSharedPreferences("default", 0)
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()

    var ISGranted: Boolean
        get() = sharedPreferences.getBoolean(ISGRANTED, false)
        set(value){
            editor.putBoolean(ISGRANTED,value)
            editor.commit()
        }


}
