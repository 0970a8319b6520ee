/*
 * Holds one contact's name with its phone numbers and email addresses, mapped by Gson from short
 * JSON keys.
 */
package com.bellera.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactModel {

	@SerializedName("NM")
	public String Name;
	@SerializedName("PHN")
	public List<String> Phone = new ArrayList<String>();
	@SerializedName("EML")
	public List<String> Email = new ArrayList<String>();
}
