/*
 * One vendor in the list of GetVendorListResponse, with a category, a description, coordinates, a
 * name and a uid.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VendorListResponseModel implements Serializable{

    @SerializedName("CAT")
    public int Category;

    @SerializedName("DSC")
    public String Descr;

    /**
     * These doubles read as 0.0 when LAT or LON is missing.
     */
    @SerializedName("LAT")
    public double Lat;

    @SerializedName("LON")
    public double Lon;

    @SerializedName("NME")
    public String Name;

    @SerializedName("UID")
    public String Uid;

}
