// Stand-in for Anko commons (org.jetbrains.anko:anko-commons), which no registry here serves:
// only the members the app calls, written from those calls, on the framework.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
