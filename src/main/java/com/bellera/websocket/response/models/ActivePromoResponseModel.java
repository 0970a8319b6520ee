/*
 * Payload of GetActivePromosResponse, holding a count and two lists.
 */
package com.bellera.websocket.response.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivePromoResponseModel implements Serializable {

    @SerializedName("CCS")
    public int CountCouses;

    /**
     * Both lists start empty, so a reply that omits LLS or PLS leaves an empty list rather than
     * null; an explicit JSON null still replaces the list with null.
     */
    @SerializedName("LLS")
    public List<IdNameModel> LinkList = new ArrayList<>();

    @SerializedName("PLS")
    public List<PromoResponseModel> PromoList = new ArrayList<>();
}
