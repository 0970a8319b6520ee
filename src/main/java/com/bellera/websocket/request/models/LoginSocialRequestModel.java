/*
 * Gson body for a sign-in that carries an account id, user name, first and last names, email,
 * country, city and a session string, plus a phone id, a locale, a debug flag and coordinates.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class LoginSocialRequestModel {
    @SerializedName("ID")
    public String Id;

    @SerializedName("UNM")
    public String UserName;

    @SerializedName("NFS")
    public String NameFirst;

    @SerializedName("NLT")
    public String NameLast;

    @SerializedName("EML")
    public String Email;

    @SerializedName("CTR")
    public String Country;

    @SerializedName("CTY")
    public String City;

    @SerializedName("SSN")
    public String Session;

    @SerializedName("PID")
    public String PhoneId;

    @SerializedName("LOC")
    public String Locale;

    @SerializedName("DBG")
    public boolean Debug;

    /**
     * Unset coordinates are sent as 0.0, since primitives always hold a value.
     */
    @SerializedName("LAT")
    public double Lat;

    @SerializedName("LON")
    public double Lon;

}
