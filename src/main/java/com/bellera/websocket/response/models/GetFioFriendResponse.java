/*
 * Payload of SearchFriendResponse: a name and a phone read from NM and PHN, both null when absent.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetFioFriendResponse implements Serializable {
    @SerializedName("NM")
    public String Name;

    @SerializedName("PHN")
    public String Phone;
}
