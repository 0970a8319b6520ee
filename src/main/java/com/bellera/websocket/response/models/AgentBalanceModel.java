/*
 * Pairs a name with a float amount, read by Gson from keys NM and SM.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AgentBalanceModel implements Serializable{

    @SerializedName("NM")
    public String Name;

    @SerializedName("SM")
    public float Summ;

}
