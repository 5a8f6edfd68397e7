/*
 * Fetches autocomplete JSON over the network inside query itself, on whatever thread calls it,
 * parses it with PlaceParsor and copies each place's _id, name and description into a
 * MatrixCursor. Insert, delete and update change nothing and report null or 0.
 */
package com.priderel.vws.MyGuardian.Handlers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.priderel.vws.MyGuardian.Activity.Guardian
import com.priderel.vws.MyGuardian.Utils.PlaceParsor
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * Place suggestions for the typed text (the last segment of the uri), from the places
 * autocomplete service, as rows of place id, name and description.
 */
class PlaceProviders : ContentProvider() {

    companion object {
        val CONTENT_URI: Uri = Uri.parse("content://com.priderel.vws.MyGuardian.Handlers.PlaceProviders/suggestions")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("_id", "name", "description"))
        // The typed text is URL-encoded as UTF-8, so typing "new york" sends input=new+york.
        val url = Guardian.PLACES_API_BASE + "/place/autocomplete" + Guardian.OUT_JSON + "?input=" + URLEncoder.encode(uri.lastPathSegment, "utf-8")
        // Network and JSON errors are thrown out of query rather than turned into an empty cursor.
        for (place in PlaceParsor().parse(JSONObject(URL(url).readText())))
            cursor.addRow(arrayOf(place["_id"], place["name"], place["description"]))
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
