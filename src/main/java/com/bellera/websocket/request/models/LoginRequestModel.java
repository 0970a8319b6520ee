/*
 * Gson login body carrying credentials, a phone id, a locale, a debug flag, coordinates and a
 * phone code and number.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class LoginRequestModel {

    @SerializedName("LGN")
    public String Login;

    @SerializedName("PAS")
    public String Pass;

    @SerializedName("PID")
    public String PhoneId;

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("DBG")
    public boolean Debug;

    /**
     * Lat and Lon are primitive doubles, so an unset position serializes as 0.0 rather than being
     * left out.
     */
    @SerializedName("LAT")
    public double Lat;

    @SerializedName("LON")
    public double Lon;

    @SerializedName("PHN")
    public  String PhoneNumber;

    @SerializedName("PHC")
    public String PhoneCode;
}
