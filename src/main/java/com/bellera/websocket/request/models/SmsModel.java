/*
 * Gson body pairing an SMS code with a phone number split into code and number.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class SmsModel {
    @SerializedName("SMC")
    public String SmsCode;

    @SerializedName("PHN")
    public String PhoneNumber;

    @SerializedName("PHC")
    public String PhoneCode;
}
