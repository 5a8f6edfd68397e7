package com.priderel.vws.Dashboard

internal class PageSwitcherRunnableOne(private val switcher: DashboardMyShoolini.PageSwitcher) :
    Runnable {

    override fun run() {
        // Wraps to the first banner at the list size. The post-increment shows the current page,
        // then advances the counter.
        if (switcher.shoolini.pageCounter == switcher.shoolini.bannersList.size)
            switcher.shoolini.pageCounter = 0
        switcher.pagerLoad.setCurrentItem(switcher.shoolini.pageCounter++)
        if (!switcher.shoolini.universalBool) {
            switcher.shoolini.vice()
        } else {
            switcher.shoolini.versa()
        }
    }
}
