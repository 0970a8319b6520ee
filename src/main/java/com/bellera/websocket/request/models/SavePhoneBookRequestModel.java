/*
 * Adds a list of PhoneContactModel entries under PNL to the inherited UID key.
 */
package com.bellera.websocket.request.models;

import com.bellera.models.PhoneContactModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SavePhoneBookRequestModel extends UidRequestModel {

    @SerializedName("PNL")
    public List<PhoneContactModel> PhoneList;
}
