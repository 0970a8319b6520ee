/*
 * Gson body with a name and a boxed Integer type, so the type may be left null.
 */
package com.bellera.websocket.request.models;

import com.google.gson.annotations.SerializedName;

public class GetStoresOnlineModel {

    @SerializedName("NM")
    public String Name;

    @SerializedName("TYP")
    public Integer Type;
}
