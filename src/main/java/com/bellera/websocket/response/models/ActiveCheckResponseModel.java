/*
 * Payload of GetActiveCheckResponse: a check id, an amount, a currency and a vendor name.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActiveCheckResponseModel implements Serializable {

    @SerializedName("CID")
    public int CheckId;

    /**
     * A float keeps about seven significant digits, so large amounts can lose their smallest
     * units.
     */
    @SerializedName("SUM")
    public float Summ;

    @SerializedName("CUR")
    public String Currency;

    @SerializedName("VNM")
    public String VendorName;

}
