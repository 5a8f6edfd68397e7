package com.priderel.vws.Dashboard

internal class BannerPageTurn(private val switcher: DashboardMyShoolini.PageSwitcher) :
    Runnable {

    override fun run() {
        // Wraps to the first banner at the list size. The current page is shown first, then the
        // counter advances, so the page-selected listener's write is not undone.
        if (switcher.shoolini.bannerPageCounter == switcher.shoolini.bannersList.size)
            switcher.shoolini.bannerPageCounter = 0
        switcher.pager.setCurrentItem(switcher.shoolini.bannerPageCounter)
        switcher.shoolini.bannerPageCounter++
        if (!switcher.shoolini.coursesScrolledToEnd) {
            switcher.shoolini.scrollCoursesToEnd()
        } else {
            switcher.shoolini.scrollCoursesToStart()
        }
    }
}
