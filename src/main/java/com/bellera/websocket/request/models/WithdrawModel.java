/*
 * Gson body with a user id, a string under the EML key, a float total and a password.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class WithdrawModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("EML")
    public String PayPal;

    @SerializedName("SUM")
    public float Total;

    @SerializedName("PAS")
    public String Password;
}
