/*
 * Holds the fields of a promo, mapped to short JSON keys for Gson and also flattened into an
 * Android Parcel so it can be passed between components. writeToParcel and the private Parcel
 * constructor must visit the fields in exactly the same order and with matching types, because a
 * Parcel has no field names. CREATOR is the entry point Android uses to rebuild the object through
 * that constructor.
 */
package com.bellera.websocket.request.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CreatePromoRequestModel implements Parcelable {

    @SerializedName("UID")
    public String Uid;

    @SerializedName("PID")
    public String PromoUid;

    @SerializedName("TTL")
    public String Name;

    @SerializedName("ADR")
    public String Address;

    @SerializedName("CTY")
    public String City;

    @SerializedName("STE")
    public String State;

    @SerializedName("ZIP")
    public String Zip;

    @SerializedName("EML")
    public String AdminEmail;

    @SerializedName("WEB")
    public String WebSite;

    @SerializedName("CVTU")
    public String ThankVideoURL;

    @SerializedName("CVU")
    public String VideoURL;

    @SerializedName("CPN")
    public String PhoneNumber;

    @SerializedName("CTR")
    public String Country;

    /**
     * Boxed Integer, unlike the primitive fields; writeToParcel passes it to writeInt, so it is
     * unboxed there.
     */
    @SerializedName("TYP")
    public Integer Type;

    @SerializedName("SUM")
    public float Total;

    @SerializedName("DTL")
    public String Details;

    @SerializedName("DTS")
    public Date DateStart;

    @SerializedName("DTE")
    public Date DateEnd;

    @SerializedName("IMG")
    public String Image1;

    @SerializedName("IMG2")
    public String Image2;

    @SerializedName("IMG3")
    public String Image3;

    @SerializedName("SMD")
    public int StatusModeration;

    @SerializedName("PUB")
    public boolean IsPublish;

    public CreatePromoRequestModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the read order in the Parcel constructor below; adding, removing
        // or reordering one field without the other shifts every later read.
        parcel.writeString(Uid);
        parcel.writeString(PromoUid);
        parcel.writeString(Name);
        parcel.writeString(Address);
        parcel.writeString(City);
        parcel.writeString(State);
        parcel.writeString(Zip);
        parcel.writeString(AdminEmail);
        parcel.writeString(WebSite);
        parcel.writeString(ThankVideoURL);
        parcel.writeString(VideoURL);
        parcel.writeString(PhoneNumber);
        parcel.writeString(Country);
        parcel.writeInt(Type);
        parcel.writeFloat(Total);
        parcel.writeString(Details);
        // Dates are written as epoch millis, -1 marks a missing date
        parcel.writeLong(DateStart == null ? -1 : DateStart.getTime());
        // Example: an end date whose getTime() is 1700 writes 1700 and reads back as new
        // Date(1700), while a null end date writes -1.
        parcel.writeLong(DateEnd == null ? -1 : DateEnd.getTime());
        parcel.writeString(Image1);
        parcel.writeString(Image2);
        parcel.writeString(Image3);
        parcel.writeInt(StatusModeration);
        // Booleans go through writeInt as 1 or 0, and the reader treats only 1 as true.
        parcel.writeInt(IsPublish ? 1 : 0);
    }

    /**
     * Rebuilds the object from a Parcel filled by writeToParcel; it is private, so instances come
     * from CREATOR.
     */
    private CreatePromoRequestModel(Parcel parcel) {
        Uid = parcel.readString();
        PromoUid = parcel.readString();
        Name = parcel.readString();
        Address = parcel.readString();
        City = parcel.readString();
        State = parcel.readString();
        Zip = parcel.readString();
        AdminEmail = parcel.readString();
        WebSite = parcel.readString();
        ThankVideoURL = parcel.readString();
        VideoURL = parcel.readString();
        PhoneNumber = parcel.readString();
        Country = parcel.readString();
        Type = parcel.readInt();
        Total = parcel.readFloat();
        Details = parcel.readString();
        long startDate = parcel.readLong();
        // Any negative long becomes null, which covers the -1 written for a missing date.
        DateStart = startDate < 0 ? null : new Date(startDate);
        long endDate = parcel.readLong();
        DateEnd = endDate < 0 ? null : new Date(endDate);
        Image1 = parcel.readString();
        Image2 = parcel.readString();
        Image3 = parcel.readString();
        StatusModeration = parcel.readInt();
        IsPublish = parcel.readInt() == 1;
    }

    /**
     * Static field required by Parcelable; Android reads it by name to create single instances and
     * typed arrays of this class.
     */
    public static final Parcelable.Creator<CreatePromoRequestModel> CREATOR
            = new Parcelable.Creator<CreatePromoRequestModel>() {
        @Override
        public CreatePromoRequestModel createFromParcel(Parcel in) {
            return new CreatePromoRequestModel(in);
        }

        @Override
        public CreatePromoRequestModel[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new CreatePromoRequestModel[size];
        }
    };
}
