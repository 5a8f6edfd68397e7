/*
 * Shows the current event page, then advances the shared eventPageCounter, which wraps to zero
 * once it reaches the size of eventsList.
 */
package com.priderel.vws.Dashboard

internal class EventPageTurn(private val switcher: DashboardMyShoolini.PageSwitcher) : Runnable {
    override fun run() {
        if (switcher.shoolini.eventPageCounter == switcher.shoolini.eventsList.size) {
            switcher.shoolini.eventPageCounter = 0
        }
        switcher.pager.setCurrentItem(switcher.shoolini.eventPageCounter)
        switcher.shoolini.eventPageCounter++
    }
}
