/*
 * Describes one promo, which Gson fills from JSON and which can be passed between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor flatten and rebuild
 * the same fifteen fields, and the platform reaches that constructor through CREATOR. The two
 * sides depend on using identical field order.
 */
package com.bellera.websocket.response.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PromoResponseModel implements Parcelable{

    @SerializedName("DT")
    public String Date;

    @SerializedName("DTE")
    public String DateEnd;

    @SerializedName("TIT")
    public String Title;

    @SerializedName("DTL")
    public String Details;;

    @SerializedName("IMG")
    public String Image;

    @SerializedName("UID")
    public String Uid;

    @SerializedName("SND")
    public float SumNeeded;

    @SerializedName("SET")
    public float SumExist;

    @SerializedName("CUS")
    public int CountUsers;

    @SerializedName("CUR")
    public String Currency;

    @SerializedName("IMS")
    public int ImageMask;

    @SerializedName("TYP")
    public int Type;

    @SerializedName("PHN")
    public String Phone;

    @SerializedName("CVU")
    public String CauseVideoURL;

    @SerializedName("CTS")
    public int CommentsCount;

    /**
     * Declaring the Parcel constructor removes Java's implicit default constructor. This explicit
     * no-arg constructor keeps plain construction available, along with Gson's use of a
     * constructor.
     */
    public PromoResponseModel () {
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the contract with the constructor below: six strings, two floats, an int,
        // a string, two ints, two strings, then an int. A Parcel stores no field names, so
        // swapping two writes without matching the reads shifts values into the wrong fields.
        parcel.writeString (Date);
        parcel.writeString (DateEnd);
        parcel.writeString (Title);
        parcel.writeString (Details);
        parcel.writeString (Image);
        parcel.writeString (Uid);
        parcel.writeFloat (SumNeeded);
        parcel.writeFloat (SumExist);
        parcel.writeInt (CountUsers);
        parcel.writeString (Currency);
        parcel.writeInt (ImageMask);
        parcel.writeInt (Type);
        parcel.writeString (Phone);
        parcel.writeString (CauseVideoURL);
        parcel.writeInt (CommentsCount);
    }

    private PromoResponseModel (Parcel parcel) {
        // Reads must mirror writeToParcel exactly, so a new field has to go at the same position
        // in both methods.
        Date = parcel.readString ();
        DateEnd = parcel.readString ();
        Title = parcel.readString ();
        Details = parcel.readString ();
        Image = parcel.readString ();
        Uid = parcel.readString ();
        SumNeeded = parcel.readFloat ();
        SumExist = parcel.readFloat ();
        CountUsers = parcel.readInt ();
        Currency = parcel.readString ();
        ImageMask = parcel.readInt ();
        Type = parcel.readInt ();
        Phone = parcel.readString ();
        CauseVideoURL = parcel.readString ();
        CommentsCount = parcel.readInt ();
    }

    /**
     * Android looks up a public static field with exactly this name to unmarshal the class.
     */
    public final static Creator<PromoResponseModel> CREATOR = new Creator<PromoResponseModel> () {

        @Override
        public PromoResponseModel createFromParcel (Parcel parcel) {
            return new PromoResponseModel (parcel);
        }

        @Override
        public PromoResponseModel[] newArray (int i) {
            return new PromoResponseModel[i];
        }

    };
}
