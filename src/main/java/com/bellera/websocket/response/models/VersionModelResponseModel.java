/*
 * Payload of GetVersionResponse: two version strings read from keys VD and CL, null when absent.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionModelResponseModel implements Serializable {
    @SerializedName("VD")
    public String Version;

    @SerializedName("CL")
    public String VersionClient;
}
