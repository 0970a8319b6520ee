/*
 * Describes one item of goods: its name, weight, size, number of persons, description and photo
 * list. Gson maps it from short JSON keys. It also implements Parcelable so it can travel in
 * intents or bundles, and writeToParcel and the private constructor must handle the fields in the
 * same order.
 */
package com.bellera.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ClientGoodsModel implements Parcelable {

	@SerializedName("NME")
	public String Name;
	@SerializedName("WGH")
	public int    Weight;
	@SerializedName("HGT")
	public int    Height;
	@SerializedName("WDH")
	public int    Width;
	@SerializedName("LNG")
	public int    Length;
	@SerializedName("PSN")
	public int    PersonsNum;
	@SerializedName("DSC")
	public String Description;
	@SerializedName("PHT")
	public List<String> Photo = new ArrayList<String>();

	public ClientGoodsModel() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here must match the reads in the parcel constructor field for field; the five ints
		// come out in the same sequence they go in.
		dest.writeString(Name);
		dest.writeInt(Weight);
		dest.writeInt(Height);
		dest.writeInt(Width);
		dest.writeInt(Length);
		dest.writeInt(PersonsNum);
		dest.writeString(Description);
		dest.writeStringList(Photo);
	}

	public static final Parcelable.Creator<ClientGoodsModel> CREATOR = new Parcelable.Creator<ClientGoodsModel>() {
		public ClientGoodsModel createFromParcel(Parcel in) {
			return new ClientGoodsModel(in);
		}

		public ClientGoodsModel[] newArray(int size) {
			return new ClientGoodsModel[size];
		}
	};

	/**
	 * Reads fields in the exact order writeToParcel wrote them; swapping two reads silently mixes
	 * up values such as Height and Width.
	 */
	private ClientGoodsModel(Parcel parcel) {
		Name = parcel.readString();
		Weight = parcel.readInt();
		Height = parcel.readInt();
		Width = parcel.readInt();
		Length = parcel.readInt();
		PersonsNum = parcel.readInt();
		Description = parcel.readString();
		parcel.readStringList(Photo);
	}
}
