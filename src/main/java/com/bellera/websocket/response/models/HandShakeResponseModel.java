/*
 * Payload of HandShakeResponse: a uid string, an int status and an active flag, which read as 0
 * and false when their keys are missing.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HandShakeResponseModel implements Serializable{

    @SerializedName("UID")
    public String Uid;

    @SerializedName("STS")
    public int Status;

    @SerializedName("IAC")
    public boolean IsActive;
}
