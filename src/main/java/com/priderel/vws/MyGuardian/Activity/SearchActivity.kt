/*
 * Shows a place-search screen whose results come from the place content provider. Each keystroke
 * cancels any pending lookup and, after a pause, runs a Suggestion task off the main thread. The
 * task queries `PlaceProviders.CONTENT_URI` with the typed text as a path segment, turns the
 * cursor rows into `PlaceObject`s and hands them to the `SearchAdapter`. Tapping a result row or
 * the wander option starts `Guardian` with extras describing the choice. `onCreate` must set up
 * every lateinit field before the text listener can fire.
 */
package com.priderel.vws.MyGuardian.Activity

import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.content.Intent

import com.priderel.vws.MyGuardian.Handlers.PlaceProviders
import com.priderel.vws.MyGuardian.Utils.PlaceObject
import com.priderel.vws.MyGuardian.Utils.SearchAdapter
import com.priderel.vws.R

class SearchActivity : AppCompatActivity(), TextWatcher {

    private lateinit var searchField: EditText
    private lateinit var recyclerResult: RecyclerView
    private lateinit var searchAdapter: SearchAdapter
    /**
     * Created on the main thread in `onCreate`, so its delayed searches run there. It holds at
     * most one pending search at a time.
     */
    private lateinit var handlerForText: Handler
    private var wanderLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)
        setSupportActionBar(findViewById<Toolbar>(R.id.search_bar_tool))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        searchField = findViewById<EditText>(R.id.search_field)

        recyclerResult = findViewById<RecyclerView>(R.id.results_view)
        recyclerResult.layoutManager = LinearLayoutManager(this)

        searchAdapter = SearchAdapter()

        recyclerResult.adapter = searchAdapter

        // Registered last because `onTextChanged` uses both `searchAdapter` and `handlerForText`.
        searchField.addTextChangedListener(this)

        handlerForText = Handler()
    }

    override fun onResume() {
        super.onResume()
        val app = application as com.priderel.vws.MyGuardian.Utils.Guardian
        // The application object tracks this screen while it is in front; `onDestroy` clears it
        // again by passing this instance.
        app.currentActivity = this
        overridePendingTransition(android.R.anim.fade_in, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        val app = this.application as com.priderel.vws.MyGuardian.Utils.Guardian
        app.clearCurrentActivity(this)
        overridePendingTransition(0,android.R.anim.fade_out)
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    // Debounces typing: a search runs only after 400 ms without further changes
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Typing "p", "pa", "par" within 400 ms posts three searches, but each change drops the
        // earlier one, so only "par" is queried.
        handlerForText.removeCallbacksAndMessages(null)
        val queryString = searchField.text.toString()
        if (queryString.length == 0) {
            // Empty text clears the list at once and posts no query.
            searchAdapter.clear()
        } else {
            // The query string is captured now, so later edits cannot change this search.
            handlerForText.postDelayed({ Suggestion().execute(queryString) }, 400)
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    fun selectSearchResult(view: View) {
        // `getChildAdapterPosition` maps the tapped row view back to its index in the adapter.
        val place = searchAdapter.getPlace(recyclerResult.getChildAdapterPosition(view))
        Log.e("The pos=>", place.toString())

        val intent = Intent(this, Guardian::class.java)
        intent.putExtra("placeSelectedId", place.placeId)
        intent.putExtra("placeSelectedName", place.name)

        startActivity(intent)
    }

    fun selectWanderLayout() {
        val intent = Intent(this, Guardian::class.java)
        intent.putExtra("wander", true)

        startActivity(intent)
    }

    /**
     * Click listener that forwards to `selectWanderLayout`.
     */
    inner class ClickWander : View.OnClickListener {
        override fun onClick(view: View?) {
            selectWanderLayout()
        }
    }

    /**
     * `doInBackground` runs on a worker thread, and `onPostExecute` receives its cursor on the
     * main thread.
     */
    inner class Suggestion : AsyncTask<String, Void, Cursor>() {

        override fun doInBackground(vararg args: String): Cursor? {

            // Passed as `selectionArgs` while `selection` is null, so the provider sees it only
            // through that argument.
            val selection = arrayOf("textChange:true")

            Log.e("THE ARGS =>", args[0])

            // For "park" this builds `CONTENT_URI/park?limit=50`; `appendPath` encodes the text as
            // one segment.
            var uriBuilder = PlaceProviders.CONTENT_URI.buildUpon()
            uriBuilder.appendPath(args[0])
            uriBuilder.appendQueryParameter("limit", "50")

            // A null projection requests all columns. The result may be null, which
            // `onPostExecute` checks.
            return contentResolver.query(uriBuilder.build(), null, null, selection, null)
        }

        override fun onPostExecute(result: Cursor?) {

            // A null cursor leaves the current list unchanged.
            if (result != null) {

                val results = ArrayList<PlaceObject>()

                while (result.moveToNext()) {

                    // Columns are read as 0 = id, 1 = name, 2 = address, then passed to
                    // `PlaceObject` in address, name, id order.
                    val address = result.getString(2)
                    val name = result.getString(1)
                    val placeId = result.getString(0)

                    val place = PlaceObject(address, name, placeId)
                    results.add(place)
                }
                // The cursor is closed once every row is copied, before the list replaces the
                // adapter's contents.
                result.close()
                searchAdapter.setPlaces(results)
            }
        }
    }
}
