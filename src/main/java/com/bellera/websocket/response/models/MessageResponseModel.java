/*
 * One message in the list of GetMessageResponse, with an id, text, an int type and a date.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class MessageResponseModel implements Serializable {

    @SerializedName("ID")
    public int Id;

    @SerializedName("TXT")
    public String Text;

    /**
     * A bare int; a missing key gives 0.
     */
    @SerializedName("TYP")
    public int Type;

    @SerializedName("DT")
    public Date DateMsg;
}
