/*
 * Payload of SaveProfileResponse: two float balances and an int status, which read as 0 when their
 * keys are missing.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaveProfileResponseModel implements Serializable{

    @SerializedName("CBL")
    public float ConfirmBalance;

    @SerializedName("STS")
    public int Status;

    @SerializedName("FBL")
    public float FullBalance;
}
