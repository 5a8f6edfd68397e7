package com.priderel.vws.MyGuardian.Activity

import android.support.design.widget.BottomNavigationView

import com.priderel.vws.R

import org.jetbrains.anko.backgroundColor

/**
 * Touches views, so it must run on the UI thread.
 */
internal class GuardianColorChangeUpdate(val task: GuardianColorChangeTask) : Runnable {
    override fun run() {
        when(task.schema) {
            1 -> {
                task.guardian.updateNavItems(task.guardian.resources.getString(R.string.scared),
                        task.guardian.resources.getString(R.string.call_police),
                        task.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit),
                        task.guardian.resources.getDrawable(R.drawable.police_big))
                task.guardian.findViewById<BottomNavigationView>(R.id.custom_nav).backgroundColor = task.guardian.resources.getColor(R.color.colorPrimary)
            }
            2 -> {
                task.guardian.updateNavItems(task.guardian.resources.getString(R.string.scared),
                        "I am safe now",
                        task.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit),
                        task.guardian.resources.getDrawable(R.drawable.police_big))

                task.guardian.findViewById<BottomNavigationView>(R.id.custom_nav).backgroundColor = task.guardian.resources.getColor(R.color.red)

            }
            else -> {
                task.guardian.updateNavItems(task.guardian.resources.getString(R.string.scared),
                        task.guardian.resources.getString(R.string.call_police),
                        task.guardian.resources.getDrawable(android.R.drawable.ic_menu_edit),
                        task.guardian.resources.getDrawable(R.drawable.police_big))

                task.guardian.findViewById<BottomNavigationView>(R.id.custom_nav).backgroundColor = task.guardian.resources.getColor(R.color.colorPrimary)
            }
        }
    }
}
