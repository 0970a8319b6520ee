/*
 * Element of GetFriendsResponse; each friend can hold nested friends, so the data forms a tree.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FriendsResponseModel implements Serializable{

    @SerializedName("NM")
    public String Name;

    @SerializedName("PHN")
    public String Phone;

    @SerializedName("URL")
    public String ImageUrl;

    /**
     * Has the same type as the parent, so nesting depth follows the JSON; the field is null, not
     * empty, when CLD is absent.
     */
    @SerializedName("CLD")
    public List<FriendsResponseModel> Childs;
}
