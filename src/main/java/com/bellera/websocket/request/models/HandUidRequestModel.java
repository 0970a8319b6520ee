/*
 * Adds a Date field under CTM to the inherited UID key for Gson.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class HandUidRequestModel extends UidRequestModel {

    @SerializedName("CTM")
    public Date CurrentTime;
}
