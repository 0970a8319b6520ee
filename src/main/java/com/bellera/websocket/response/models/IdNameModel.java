/*
 * Id and name pair used for category lists and for the link list in ActivePromoResponseModel.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdNameModel implements Serializable {

    /**
     * A boxed Integer, so a missing ID stays null instead of becoming 0.
     */
    @SerializedName("ID")
    public Integer Id;

    @SerializedName("NM")
    public String Name;
}
