/*
 * Gson request body naming a check by integer id, with a locale, a debug flag and a confirm flag;
 * the booleans serialize as false when left unset.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class ConfirmCheckRequestModel {
    @SerializedName("UID")
    public String Uid;

    @SerializedName("CID")
    public int CheckId;

    @SerializedName("DBG")
    public boolean Debug;

    @SerializedName("LOC")
    public String Locale;

    @SerializedName("ICM")
    public boolean IsConfirm;
}
