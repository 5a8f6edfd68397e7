/*
 * Builds a dashboard screen from one "events" task result: Gson turns the JSON into DbObject
 * items, and each item goes into one of six lists by its numeric type. Those lists feed two
 * auto-paging ViewPagers (banners and events), three horizontal RecyclerViews (courses,
 * programmes, campus) and a row of social buttons. A non-empty result is also written with Java
 * serialization to dashboard.json in cacheDir. That cache is read back when the server sends an
 * empty list or parsing fails. A separate Volley POST copies module flags into the "default"
 * SharedPreferences, and addMenuItemIfPossible reads those flags to add or remove bottom
 * navigation items. The adapters hold the list objects themselves, so the lists are emptied in
 * place and refilled, and each refill must be followed by notifyDataSetChanged.
 */
package com.priderel.vws.Dashboard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.priderel.vws.Card.MainCard
import com.priderel.vws.DataObject.DbObject
import com.priderel.vws.R
import com.priderel.vws.ShooliniNotification.ShooliniNotification
import com.priderel.vws.Singelton.GsonRequest
import com.priderel.vws.Singelton.VolleySingleton
import com.priderel.vws.TrackMap
import com.priderel.vws.Utils.AsyncGeneric
import com.priderel.vws.Utils.BottomNavigationHelper
import com.priderel.vws.Utils.Helper
import com.priderel.vws.Utils.ShooliniTaskManager
import com.priderel.vws.WebViewActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.yalantis.taurus.PullToRefreshView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_dashboard_my_shoolini.*

import mehdi.sakout.fancybuttons.FancyButton

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class DashboardMyShoolini : AppCompatActivity() {

    /**
     * Set in onCreate and used only in onActivityResult to save the picked weather location; every
     * other method opens the same "default" file directly.
     */
    private var shared: SharedPreferences? = null

    /**
     * Each type string is compared with a social item's title in addSocialButtons, and the
     * matching color is its button background. DEFAULT colors icons fetched for unknown titles,
     * and PRESSED is the focus color. Every value goes through Color.parseColor, so each must stay
     * a valid "#rrggbb" string.
     */
    private enum class Colors(val color: String, val type: String) {
        INSTAGRAM("#477ea8", "Instagram"),
        FACEBOOK("#39539e", "Facebook"),
        TWITTER("#00aaf4", "Twitter"),
        YOUTUBE("#cd0023", "YouTube"),
        LINKEDIN("#3C8DBC", "LinkedIn"),
        DEFAULT("#3C8DBC", "Default"),
        PRESSED("#313131", "Pressed")
    }

    /**
     * Numeric codes carried as strings in DbObject.type. addAccordingToType parses the code and
     * picks the list with it; any other number only sets seeAllUrl.
     */
    private enum class Types(val type: Int) {
        EVENTS(1),
        COURSES(2),
        EXTRA_CURRICULAR(3),
        SOCIAL_MEDIA(4),
        BANNERS(5),
        CAMPUS_TOUR(6)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_my_shoolini)

        shared = this.getSharedPreferences("default", Context.MODE_PRIVATE)

        /* Handling Background Calls */
        checkDbforUpdate()
        // Both background calls start before any view is wired. checkDbforUpdate resyncs the menu
        // only when its response arrives, and weather() reads whatever location is already stored.
        weather()


        custom_nav.menu.removeItem(R.id.action_settings)
        // After the settings item is removed, index 1 is the second remaining item. The selection
        // listener below dispatches by title, so the title "Notifications" is what makes this item
        // open ShooliniNotification.
        custom_nav.menu.getItem(1).icon = resources.getDrawable(R.drawable.ic_notifications_white_24dp)
        custom_nav.menu.getItem(1).title = "Notifications"

        // The tags must be set before the adapters are attached, because TaskPagerAdapter and
        // PageSwitcher choose the layout, count and counter only by comparing these tag strings.
        pager.tag = "sliderPager"
        pager_event.tag = "eventPager"

        /* Card Slider Module Start */
        bannerPagerAdapter = TaskPagerAdapter(pager, bannersList)
        // The adapter keeps a reference to the bannersList object itself. loadTasks fills that
        // list later and clear() empties it in place, so assigning a new list to bannersList would
        // leave this adapter reading the old one.
        pager.adapter = bannerPagerAdapter
        bannerPagerAdapter.notifyDataSetChanged()

        /* Load the all tasks */
        loadTasks()


        /* Course Based Module */
        coursesAdapter = CoursesAdapter(this, coursesList)
        // One span with HORIZONTAL orientation gives a single row of cards that scrolls sideways;
        // the two sections below use the same layout.
        val lmCourses: RecyclerView.LayoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)


        courses.apply {
            layoutManager = lmCourses
            adapter = coursesAdapter
        }


        // The "programmes" section shows extraList, which holds the items whose type is
        // EXTRA_CURRICULAR (3).
        programmeAdapter = CoursesAdapter(this, extraList)
        val lmProgrammes: RecyclerView.LayoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)

        programmes.apply {
            layoutManager = lmProgrammes
            adapter = programmeAdapter
        }

        /* Campus Based Module */
        campusAdapter = CoursesAdapter(this, campusList)
        val lmCampus: RecyclerView.LayoutManager = GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false)

        campus_tour.apply {
            layoutManager = lmCampus
            adapter = campusAdapter
        }


        /* Time Card Module Start */
        eventPagerAdapter = TaskPagerAdapter(pager_event, eventsList)
        pager_event.adapter = eventPagerAdapter

        eventPagerAdapter.notifyDataSetChanged()

        /* The Gallery button event listener */
        news_dashboard.setOnClickListener {
            openInWebHandler(Helper.GALLERY_URL)

        }

        apply_dashboard.setOnClickListener { BottomSheetFragment().show(supportFragmentManager, "Apply") }



        /* Only on Lollipop and above */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /* Remove the bottom navigation elevation */
            custom_nav.elevation = 0.0f
        }

        // This runs before the listener is attached, so checking the item here does not trigger
        // any navigation.
        custom_nav.menu.getItem(1).isChecked = true
        custom_nav.setOnNavigationItemSelectedListener {
            // Items are matched by title text, not by id. The titles set in onCreate and
            // addMenuItemIfPossible must therefore stay identical to these strings, and any
            // unmatched title does nothing.
            when (it.title) {
                "Login" -> {
                    startActivity<WebViewActivity>()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
                "Notifications" -> {
                    startActivity<ShooliniNotification>()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
                }
                resources.getString(R.string.mycard) -> {
                    // An empty MAIN_USERNAME, which is also the default when the key is absent,
                    // counts as not logged in.
                    if (getSharedPreferences("default", Context.MODE_PRIVATE).getString("MAIN_USERNAME", "") != "") {
                        startActivity<MainCard>()
                    } else {
                        toast("Please login first...")
                    }
                }
                "Shuttle" -> {

                    // Only ACCESS_FINE_LOCATION is checked; with it the location dialog opens, and
                    // without it the user only sees a toast.
                    if (hasLocationPermissions())
                        Helper.enableLocationDialog(this)
                    else {
                        Toast.makeText(this@DashboardMyShoolini, resources.getString(R.string.need_location_enabled), Toast.LENGTH_LONG).show()
                    }
                }
                "The Market" -> {
                    openInWebHandler(Helper.MARKET_URL)
                }
                else -> {

                }
            }

            // Returning true lets the bottom navigation show the tapped item as selected, even for
            // titles that start nothing.
            true
        }

        /* Refresh View Listener */
        dashboard_refresh.setOnRefreshListener({ loadTasks() })

        refresh_no.setOnClickListener { loadTasks() }

        // The picked location comes back through onActivityResult. There, REQUEST_CHECK_SETTING
        // opens the PlacePicker with request code 1, and code 1 stores "lat,lng" and redraws the
        // weather.
        location_weather_pic.setOnClickListener {
            Helper.turnOnLocation(this)
        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(p0: Int) {
                // Every page change, from a swipe or from the timed turn, records the page now on
                // screen as the counter.
                bannerPageCounter = p0
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }
        })

        pager_event.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(p0: Int) {
                // A swipe stores the user's page here. For example, with three events, a swipe to
                // page 2 sets the counter to 2. The next tick then selects page 2 again, so that
                // page stays one extra interval before the pager wraps to 0.
                eventPageCounter = p0
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }
        })


    }

    /**
     * The WEATHER_LOCATION value must have the "lat,lng" form that onActivityResult writes. For
     * "30.86,77.12", lat becomes "30.86" and lng "77.12". Without a stored location, only the
     * pick-a-location prompt is shown.
     */
    private fun weather() {
        var lat = ""
        var lng = ""

        val pref = getSharedPreferences("default", Context.MODE_PRIVATE)

        val location: String? = pref.getString("WEATHER_LOCATION", null)

        if (location == null) {
            weather_user.text = getString(R.string.pick_weather)
        } else {
            val coordinates = location.split(",")
            lat = coordinates[0]
            lng = coordinates[1]

            // The old weather text is blanked while the request runs. WeatherCallback draws the
            // result.
            weather_user.text = getString(R.string.updating_weather)
            weather_date.text = ""
            weather_current.text = ""
            weather_tmp.text = ""
            weather_tmp_status.text = ""
            weather_user_desc.text = ""

            // The "weather" task gets the two coordinate strings as arguments. WeatherCallback
            // gets the preferences, the raw location string and three empty Ref holders.
            ShooliniTaskManager<String>("weather", WeatherCallback(this, Ref.ObjectRef(), pref, location, Ref.ObjectRef(), Ref.ObjectRef())).execute(lat, lng)


        }
    }

    private fun hasLocationPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Syncs the bottom navigation with the module flags stored by checkDbforUpdate. It runs on
     * every onResume and after each update response. Every branch checks findItem first, so
     * repeated calls add no duplicates and skip removing items that are already absent. A flag
     * counts as on only when it is "1" for My Card, The Market and Shuttle. The notification item
     * is removed only when its flag is "0", which is also the default.
     */
    private fun addMenuItemIfPossible() {

        val shared = getSharedPreferences("default", Context.MODE_PRIVATE)

        val notificationModule = shared.getString("NOTIFICATION_MODULE_SHOULD_VISIBLE", "0")

        /* Bottom navigation menu */
        val menu = custom_nav.menu

        if (notificationModule == "0") {


            if (menu.findItem(R.id.action_navigation_dash) != null) {

                custom_nav.menu.removeItem(R.id.action_navigation_dash)

                // Removing an item changes the item count, so removeShiftMode is applied again
                // right after.
                BottomNavigationHelper.removeShiftMode(custom_nav)

            }

        } else {
            if (menu.findItem(R.id.action_navigation_dash) == null) {

                // The order argument fixes the position whatever the order of the add calls:
                // Notifications 1, My Card 2, Shuttle 3, The Market 4.
                val menuItem: MenuItem = menu.add(Menu.NONE, R.id.action_navigation_dash, 1, "Notifications")
                menuItem.setIcon(resources.getDrawable(R.drawable.ic_notifications_white_24dp))
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)

            }
        }

        /* Ids 101, 102 and 103 for My Card, The Market and Shuttle */
        var id = 100

        // id is pre-incremented in both branches of every block, so My Card is always 101, The
        // Market 102 and Shuttle 103, whether or not earlier items are visible. Dropping an
        // increment from any branch would shift the ids of the items after it.
        if (shared.getString("MYCARD_MODULE_SHOULD_VISIBLE", "0") == "1") {
            if (menu.findItem(++id) == null) {
                val menuItem: MenuItem = menu.add(Menu.NONE, id, 2, resources.getString(R.string.mycard))
                menuItem.setIcon(resources.getDrawable(R.drawable.ic_card_membership_white_24dp))
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else {

            if (menu.findItem(++id) != null) {
                custom_nav.menu.removeItem(id)
            }
        }

        if (shared.getString("MARKET_MODULE_SHOULD_VISIBLE", "0") == "1") {
            if (menu.findItem(++id) == null) {
                // Order 4 places The Market after Shuttle (order 3), even though The Market is
                // added first.
                val menuItem: MenuItem = menu.add(Menu.NONE, id, 4, "The Market")
                menuItem.setIcon(resources.getDrawable(R.drawable.ic_shopping_cart_grey_600_24dp))
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else {

            if (menu.findItem(++id) != null) custom_nav.menu.removeItem(id)
        }

        if (shared.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", "0") == "1") {
            if (menu.findItem(++id) == null) {
                val menuItem: MenuItem = menu.add(Menu.NONE, id, 3, "Shuttle")
                menuItem.setIcon(resources.getDrawable(android.R.drawable.ic_dialog_map))
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }
        } else {

            if (menu.findItem(++id) != null)
                custom_nav.menu.removeItem(id)
        }

        BottomNavigationHelper.removeShiftMode(custom_nav)

    }

    /* The Function call for auto page scroller start */
    private var bannerTimer: Timer? = null
    /**
     * Each Timer runs its PageSwitcher on its own background thread. Both fields stay null until
     * the first start, and startPageTimers replaces them with new timers each time.
     */
    private var eventTimer: Timer? = null
    /**
     * Filled by addAccordingToType and emptied by clear(). The adapters hold these same objects,
     * so these lists are cleared and refilled, never reassigned.
     */
    private var coursesList: MutableList<DbObject> = ArrayList()
    public var eventsList: MutableList<DbObject> = ArrayList()
    private var extraList: MutableList<DbObject> = ArrayList()
    private var socialList: MutableList<DbObject> = ArrayList()
    internal var bannersList: MutableList<DbObject> = ArrayList()
    private var campusList: MutableList<DbObject> = ArrayList()
    private lateinit var coursesAdapter: CoursesAdapter
    private lateinit var programmeAdapter: CoursesAdapter
    private lateinit var campusAdapter: CoursesAdapter
    /**
     * Comes from an item's see_all value. clear() does not reset it, so it keeps the last value
     * seen across reloads until another item sets it.
     */
    private var seeAllUrl: String = ""

    /**
     * A TimerTask runs off the main thread, so both branches post the page change with
     * runOnUiThread. The pager tag decides which list and counter are used, and a pager with any
     * other tag is left alone.
     */
    internal inner class PageSwitcher(val pager: ViewPager) : TimerTask() {
        /**
         * Exposes the outer activity to code given this task, such as the BannerPageTurn it
         * creates.
         */
        val shoolini get() = this@DashboardMyShoolini

        override fun run() {
            if (pager.tag == "sliderPager") {
                this@DashboardMyShoolini.runOnUiThread(BannerPageTurn(this))
            } else if (pager.tag == "eventPager") {
                this@DashboardMyShoolini.runOnUiThread {
                    // The counter wraps before it is used. With three events the ticks select 0,
                    // 1, 2, 0 and so on. Setting currentItem fires onPageSelected, which resets
                    // the counter to that page before the increment moves it on.
                    if (eventPageCounter >= eventsList.size) eventPageCounter = 0
                    pager.currentItem = eventPageCounter
                    eventPageCounter++
                }
            }
        }
    }

    private lateinit var eventPagerAdapter: TaskPagerAdapter
    private lateinit var bannerPagerAdapter: TaskPagerAdapter

    /**
     * One adapter class serves both pagers by branching on the pager tag. getCount reads the outer
     * list fields, while instantiateItem reads taskList. The two agree only because each adapter
     * is built with the list that matches its pager's tag.
     */
    public inner class TaskPagerAdapter(val pager: ViewPager, val taskList: List<DbObject>) : PagerAdapter() {
        val shoolini get() = this@DashboardMyShoolini

        override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
            // instantiateItem returns the page view itself as the key, so a view matches only
            // itself.
            return view == `object`
        }

        override fun getCount(): Int {

            // Any tag other than "sliderPager" takes the events count.
            return if (pager.tag == "sliderPager") bannersList.size else eventsList.size
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {

            if (pager.tag == "sliderPager") {

                val itemView: View =
                        LayoutInflater.from(this@DashboardMyShoolini).inflate(R.layout.dashboard_image_layout, container, false)
                val imageView: ImageView = itemView.findViewById<ImageView>(R.id.product_image)
                val imageText: TextView = itemView.findViewById<TextView>(R.id.textView19)


                Log.e("The page url =>", Helper.PRIDEREL_URL + taskList[position].type + "/" + taskList[position].image)


                // The image path is PRIDEREL_URL + type + "/" + image. The same pattern is used for
                // unknown social icons.
                Glide.with(this@DashboardMyShoolini).load(Helper.PRIDEREL_URL + taskList[position].type + "/" +
                        taskList[position].image)
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView)
                // Each banner's title is shown under its image, and both the image and the title
                // open the banner's url. That url must be non-null when tapped.
                imageText.text = taskList[position].title
                imageView.setOnClickListener {
                    openInWebHandler(validateUrl(taskList[position].url!!))
                }

                imageText.setOnClickListener {
                    openInWebHandler(validateUrl(taskList[position].url!!))
                }

                // A long press opens the full-screen slideshow of all banners.
                imageView.setOnLongClickListener(OnLongClick())


                container?.addView(itemView)
                return itemView
            } else if (pager.tag == "eventPager") {

                val itemView: View =
                        LayoutInflater.from(this@DashboardMyShoolini).inflate(R.layout.dashboard_event_layout, container, false)
                val textActual: TextView = itemView.findViewById<TextView>(R.id.news_event_text)
                val dateActual: TextView = itemView.findViewById<TextView>(R.id.date_event_text)



                // The date shows as two lines: getDayOrMonth with true, then a newline resource,
                // then getDayOrMonth with false. Each event needs a non-null event_date.
                dateActual.text = Helper.getDayOrMonth(taskList[position].event_date!!, true) + resources.getString(R.string.newLine) + Helper.getDayOrMonth(taskList[position].event_date!!, false)
                textActual.text = taskList[position].title
                textActual.setOnClickListener {
                    // Events open event_url, not url, after validateUrl adds a scheme if none is
                    // present.
                    openInWebHandler(validateUrl(taskList[position].event_url!!))
                }

                container?.addView(itemView)

                return itemView
            } else return View(this@DashboardMyShoolini)
        }

        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            // The key from instantiateItem is the page view, so it is removed from the container
            // directly.
            container?.removeView(`obj` as View)
        }

        override fun getItemPosition(obj: Any?): Int {
            // POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged, so
            // refilled lists show new content instead of kept pages.
            return POSITION_NONE
        }
    }

    /* Opens the banner slideshow at the current page */
    inner class OnLongClick : View.OnLongClickListener {

        override fun onLongClick(p0: View?): Boolean {

            val bundle = Bundle()

            // The whole banner list is passed, with the pressed banner's page as the starting
            // position.
            bundle.putSerializable("images", bannersList as Serializable)
            // The start page is read from the banner pager itself, so it is the page on screen
            // when the press happens.
            bundle.putInt("position", pager.currentItem)

            val ft = supportFragmentManager.beginTransaction()
            // The list and the start page travel as fragment arguments under the keys "images" and
            // "position".
            val newFragment = SliderFragment.newInstance()
            newFragment.arguments = bundle
            newFragment.show(ft, "Slideshow")
            return true
        }
    }

    public fun scrollCoursesToEnd() {
        // This acts only with two or more courses. coursesScrolledToEnd records which end the list was
        // last scrolled to.
        if (coursesList.size > 1) {
            courses.smoothScrollToPosition(coursesList.size)
            coursesScrolledToEnd = true
        }
    }

    public fun scrollCoursesToStart() {
        if (coursesList.size > 1) {
            // Like scrollCoursesToEnd, this does nothing with fewer than two courses, and it
            // leaves coursesScrolledToEnd unchanged in that case.
            courses.smoothScrollToPosition(0)
            coursesScrolledToEnd = false
        }
    }

    /**
     * true after scrollCoursesToEnd and false after scrollCoursesToStart; no other method here
     * writes it.
     */
    public var coursesScrolledToEnd: Boolean = false

    /**
     * Every in-app page goes through DashboardWebHandler with the address in the "executeUrl"
     * extra. Item links are passed through validateUrl first, while the gallery and market
     * addresses are passed as they are.
     */
    fun openInWebHandler(url: String) {
        val intent = Intent(this, DashboardWebHandler::class.java)
        intent.putExtra("executeUrl", url)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    /**
     * Stopping first matters because both onResume and taskPostHandler call this, and two live
     * timers would turn pages twice. A pager gets a timer only with two or more pages. The first
     * tick runs at once, then banners turn every 8000 ms and events every 10000 ms.
     */
    private fun startPageTimers() {

        stopTimerTask()

        if (bannersList.size > 1) {
            bannerTimer = Timer()
            bannerTimer!!.scheduleAtFixedRate(PageSwitcher(pager), 0, 8000)
        }

        if (eventsList.size > 1) {
            eventTimer = Timer()
            eventTimer!!.scheduleAtFixedRate(PageSwitcher(pager_event), 0, 10000)
        }


    }

    /**
     * A cancelled Timer cannot take new tasks, which is why startPageTimers always creates fresh
     * ones. Cancelling a Timer twice has no effect, so the stale references left here cause no
     * harm.
     */
    private fun stopTimerTask() {

        if (bannerTimer != null) {
            bannerTimer!!.purge()
            bannerTimer!!.cancel()
        }
        if (eventTimer != null) {
            eventTimer!!.purge()
            eventTimer!!.cancel()
        }


    }

    override fun onPause() {
        // Stops the background page turns while the screen is not visible; onResume restarts them.
        stopTimerTask()
        super.onPause()
    }

    override fun onResume() {
        // Each return to the screen restarts paging and rereads the module flags, which the update
        // request may have changed in the background.
        startPageTimers()
        addMenuItemIfPossible()
        super.onResume()
    }

    private fun showNoInternet() {
        // Only shows the banner; showTasks hides it again when data arrives.
        no_internet.visibility = View.VISIBLE
    }

    /**
     * Written by the page-change listeners and by the timer runnables, and both run on the UI
     * thread.
     */
    var bannerPageCounter = 0
    var eventPageCounter = 0


    private fun loadTasks() {
        // Runs the "events" task with no arguments; the callback gets the response as JSON text,
        // or null.
        ShooliniTaskManager<String>("events", object : AsyncGeneric {

            override fun <T> onTaskCompleted(response: T?) {

                dashboard_refresh.setRefreshing(false)

                try {

                    // There are three outcomes. A non-empty list rebuilds the views and overwrites
                    // the cache. An empty list falls back to the cache with serverListEmpty = true. A
                    // null response means no connection: the sections are hidden and the banner is
                    // shown without reading the cache.
                    if (response != null) {

                        // The TypeToken keeps the generic type, so Gson builds DbObject instances
                        // instead of plain maps.
                        val returnedType = object : TypeToken<Collection<DbObject>>() {}.type

                        val tasks = Gson().fromJson<Collection<DbObject>>(response.toString(), returnedType)

                        Log.e("Event Response => ", tasks.size.toString())

                        if (!tasks.isEmpty()) {


                            showTasks(tasks)

                            val cacheDir = this@DashboardMyShoolini.cacheDir

                            // A File with an empty child names the parent path itself, which is
                            // the dashboard.json path inside cacheDir.
                            val cacheFile = File(cacheDir.path + "/dashboard.json", "")

                            // The list is written with Java object serialization despite the .json
                            // name. loadCache() reads it back with ObjectInputStream from the same
                            // path, so both paths and formats must change together.
                            val objStream = ObjectOutputStream(FileOutputStream(cacheFile))
                            objStream.writeObject(tasks)
                            objStream.close()


                            Log.e("System ", "The system cache directory is  => " + cacheFile)
                        } else {
                            // clear() runs before the cache is read, so showTasks refills the
                            // lists from the cache alone.
                            clear()
                            dashboard_refresh.setRefreshing(false)
                            loadCache(true)
                        }
                    } else {
                        clear()
                        dashboard_refresh.setRefreshing(false)
                        // With the lists just cleared, taskPostHandler hides every section, and
                        // the no-internet banner is then shown.
                        taskPostHandler()
                        showNoInternet()

                    }

                } catch (ex: Exception) {
                    dashboard_refresh.setRefreshing(false)
                    clear()
                    ex.printStackTrace()
                    Log.e("Exception Log", "Parsing error in Events Controller")
                    // A parse failure reads the cache with serverListEmpty = false. If no cache exists,
                    // this path only hides the empty sections and does not open WebViewActivity.
                    loadCache(false)
                }

            }
        }).execute()
    }

    /**
     * Handles three requests. REQUEST_CHECK_SETTING always opens the PlacePicker with request code
     * 1, whatever the result code. REQUEST_CHECK_SETTING_MAP opens TrackMap on RESULT_OK or shows
     * a toast on RESULT_CANCELED. Code 1 with RESULT_OK stores the picked place and redraws the
     * weather.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == Helper.REQUEST_CHECK_SETTING) {
            val placeIntent = PlacePicker.IntentBuilder()
            startActivityForResult(placeIntent.build(this), 1)
        }
        if (requestCode == Helper.REQUEST_CHECK_SETTING_MAP) {

            when (resultCode) {

                RESULT_OK -> {
                    Log.e("ALL", "Required change are successfully made")
                    startActivity<TrackMap>()
                }
                RESULT_CANCELED -> {
                    toast("Location need to get turn on to get Services")
                }
            }
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)
                val location = place.latLng
                Log.e("Putting", location.latitude.toString() + "," + location.longitude.toString())

                // Writes the same "lat,lng" string that weather() splits, and sets WEATHER_AUTO to
                // false, before weather() runs just below.
                shared?.edit()?.putString("WEATHER_LOCATION", location.latitude.toString() + "," + location.longitude.toString())?.putBoolean("WEATHER_AUTO", false)?.commit()
                weather()

            }
        }
    }

    /**
     * The event views are shown first, and taskPostHandler hides them again if no events arrive.
     * The lists are cleared and refilled, all five adapters are notified, the banner is hidden,
     * and taskPostHandler finally sets section visibility and restarts the timers.
     */
    private fun showTasks(tasks: Collection<DbObject>) {
        toggleViews(event_tag, false)
        toggleViews(pager_event, false)

        clear()
        for (obj in tasks) {
            addAccordingToType(obj)
        }

        eventPagerAdapter.notifyDataSetChanged()
        bannerPagerAdapter.notifyDataSetChanged()

        coursesAdapter.notifyDataSetChanged()
        programmeAdapter.notifyDataSetChanged()
        campusAdapter.notifyDataSetChanged()

        no_internet.visibility = View.GONE
        taskPostHandler()

    }

    /**
     * When the file exists, a non-empty cached list is shown, while an empty one leaves the views
     * as they are. The retry after a delete ends because on the next call the file is gone and the
     * no-cache branch runs. If the delete fails, nothing more happens.
     */
    private fun loadCache(serverListEmpty: Boolean) {

        val cacheDir = this@DashboardMyShoolini.cacheDir

        val cacheFile = File(cacheDir.path + "/dashboard.json", "")

        if (cacheFile.exists()) {

            try {
                FileInputStream(cacheFile).use { stream ->
                    val inputStream = ObjectInputStream(stream)

                    // The cast is unchecked, so a file holding another type fails only when an
                    // element is used. Any exception here falls into the catch below.
                    var cachedTasks = inputStream.readObject() as Collection<DbObject>

                    if (!cachedTasks.isEmpty()) {
                        Log.e("The events is =>", "" + cachedTasks.size)

                        showTasks(cachedTasks)
                    }

                    Log.e("What we got =>", "" + cachedTasks.size)

                    // use() also closes the FileInputStream when the block ends, even if reading
                    // throws.
                    inputStream.close()
                }
            } catch (ex: Exception) {
                // A corrupt or partly written cache is dropped and then treated as no cache.
                ex.printStackTrace()
                if (cacheFile.delete()) loadCache(serverListEmpty)
            }

        } else {
            // This runs when no cache file exists. An empty server list (serverListEmpty) shows the
            // no-data text and opens WebViewActivity. Other callers only hide the empty sections.
            // Both cases show the no-internet banner.
            if (serverListEmpty) {
                no_in_text.setText(resources.getString(R.string.no_data))
                startActivity<WebViewActivity>()
            } else {
                taskPostHandler()
            }
            showNoInternet()
            Log.e("File not found", "true")
        }

    }

    /**
     * Shared end step after every load. Buttons are appended to social_container, which clear()
     * has emptied first; without that, buttons would repeat. Each section's header and body are
     * shown when the section's list has items and hidden otherwise. Timers restart last, so their
     * page counts match the new list sizes.
     */
    private fun taskPostHandler() {
        addSocialButtons()
        if (seeAllUrl.length > 0) {
            all_programmes.setOnClickListener {
                // A listener set by an earlier load stays on the control, so the length is checked
                // again at click time.
                if (seeAllUrl.length > 0)
                    openInWebHandler(validateUrl(seeAllUrl))
            }
        }

        if (!bannersList.isEmpty()) {
            // The banner pager has no header, so it is the only view toggled for banners.
            toggleViews(pager, false)
        } else {
            toggleViews(pager, true)
        }

        if (!eventsList.isEmpty()) {
            toggleViews(event_tag, false)
            toggleViews(pager_event, false)
        } else {
            toggleViews(event_tag, true)
            toggleViews(pager_event, true)
        }

        if (!extraList.isEmpty()) {
            toggleViews(programmes_tag, false)
            toggleViews(programmes, false)
        } else {
            toggleViews(programmes_tag, true)
            toggleViews(programmes, true)
        }

        if (!coursesList.isEmpty()) {


            toggleViews(course_tag, false)
            toggleViews(courses, false)

        } else {
            toggleViews(course_tag, true)
            toggleViews(courses, true)
        }


        if (!socialList.isEmpty()) {


            toggleViews(contact_tag, false)
            toggleViews(social_container, false)

        } else {
            toggleViews(contact_tag, true)
            toggleViews(social_container, true)
        }

        if (!campusList.isEmpty()) {


            toggleViews(campus_tag, false)
            toggleViews(campus_tour, false)

        } else {
            toggleViews(campus_tag, true)
            toggleViews(campus_tour, true)
        }

        startPageTimers()
    }

    private fun addSocialButtons() {

        if (!socialList.isEmpty()) {
            // Titles that match a Colors entry use a bundled icon and that entry's brand color.
            // Any other title fetches its icon from PRIDEREL_URL + type + "/" + image through the
            // "social" task. That button is added only when the fetch completes with a drawable,
            // so it can appear after buttons listed later, or not at all.
            for (obj in socialList) {

                when (obj.title) {
                    Colors.FACEBOOK.type -> addSocialButton(resources.getDrawable(R.drawable.facebook), Colors.FACEBOOK.color, obj.url!!)
                    Colors.TWITTER.type -> addSocialButton(resources.getDrawable(R.drawable.twitter), Colors.TWITTER.color, obj.url!!)
                    Colors.LINKEDIN.type -> addSocialButton(resources.getDrawable(R.drawable.linkedin), Colors.LINKEDIN.color, obj.url!!)
                    Colors.INSTAGRAM.type -> addSocialButton(resources.getDrawable(R.drawable.instagram), Colors.INSTAGRAM.color, obj.url!!)
                    Colors.YOUTUBE.type -> addSocialButton(resources.getDrawable(R.drawable.you), Colors.YOUTUBE.color, obj.url!!)

                    else ->

                        ShooliniTaskManager<Drawable>("social", object : AsyncGeneric {
                            override fun <T> onTaskCompleted(response: T?) {

                                if (response != null) {
                                    addSocialButton(response as Drawable, Colors.DEFAULT.color, obj.url!!)
                                }

                            }
                        }).execute(Helper.PRIDEREL_URL + obj.type + "/" + obj.image)
                }

            }
        }
    }

    private fun addSocialButton(icon: Drawable, color: String, url: String) {
        val fancy = FancyButton(this)
        // Each button is a 42 dp square with 8 dp margins on the left and top. A 48 dp corner
        // radius, larger than half the width, makes it round.
        val params = LinearLayout.LayoutParams(Helper.dpToPx(42, this), Helper.dpToPx(42, this))
        params.setMargins(Helper.dpToPx(8, this), Helper.dpToPx(8, this), 0, 0)
        fancy.layoutParams = params
        fancy.setRadius(Helper.dpToPx(48, this))
        fancy.setIconResource(icon)
        fancy.setText("")
        fancy.setPadding(Helper.dpToPx(6, this), Helper.dpToPx(6, this), Helper.dpToPx(6, this), Helper.dpToPx(6, this))
        fancy.setIconPadding(Helper.dpToPx(3, this), Helper.dpToPx(3, this), Helper.dpToPx(3, this), Helper.dpToPx(3, this))
        fancy.setBackgroundColor(Color.parseColor(color))
        fancy.setFocusBackgroundColor(Color.parseColor(Colors.PRESSED.color))

        fancy.setOnClickListener {
            Log.e("Handle Url =>", url)
            // Social links open in an outside app through a chooser, not in DashboardWebHandler.
            openWithChooser(validateUrl(url))
        }

        social_container.addView(fancy)
    }

    public fun validateUrl(url: String): String {

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return "https://$url"
        }

        return url
    }


    /**
     * The type string is parsed as an int, so a non-numeric type throws. Inside loadTasks that
     * exception leads to loadCache(false), and inside loadCache it deletes the cache. For example,
     * "5" goes to bannersList and "7" sets seeAllUrl from see_all. An item with a null type still
     * sets seeAllUrl if see_all is present; otherwise it is dropped.
     */
    private fun addAccordingToType(obj: DbObject) {
        if (obj.type != null) {
            when (Integer.parseInt(obj.type)) {
                Types.EVENTS.type -> eventsList.add(obj)
                Types.COURSES.type -> coursesList.add(obj)
                Types.EXTRA_CURRICULAR.type -> extraList.add(obj)
                Types.SOCIAL_MEDIA.type -> socialList.add(obj)
                Types.BANNERS.type -> bannersList.add(obj)
                Types.CAMPUS_TOUR.type -> campusList.add(obj)
                else -> {


                    // An unknown code needs a non-null see_all, or this line throws.
                    seeAllUrl = obj.see_all!!

                }
            }
        } else if (obj.see_all != null) {


            seeAllUrl = obj.see_all!!
        }
    }

    /**
     * Removes the social buttons and empties the six lists in place, so the adapters keep valid
     * references. It leaves seeAllUrl alone and notifies no adapter.
     */
    private fun clear() {

        /* The Workspace flush and buffer clear logic */

        social_container.removeAllViews()

        coursesList.clear()
        eventsList.clear()
        extraList.clear()
        socialList.clear()
        bannersList.clear()
        campusList.clear()


    }

    /**
     * GONE rather than INVISIBLE, so hidden sections take up no space.
     */
    private fun toggleViews(view: View, isHidden: Boolean) {

        if (isHidden) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }

    }

    /**
     * The chooser shows the app list on every tap, so no default handler is used.
     */
    private fun openWithChooser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        val title = resources.getText(R.string.chooser_title)

        // Create intent to show the chooser dialog
        val chooser = Intent.createChooser(intent, title)

        startActivity(chooser)
    }


    /**
     * POSTs the stored username, empty when not logged in, to UPDATE_APP_URL, and parses the reply
     * into WebViewActivity.version. Each non-null module field is copied to its matching
     * "_SHOULD_VISIBLE" key, and a null field leaves the old stored value. The menu is then
     * resynced. Network errors and exceptions are only printed.
     */
    private fun checkDbforUpdate() {

        val sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE)

        val params = HashMap<String, String>()
        params.put("username", sharedPreferences.getString("MAIN_USERNAME", ""))


        val gsonRequest = GsonRequest<WebViewActivity.version>(Request.Method.POST, Helper.UPDATE_APP_URL, WebViewActivity.version::class.java, params, null,
                Response.Listener<WebViewActivity.version> {
                    try {

                        if (it != null) {

                            Log.e("The Module =>", "" + it.myguardian_module)
                            // putString with a null value removes the key, so a reply without
                            // mobile_index_page clears INDEX_PAGE.
                            sharedPreferences.edit().putString("INDEX_PAGE", it.mobile_index_page).apply()

                            if (it.institute_latitude != null && it.institute_longitude != null) {
                                // The institute coordinates are stored only when both are present,
                                // so the latitude and longitude always come from the same reply.
                                sharedPreferences.edit().putString("INSTITUTE_LAT", it.institute_latitude!!).putString("INSTITUTE_LNG", it.institute_longitude!!).apply()
                            }

                            if (it.transport_module != null) sharedPreferences.edit().putString("TRANSPORT_MODULE_SHOULD_VISIBLE", it.transport_module!!).apply()

                            if (it.check_out_module != null) sharedPreferences.edit().putString("CHECKOUT_MODULE_SHOULD_VISIBLE", it.check_out_module!!).apply()
                            if (it.notifications_module != null) sharedPreferences.edit().putString("NOTIFICATION_MODULE_SHOULD_VISIBLE", it.notifications_module!!).apply()
                            if (it.more_module != null) sharedPreferences.edit().putString("MORE_MODULE_SHOULD_VISIBLE", it.more_module!!).apply()
                            if (it.myguardian_module != null) sharedPreferences.edit().putString("MYGUARDIAN_MODULE_SHOULD_VISIBLE", it.myguardian_module!!).apply()
                            if (it.my_card_module != null) sharedPreferences.edit().putString("MYCARD_MODULE_SHOULD_VISIBLE", it.my_card_module!!).apply()
                            if (it.my_device_module != null) sharedPreferences.edit().putString("MYDEVICE_MODULE_SHOULD_VISIBLE", it.my_device_module!!).apply()
                            if (it.market_module != null) sharedPreferences.edit().putString("MARKET_MODULE_SHOULD_VISIBLE", it.market_module!!).apply()

                            if (it.lms_orientation != null) {
                                sharedPreferences.edit().putString("LMS_ORIENTATION", it.lms_orientation!!).apply()
                            } else {
                                Log.e("The Exception", "in web view")

                            }
                            addMenuItemIfPossible()
                        }


                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                , Response.ErrorListener { it.printStackTrace() })

        // A 45000 ms timeout with zero retries, so each launch sends the request once.
        gsonRequest.setRetryPolicy(DefaultRetryPolicy(45000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(this).addToRequestQueue(gsonRequest)
    }


}
