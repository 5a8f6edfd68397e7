/*
 * Fills the dashboard weather card from an asynchronous response. Gson parses the response's
 * toString() into a Weather object, whose weather text picks the icon and may set currentStatus.
 * Its temperatures, description and a time-of-day greeting fill the text views. If android_url is
 * present, the card becomes clickable and opens it through openInWebHandler, with the query's
 * latituded and longituded placeholders filled from location and written into the lat and long
 * refs. A null response or any exception hides the image and blanks the text fields under an error
 * message.
 */
package com.priderel.vws.Dashboard

import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import com.priderel.vws.DataObject.Weather
import com.priderel.vws.R
import com.priderel.vws.Util
import com.priderel.vws.Utils.AsyncGeneric
import com.google.gson.Gson

import kotlin.jvm.internal.Ref

/**
 * The Ref.ObjectRef parameters are shared holders, so the status and coordinates written to their
 * element fields are visible to any other code that holds the same refs.
 */
class WeatherCallback (private val shoolini: DashboardMyShoolini,
                       private val currentStatus: Ref.ObjectRef<String>,
                       private val pref: SharedPreferences,
                       private val location: String,
                       private val lat: Ref.ObjectRef<String>,
                       private val long: Ref.ObjectRef<String>): AsyncGeneric{
    override fun <T> onTaskCompleted(response: T?) {
        try {
            // The progress indicator is hidden before anything else, so it goes away whether
            // parsing succeeds or not.
            val progress_bar = shoolini.findViewById(R.id.weather_progress) as ProgressBar;
            progress_bar.visibility = View.GONE;
            // A null response is not an error here; it goes to the else branch, which blanks the
            // card without throwing.
            if(response != null){
                val w = Gson().fromJson(response.toString(), Weather::class.java)
                // The tests run in order and ignore case, so "Light rain, cloudy" matches Rain
                // first and shows the rain icon.
                if (((w.weather).contains("Rain", true))){
                    (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).setImageResource(R.drawable.rain_s_cloudy);
                    // Only the rain and cloud branches set currentStatus; sunny, clear and other
                    // texts leave its previous value in place.
                    currentStatus.element = "rain";
                }
                else if(w.weather != null && w.weather.length != 0 && (w.weather).indexOf("cloud", 0, true) >= 0){
                    (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).setImageResource(R.drawable.partly_cloudy);
                    currentStatus.element = "it's cloudy"
                }
                else if(w.weather.contains("Sunny", true)){
                    (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).setImageResource(R.drawable.sunny)
                }
                else if(w.weather.contains("Clear", true)){
                    (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).setImageResource(R.drawable.sunny)
                }else{
                    (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).setImageResource(R.drawable.partly_cloudy)
                }
                (shoolini.findViewById(R.id.weather_current) as android.widget.TextView).text = w.temp + "\u00B0"
                (shoolini.findViewById(R.id.weather_tmp) as android.widget.TextView).text = "High " + w.temp_max + "\u00B0C" +
                        "    " + "Low " + w.temp_min + "\u00B0C";

                (shoolini.findViewById(R.id.weather_user_desc) as android.widget.TextView).text = "Today's weather forecast's " +
                        w.desc + " in " + w.name;
                // partOfDay stays empty for any other Util.isAP() value, and the greeting line is
                // then left as it was.
                var partOfDay = "";
                // Util.isAP() codes map as follows: AM gives morning, AF gives afternoon and PM
                // gives evening.
                if(Util.isAP() == "AM"){
                    partOfDay = "morning";
                }
                else if(Util.isAP() == "AF"){
                    partOfDay = "afternoon";
                }
                else if(Util.isAP() == "PM"){
                    partOfDay = "evening";
                }
                // A missing USERNAMECOMPLETE falls back to an empty name, which gives "Good
                // morning  ! ".
                val user = pref.getString("USERNAMECOMPLETE", "")

                if(partOfDay.length > 0){
                    (shoolini.findViewById(R.id.weather_user) as android.widget.TextView).text = "Good " + partOfDay + " " + user + " ! ";
                }

                (shoolini.findViewById(R.id.weather_tmp_status) as android.widget.TextView).text = w.weather
                (shoolini.findViewById(R.id.weather_date) as android.widget.TextView).text = "C"

                // Only a non-empty android_url makes the card clickable; otherwise this callback
                // sets no click listener.
                if(w.android_url != null && w.android_url!!.length > 0){
                    // The query template carries placeholders for the device coordinates
                    if(w.query != "" && (w.query).contains("latituded") && (w.query).contains("longituded")){
                        // location must be "lat,long". For example, "30.9,77.1" gives lat "30.9"
                        // and long "77.1". Without a comma, coordinates[1] throws and the catch
                        // blanks the card.
                        val coordinates = location.split(",");
                        lat.element = coordinates[0]
                        long.element = coordinates[1]
                        // For example, query "q=latituded,longituded" with location "30.9,77.1"
                        // becomes "q=30.9,77.1", and a click opens android_url followed by that
                        // string.
                        var filledQuery = w.query.replace("latituded", lat.element).replace("longituded",long.element);
                        (shoolini.findViewById(R.id.weather_container_relative) as android.widget.RelativeLayout).setOnClickListener(object:
                            View.OnClickListener{
                            override fun onClick(p0: View?) {
                                Log.e("url => ", w.android_url + filledQuery)
                                shoolini.openInWebHandler(w.android_url!! + filledQuery)
                            }
                        })
                    }else{
                        (shoolini.findViewById(R.id.weather_container_relative) as android.widget.RelativeLayout).setOnClickListener(object:
                            View.OnClickListener{
                            // If either placeholder is missing, the query is dropped and only
                            // android_url is opened.
                            override fun onClick(p0: View?) {
                                shoolini.openInWebHandler(w.android_url!!);
                            }
                        })
                    }
                }
            }else{
                (shoolini.findViewById(R.id.weather_user) as android.widget.TextView).text = "Unable to update weather forecast right now!"
                (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).visibility = View.GONE;
                (shoolini.findViewById(R.id.weather_date) as android.widget.TextView).text = ""
                (shoolini.findViewById(R.id.weather_current) as android.widget.TextView).text = ""
                (shoolini.findViewById(R.id.weather_tmp) as android.widget.TextView).text = ""
                (shoolini.findViewById(R.id.weather_tmp_status) as android.widget.TextView).text = ""
                (shoolini.findViewById(R.id.weather_user_desc) as android.widget.TextView).text = ""
            }
        }catch (ex: Exception){
            // Any thrown exception lands here, for example malformed JSON or a location without a
            // comma, and shows the same blanked card as a null response.
            ex.printStackTrace();
            Log.d("Error in location", "true");
            (shoolini.findViewById(R.id.weather_user) as android.widget.TextView).text = "Unable to update weather forecast right now!"
            (shoolini.findViewById(R.id.weather_img) as android.widget.ImageView).visibility = View.GONE;
            (shoolini.findViewById(R.id.weather_date) as android.widget.TextView).text = ""
            (shoolini.findViewById(R.id.weather_current) as android.widget.TextView).text = ""
            (shoolini.findViewById(R.id.weather_tmp) as android.widget.TextView).text = ""
            (shoolini.findViewById(R.id.weather_tmp_status) as android.widget.TextView).text = ""
            (shoolini.findViewById(R.id.weather_user_desc) as android.widget.TextView).text = ""
        }

    }
}
