// Stand-in for Anko commons (org.jetbrains.anko:anko-commons), which no registry here serves:
// only the members the app calls, written from those calls, on the framework.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
