/*
 * Gson request body carrying a user id, a locale and a debug flag under short JSON keys.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class AuthRequestModel {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("LOC")
    public String Locale;

    @SerializedName("DBG")
    public boolean Debug;
}
