/*
 * One comment in the list that GetCauseCommentsResponse carries, with author name, image, text and
 * date.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class CommentResponseModel implements Serializable {

    @SerializedName("TTL")
    public String Name;

    @SerializedName("URL")
    public String ImageUrl;

    @SerializedName("DSC")
    public String Text;

    @SerializedName("DTC")
    public Date DateMsg;

    /**
     * The key is the mixed-case "My", and Gson matches keys case-sensitively.
     */
    @SerializedName("My")
    public boolean isMy;
}
