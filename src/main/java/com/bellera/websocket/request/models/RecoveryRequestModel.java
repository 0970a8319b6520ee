/*
 * Gson body with a locale, a debug flag, a phone id and a phone number split into code and number.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class RecoveryRequestModel {

    @SerializedName("LCL")
    public String Locale;

    @SerializedName("DBG")
    public boolean Debug;

    @SerializedName("PID")
    public String PhoneId;

    @SerializedName("PHC")
    public String PhoneCode;

    @SerializedName("PHN")
    public String PhoneNumber;
}
