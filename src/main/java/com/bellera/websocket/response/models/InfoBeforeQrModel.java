/*
 * Payload of InfoBeforeQrResponse: a text, two info strings, a web URL and an image URL, each null
 * when its key is absent.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InfoBeforeQrModel implements Serializable{

    @SerializedName("TXT")
    public String Text;

    @SerializedName("INF1")
    public String Info1;

    @SerializedName("INF2")
    public String Info2;

    @SerializedName("URL")
    public String WebUrl;

    @SerializedName("IMG")
    public String UrlImage;
}
