/*
 * Payload of PayBalanceResponse: a flag and a float amount, which read as false and 0 when their
 * keys are missing.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PayBalanceModel implements Serializable{

    @SerializedName("ISP")
    public boolean IsPay;

    @SerializedName("SM")
    public float Summ;
}
