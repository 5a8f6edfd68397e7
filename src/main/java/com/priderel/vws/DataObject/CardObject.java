/*
 * Gson fills these public fields from a card response, matching the JSON keys in @SerializedName.
 * Renaming a Java field does not change the mapping, but changing a key does. All values arrive as
 * strings. Transport details sit in a nested transport_data object, and a key absent from the JSON
 * leaves its field null.
 */
package com.priderel.vws.DataObject;

import com.google.gson.annotations.SerializedName;

public class CardObject {
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    @SerializedName("middle_name")
    public String middleName;
    @SerializedName("batch_id")
    public String batchId;
    @SerializedName("photo_data")
    public String photoData;
    @SerializedName("validity")
    public String validity;
    @SerializedName("status")
    public String status;
    @SerializedName("transport_allocation_status")
    public String transportAllocationStatus;
    @SerializedName("transport_data")
    public TransportData transportData;

    /**
     * Filled only when the response contains a transport_data object; otherwise transportData
     * stays null.
     */
    public static class TransportData {
        @SerializedName("destination")
        public String destination;
        @SerializedName("designation")
        public String designation;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("transport_validity")
        public String transportValidity;
    }
}
