/*
 * Turns a JSON object with a "predictions" array into a list of string maps, one per entry, keyed
 * "_id", "name" and "description". Each stage catches and prints its own errors, so bad input
 * gives a shorter list or partial maps instead of an exception.
 */
package com.priderel.vws.MyGuardian.Utils

import org.json.JSONArray
import org.json.JSONObject

class PlaceParsor{
fun parse(jsonObject: JSONObject):List<HashMap<String,String>>
{
    var jsonArray: JSONArray?=null
    try {
        jsonArray=jsonObject.getJSONArray("predictions")

    }catch (ex: Exception)
    {
        ex.printStackTrace()
    }
    // A missing "predictions" key leaves jsonArray null, which getPlaces turns into an empty list.
    return getPlaces(jsonArray)

}

    private fun getPlaces(jsonArray: JSONArray?): List<HashMap<String, String>> {
        var placesList=ArrayList<HashMap<String,String>>()
        var place: HashMap<String,String>
        if(jsonArray!=null){
            for (i in 0 until jsonArray.length())
            {
                try {
                    // An entry that is not a JSONObject fails the cast and is skipped.
                    place=getPlace(jsonArray.get(i) as JSONObject)
                    placesList.add(place)

                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
        return placesList
    }

    private fun getPlace(jsonObject: JSONObject): HashMap<String, String> {

        var place=HashMap<String,String>()
        var id=""
        var name:String
        var description:String
        try {
            // Keys are filled in order and a failure keeps the earlier ones: with place_id but no
            // structured_formatting the map holds only "_id".
            id=jsonObject.getString("place_id")
            place.put("_id",id)
            name=jsonObject.getJSONObject("structured_formatting").getString("main_text")
            description=jsonObject.getString("description")

            place.put("name",name)
            place.put("description",description)

        }catch (e: Exception){
             e.printStackTrace()
        }
        return place

    }
}
