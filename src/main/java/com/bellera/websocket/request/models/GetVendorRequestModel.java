/*
 * Gson request body with a user id, a latitude and longitude as doubles, a boxed category id that
 * may stay null, and a city id.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class GetVendorRequestModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("LAT")
    public double Lat;

    @SerializedName("LON")
    public double Lon;

    @SerializedName("CAT")
    public Integer CategoryId;

    @SerializedName("CTY")
    public String CityId;
}
