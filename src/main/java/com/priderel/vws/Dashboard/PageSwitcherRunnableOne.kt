package com.priderel.vws.Dashboard

internal class PageSwitcherRunnableOne(private val switcher: DashboardMyShoolini.PageSwitcher) :
    Runnable {

    override fun run() {
        // Wraps to the first banner at the list size. The current page is shown first, then the
        // counter advances, so the page-selected listener's write is not undone.
        if (switcher.shoolini.pageCounter == switcher.shoolini.bannersList.size)
            switcher.shoolini.pageCounter = 0
        switcher.pagerLoad.setCurrentItem(switcher.shoolini.pageCounter)
        switcher.shoolini.pageCounter++
        if (!switcher.shoolini.universalBool) {
            switcher.shoolini.vice()
        } else {
            switcher.shoolini.versa()
        }
    }
}
