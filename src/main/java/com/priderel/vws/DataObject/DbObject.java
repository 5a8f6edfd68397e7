/*
 * Gson maps one listing item by its JSON keys and keeps every value, including dates and the GPS
 * coordinate, as an unparsed string. Because the class is Serializable, an instance can travel in
 * an Intent extra or a Bundle.
 */
package com.priderel.vws.DataObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DbObject implements Serializable {
    @SerializedName("url")
    public String url;
    @SerializedName("event_url")
    public String event_url;
    @SerializedName("image")
    public String image;
    @SerializedName("title")
    public String title;
    @SerializedName("type")
    public String type;
    @SerializedName("status")
    public String status;
    @SerializedName("see_all")
    public String see_all;
    @SerializedName("created_at")
    public String created_at;
    @SerializedName("updated_at")
    public String updated_at;
    @SerializedName("event_date")
    public String event_date;
    @SerializedName("gps_coordinate")
    public String gps_coordinate;
}
