package com.priderel.vws.Dashboard

internal class PageSwitcherRunnableTwo(private val switcher: DashboardMyShoolini.PageSwitcher) : Runnable {
    override fun run() {
        // Resets at eventsList.size so setCurrentItem never receives an index past the last event.
        if (switcher.shoolini.eventPageCounter == switcher.shoolini.eventsList.size) {
            switcher.shoolini.eventPageCounter = 0
        }
        switcher.pagerLoad.setCurrentItem(switcher.shoolini.eventPageCounter)
        switcher.shoolini.eventPageCounter++
    }
}
