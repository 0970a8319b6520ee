/*
 * Describes a promotion: start and end dates, title, details, image, uid, sum data, image mask and
 * a video URL. Gson maps it from short JSON keys. As a Parcelable it can be passed between
 * components. writeToParcel and the private constructor must keep the same field order.
 */
package com.bellera.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PromoModel implements Parcelable {

	@SerializedName("DT")
	public String Date;
	@SerializedName("DTE")
	public String DateEnd;
	@SerializedName("TIT")
	public String Title;
	@SerializedName("DTL")
	public String Details;
	@SerializedName("IMG")
	public String Image;
	@SerializedName("UID")
	public String Uid;
	@SerializedName("SMD")
	public String SumData;
	/**
	 * The only int field, so it is written with writeInt between SumData and CauseVideoURL.
	 */
	@SerializedName("IMS")
	public int ImageMask;
	@SerializedName("CVU")
	public String CauseVideoURL;

	public PromoModel() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Write order must stay in step with the reads in the parcel constructor below.
		parcel.writeString(Date);
		parcel.writeString(DateEnd);
		parcel.writeString(Title);
		parcel.writeString(Details);
		parcel.writeString(Image);
		parcel.writeString(Uid);
		parcel.writeString(SumData);
		parcel.writeInt(ImageMask);
		parcel.writeString(CauseVideoURL);
	}

	public static final Parcelable.Creator<PromoModel> CREATOR = new Parcelable.Creator<PromoModel>() {
		public PromoModel createFromParcel(Parcel in) {
			return new PromoModel(in);
		}

		public PromoModel[] newArray(int size) {
			return new PromoModel[size];
		}
	};

	/**
	 * Reads back in the order writeToParcel wrote; all fields are strings except ImageMask.
	 */
	private PromoModel(Parcel parcel) {
		Date = parcel.readString();
		DateEnd = parcel.readString();
		Title = parcel.readString();
		Details = parcel.readString();
		Image = parcel.readString();
		Uid = parcel.readString();
		SumData = parcel.readString();
		ImageMask = parcel.readInt();
		CauseVideoURL = parcel.readString();
	}
}
