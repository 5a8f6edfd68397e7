// Stand-in for Anko's support-v4 commons (org.jetbrains.anko:anko-support-v4-commons), which no registry
// here serves: only the members the app calls, written from those calls.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.toast

fun Fragment.toast(message: CharSequence): Toast = requireActivity().toast(message)
