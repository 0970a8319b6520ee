/*
 * Describes the common JSON envelope for server replies and a set of concrete reply types that
 * Gson deserializes into. Every reply carries a status, a message, an error code and a method id,
 * plus a payload under key C whose type varies by call. Each nested subclass fixes that payload
 * type. A caller can pass, for example, GetProfileResponse.class to Gson and get Context filled as
 * a ProfileResponseModel rather than a generic map.
 */
package com.bellera.websocket.response;

import com.bellera.websocket.request.models.CreatePromoRequestModel;
import com.bellera.websocket.response.models.ActionClientModel;
import com.bellera.websocket.response.models.ActiveCheckResponseModel;
import com.bellera.websocket.response.models.ActivePromoResponseModel;
import com.bellera.websocket.response.models.CommentResponseModel;
import com.bellera.websocket.response.models.ConfirmCheckResponseModel;
import com.bellera.websocket.response.models.FriendsResponseModel;
import com.bellera.websocket.response.models.GetConfirmCheckResponseModel;
import com.bellera.websocket.response.models.GetFioFriendResponse;
import com.bellera.websocket.response.models.HandShakeResponseModel;
import com.bellera.websocket.response.models.IdNameModel;
import com.bellera.websocket.response.models.InfoBeforeQrModel;
import com.bellera.websocket.response.models.LoginResponseModel;
import com.bellera.websocket.response.models.MessageResponseModel;
import com.bellera.websocket.response.models.MyAchievModel;
import com.bellera.websocket.response.models.MyMoneyInfoResponseModel;
import com.bellera.websocket.response.models.OnlineStoreModel;
import com.bellera.websocket.response.models.PayBalanceModel;
import com.bellera.websocket.response.models.ProfileResponseModel;
import com.bellera.websocket.response.models.PromoResponseModel;
import com.bellera.websocket.response.models.SaveProfileResponseModel;
import com.bellera.websocket.response.models.VendorListResponseModel;
import com.bellera.websocket.response.models.VersionModelResponseModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The type parameter is erased at runtime, so deserializing into BaseResponse with a plain Class
 * leaves Gson unable to tell what C holds. The subclasses below record the type argument in their
 * generic superclass, and Gson reads it from there.
 */
public class BaseResponse<ContextType> {

    /**
     * Primitive, so a reply without key S reads as 0, the same as an explicit 0; ErrorCode and
     * MethodId behave the same way.
     */
    @SerializedName("S")
    public int Status;

    @SerializedName("MSG")
    public String Message;

    @SerializedName("EC")
    public int ErrorCode;

    @SerializedName("M")
    public int MethodId;

    /**
     * Stays null when key C is absent or is JSON null, whichever subclass is used.
     */
    @SerializedName("C")
    public ContextType Context;

    /**
     * These nested types are static, so Gson can build them without an enclosing BaseResponse
     * instance, and none adds members of its own. Six of them (ChangePassword, SavePhoneBook,
     * SendPushId, SuccessFbPost, CancelCheck and Ok) share a Boolean payload, and the three login
     * variants share LoginResponseModel, yet each remains a separate class.
     */
    public static class ChangePasswordResponse extends BaseResponse<Boolean> { }
    public static class GetMyAchievementsResponse extends BaseResponse<MyAchievModel> { }
    public static class GetDonateCauseResponse extends BaseResponse<PromoResponseModel> { }
    public static class GetCauseCommentsResponse extends BaseResponse<List<CommentResponseModel>> { }
    public static class GetStoresOnlineResponse extends BaseResponse<List<OnlineStoreModel>> { }
    /**
     * The payload type here comes from the request models package rather than from the response
     * models.
     */
    public static class GetFullCausesResponse extends BaseResponse<CreatePromoRequestModel> { }
    public static class GetClientCausesResponse extends BaseResponse<List<ActionClientModel>> { }
    public static class InfoBeforeQrResponse extends BaseResponse<InfoBeforeQrModel> { }
    public static class SavePhoneBookResponse extends BaseResponse<Boolean> { }
    public static class SendPushIdResponse extends BaseResponse<Boolean> { }
    public static class SuccessFbPostResponse extends BaseResponse<Boolean> { }
    public static class CancelCheckResponse extends BaseResponse<Boolean> { }
    public static class SaveProfileResponse extends BaseResponse<SaveProfileResponseModel> { }
    public static class LoginFBResponse extends BaseResponse<LoginResponseModel> { }
    public static class LoginVKResponse extends BaseResponse<LoginResponseModel> { }
    public static class SearchFriendResponse extends BaseResponse<GetFioFriendResponse> { }
    public static class PayBalanceResponse extends BaseResponse<PayBalanceModel> { }
    public static class GetMessageResponse extends BaseResponse<List<MessageResponseModel>> { }
    public static class GetVendorListResponse extends BaseResponse<List<VendorListResponseModel>> { }
    public static class GetCategoryVendorsResponse extends BaseResponse<List<IdNameModel>> { }
    public static class GetMyMoneyInfoResponse extends BaseResponse<MyMoneyInfoResponseModel> { }
    public static class GetFriendsResponse extends BaseResponse<List<FriendsResponseModel>> { }
    public static class GetProfileResponse extends BaseResponse<ProfileResponseModel> { }
    public static class OkResponse extends BaseResponse<Boolean> { }
    public static class GetGConfirmCheckResponse extends BaseResponse<GetConfirmCheckResponseModel> { }
    public static class GetConfirmCheckResponse extends BaseResponse<ConfirmCheckResponseModel> { }
    public static class GetActiveCheckResponse extends BaseResponse<ActiveCheckResponseModel> { }
    public static class GetPromosListResponse extends BaseResponse<List<PromoResponseModel>> { }
    public static class GetActivePromosResponse extends BaseResponse<ActivePromoResponseModel> { }
    public static class GetVersionResponse extends BaseResponse<VersionModelResponseModel> { }
    public static class LoginResponse extends BaseResponse<LoginResponseModel> { }
    public static class HandShakeResponse extends BaseResponse<HandShakeResponseModel> { }

}
