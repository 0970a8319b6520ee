/*
 * Base body holding only the UID key; subclasses add fields, and Gson serializes the inherited one
 * too.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class UidRequestModel {

    @SerializedName("UID")
    public String Uid;
}
