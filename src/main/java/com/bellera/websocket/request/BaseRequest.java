/*
 * Builds outgoing websocket messages as a Gson-mapped envelope. Each envelope holds an integer
 * method number under the JSON key "M" and a request model under "RQS". Each nested subclass fixes
 * the payload type through the type parameter. Its single constructor copies the id of one Methods
 * constant into MethodId and stores the given model in Request. A caller picks the subclass for
 * the server call it wants, passes a filled model and hands the object on for serialization;
 * nothing is computed here beyond those two assignments. Instances share no state, and both fields
 * are public and mutable, so a value set by a constructor can still be overwritten before the
 * message is written.
 */
package com.bellera.websocket.request;

import com.bellera.websocket.Methods;
import com.bellera.websocket.request.models.AuthRequestModel;
import com.bellera.websocket.request.models.CancelRequestModel;
import com.bellera.websocket.request.models.CauseCommentRequestModel;
import com.bellera.websocket.request.models.CauseRequestModel;
import com.bellera.websocket.request.models.ConfirmCheckRequestModel;
import com.bellera.websocket.request.models.CreatePromoRequestModel;
import com.bellera.websocket.request.models.DonateStatusRequestModel;
import com.bellera.websocket.request.models.GetConfirmCheckRequestModel;
import com.bellera.websocket.request.models.GetStoresOnlineModel;
import com.bellera.websocket.request.models.GetVendorRequestModel;
import com.bellera.websocket.request.models.HandUidRequestModel;
import com.bellera.websocket.request.models.LoginFromFbRequestModel;
import com.bellera.websocket.request.models.LoginRequestModel;
import com.bellera.websocket.request.models.LoginSocialRequestModel;
import com.bellera.websocket.request.models.MessageRequestModel;
import com.bellera.websocket.request.models.PayFromBalanceRequestModel;
import com.bellera.websocket.request.models.PayToFriendRequestModel;
import com.bellera.websocket.request.models.PaymentDetailRequestModel;
import com.bellera.websocket.request.models.ProfileRequestModel;
import com.bellera.websocket.request.models.RecoveryRequestModel;
import com.bellera.websocket.request.models.RegisterRequestModel;
import com.bellera.websocket.request.models.SavePhoneBookRequestModel;
import com.bellera.websocket.request.models.SearchFriendRequestModel;
import com.bellera.websocket.request.models.SendPushIdRequestModel;
import com.bellera.websocket.request.models.SmsModel;
import com.bellera.websocket.request.models.SuccessFbPostModel;
import com.bellera.websocket.request.models.UidRequestModel;
import com.bellera.websocket.request.models.UpdatePassModel;
import com.bellera.websocket.request.models.WithdrawModel;
import com.google.gson.annotations.SerializedName;

/**
 * Generic envelope whose type parameter is the payload type. Built directly through the implicit
 * no-argument constructor, it carries MethodId 0 and a null Request until the fields are assigned,
 * so the nested subclasses are the way to get a populated message.
 */
public class BaseRequest<ContextType> {

    /**
     * The JSON key comes from the annotation, not the field name, so renaming the field leaves the
     * wire format unchanged. The value is always the int from a constant's getId(), never the
     * constant itself; for example, a ChangePasswordRequest writes {"M": ChangePassword's id,
     * "RQS": {...}}.
     */
    @SerializedName("M")
    public int MethodId;

    /**
     * Serialized under "RQS". GsonHelper serializes nulls, so a null model is sent as "RQS": null.
     */
    @SerializedName("RQS")
    public ContextType Request;


    /**
     * Several calls carry a bare AuthRequestModel: this one, MyAchievementsRequest,
     * GetClientCausesRequest, EmptyBalanceRequest, GetCategoryVendorsRequest, GetAgentsRequest,
     * MyMoneyRequest, GetProfileRequest and both active-promos requests. For these the method
     * number is the only thing that differs on the wire.
     */
    public static class GetInfoBeforeQrRequest extends BaseRequest<AuthRequestModel>{
        /**
         * The two assignments are independent, so their order does not matter. The model is stored
         * by reference, so changes made to it after construction and before serialization appear
         * in the message.
         */
        public GetInfoBeforeQrRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.InfoBeforeQr.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Pairs an UpdatePassModel with the ChangePassword id; the model name and the id name differ,
     * so trace this call by the id constant.
     */
    public static class ChangePasswordRequest extends BaseRequest<UpdatePassModel>{
        public ChangePasswordRequest(UpdatePassModel requestModel){
            this.MethodId = Methods.ChangePassword.getId();
            this.Request = requestModel;
        }
    }

    public static class MyAchievementsRequest extends BaseRequest<AuthRequestModel>{
        public MyAchievementsRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.GetMyAchievements.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Wraps a DonateStatusRequestModel under the SetDonateStatus id.
     */
    public static class SetDonateStatusRequest extends BaseRequest<DonateStatusRequestModel>{
        public SetDonateStatusRequest(DonateStatusRequestModel requestModel){
            this.MethodId = Methods.SetDonateStatus.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Wraps a PaymentDetailRequestModel under the SendPaymentDetail id.
     */
    public static class SendPaymentDetailRequest extends BaseRequest<PaymentDetailRequestModel>{
        public SendPaymentDetailRequest(PaymentDetailRequestModel requestModel){
            this.MethodId = Methods.SendPaymentDetail.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Pairs with GetCommentsRequest below: this one sends a CauseCommentRequestModel under
     * SendCauseComment, and that one sends a CauseRequestModel under GetCauseComments.
     */
    public static class SendCommentRequest extends BaseRequest<CauseCommentRequestModel>{
        public SendCommentRequest(CauseCommentRequestModel requestModel){
            this.MethodId = Methods.SendCauseComment.getId();
            this.Request = requestModel;
        }
    }

    public static class GetCommentsRequest extends BaseRequest<CauseRequestModel>{
        public GetCommentsRequest(CauseRequestModel requestModel){
            this.MethodId = Methods.GetCauseComments.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Despite Promo in its name, the id here is StopCause. Its payload type matches
     * GetCommentsRequest, GetCause and GetFullCause, so "M" is the only thing that separates these
     * four on the wire.
     */
    public static class StopPromoRequest extends BaseRequest<CauseRequestModel>{
        public StopPromoRequest(CauseRequestModel requestModel){
            this.MethodId = Methods.StopCause.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Shares CreatePromoRequestModel with CreatePromoRequest; the UpdateCause id versus the
     * CreatePromo id is the only difference between the two envelopes.
     */
    public static class UpdatePromoRequest extends BaseRequest<CreatePromoRequestModel>{
        public UpdatePromoRequest(CreatePromoRequestModel requestModel){
            this.MethodId = Methods.UpdateCause.getId();
            this.Request = requestModel;
        }
    }

    public static class GetCause extends BaseRequest<CauseRequestModel>{
        public GetCause(CauseRequestModel request){
            this.MethodId = Methods.GetCause.getId();
            this.Request = request;
        }
    }

    /**
     * Same payload type as GetCause just above; only the GetFullCause id distinguishes it.
     */
    public static class GetFullCause extends BaseRequest<CauseRequestModel>{
        public GetFullCause(CauseRequestModel request){
            this.MethodId = Methods.GetFullCause.getId();
            this.Request = request;
        }
    }

    /**
     * The class name says stores online, but the id constant is GetOnlineStore, so search for both
     * names when tracing this call.
     */
    public static class GetStoresOnline extends BaseRequest<GetStoresOnlineModel>{
        public GetStoresOnline(GetStoresOnlineModel request){
            this.MethodId = Methods.GetOnlineStore.getId();
            this.Request = request;
        }
    }

    /**
     * Wraps a SavePhoneBookRequestModel under the SavePhoneBook id.
     */
    public static class SavePhoneBookRequest extends BaseRequest<SavePhoneBookRequestModel> {
        public SavePhoneBookRequest(SavePhoneBookRequestModel request) {
            this.MethodId = Methods.SavePhoneBook.getId();
            this.Request = request;
        }
    }

    public static class GetClientCausesRequest extends BaseRequest<AuthRequestModel> {
        public GetClientCausesRequest(AuthRequestModel request) {
            this.MethodId = Methods.GetClientCauses.getId();
            this.Request = request;
        }
    }

    /**
     * The id constant is FbSuccessPost, with the words in the reverse order of the class and model
     * names.
     */
    public static class SuccessFbPostRequest extends BaseRequest<SuccessFbPostModel>{
        public SuccessFbPostRequest(SuccessFbPostModel successFbPostModel){
            this.MethodId = Methods.FbSuccessPost.getId();
            this.Request = successFbPostModel;
        }
    }

    /**
     * Sends a UidRequestModel rather than the AuthRequestModel used by the plain lookup calls,
     * under the CheckPromoCreation id.
     */
    public static class CheckPromoCreation extends BaseRequest<UidRequestModel>{
        public CheckPromoCreation(UidRequestModel uidRequestModel){
            this.MethodId = Methods.CheckPromoCreation.getId();
            this.Request = uidRequestModel;
        }
    }

    /**
     * The id used is WithdrawMoney, not a constant named after the class.
     */
    public static class WithdrawRequest extends BaseRequest<WithdrawModel>{
        public WithdrawRequest(WithdrawModel withdrawModel){
            this.MethodId = Methods.WithdrawMoney.getId();
            this.Request = withdrawModel;
        }
    }

    /**
     * Class and id constant share the name SendPushId; the payload is a SendPushIdRequestModel.
     */
    public static class SendPushId extends BaseRequest<SendPushIdRequestModel>{
        public SendPushId(SendPushIdRequestModel sendPushIdRequest){
            this.MethodId = Methods.SendPushId.getId();
            this.Request = sendPushIdRequest;
        }
    }

    /**
     * ConfirmSmsRequest and GetSmsRequest both wrap SmsModel and differ only by method id
     * (ConfirmSMS versus GetSMS).
     */
    public static class ConfirmSmsRequest extends BaseRequest<SmsModel>{
        public ConfirmSmsRequest(SmsModel smsModel){
            this.MethodId = Methods.ConfirmSMS.getId();
            this.Request = smsModel;
        }
    }

    public static class GetSmsRequest extends BaseRequest<SmsModel>{
        public GetSmsRequest(SmsModel smsModel){
            this.MethodId = Methods.GetSMS.getId();
            this.Request = smsModel;
        }
    }

    /**
     * The id is CancelCheck. The Set prefix on this class and on the other Set classes plays no
     * part in how the envelope is built; only the constant chosen in the constructor matters.
     */
    public static class SetCancelRequest extends BaseRequest<CancelRequestModel>{
        public SetCancelRequest( CancelRequestModel cancelModel){
            this.MethodId = Methods.CancelCheck.getId();
            this.Request = cancelModel;
        }
    }

    public static class EmptyBalanceRequest extends BaseRequest<AuthRequestModel>{
        public EmptyBalanceRequest(AuthRequestModel authRequestModel){
            this.MethodId = Methods.EmptyBalance.getId();
            this.Request = authRequestModel;
        }
    }

    /**
     * Same payload type as UpdatePromoRequest, but always under the CreatePromo id.
     */
    public static class CreatePromoRequest extends BaseRequest<CreatePromoRequestModel> {
         public CreatePromoRequest(CreatePromoRequestModel requestModel) {
            this.MethodId = Methods.CreatePromo.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Wraps a ProfileRequestModel under the SaveProfile id; reading the profile back goes through
     * GetProfileRequest with only the auth model.
     */
    public static class SaveProfileRequest extends BaseRequest<ProfileRequestModel> {
        public SaveProfileRequest(ProfileRequestModel requestModel) {
            this.MethodId = Methods.SaveProfile.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Uses the LoginFB id with a LoginFromFbRequestModel, separate from both LoginSocialRequest
     * and SetLoginRequest.
     */
    public static class LoginFbSocialRequest extends BaseRequest<LoginFromFbRequestModel> {
        public LoginFbSocialRequest(LoginFromFbRequestModel requestModel) {
            this.MethodId = Methods.LoginFB.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Although the class name is generic, the constructor hard-codes the LoginVK id, so every
     * instance addresses that one login method whatever the model holds.
     */
    public static class LoginSocialRequest extends BaseRequest<LoginSocialRequestModel> {
        public LoginSocialRequest(LoginSocialRequestModel requestModel) {
            this.MethodId = Methods.LoginVK.getId();
            this.Request = requestModel;
        }
    }

    /**
     * The id is GetFriendByCode, so the search this class names is a lookup by code on the wire.
     */
    public static class SearchFriendRequest extends BaseRequest<SearchFriendRequestModel> {
        public SearchFriendRequest(SearchFriendRequestModel requestModel) {
            this.MethodId = Methods.GetFriendByCode.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Wraps a PayFromBalanceRequestModel under the PayFromBalance id.
     */
    public static class PayFromBalanceRequest extends BaseRequest<PayFromBalanceRequestModel> {
        public PayFromBalanceRequest(PayFromBalanceRequestModel requestModel) {
            this.MethodId = Methods.PayFromBalance.getId();
            this.Request = requestModel;
        }
    }

    /**
     * The id is GetMessages, so this envelope requests messages; the MessageRequestModel is the
     * query, not a message body.
     */
    public static class MessageRequest extends BaseRequest<MessageRequestModel> {
        public MessageRequest(MessageRequestModel requestModel){
            this.MethodId = Methods.GetMessages.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Singular class name, plural id constant GetVendors.
     */
    public static class GetVendorRequest extends BaseRequest<GetVendorRequestModel> {
        public GetVendorRequest(GetVendorRequestModel requestModel){
            this.MethodId = Methods.GetVendors.getId();
            this.Request = requestModel;
        }
    }

    public static class GetCategoryVendorsRequest extends BaseRequest<AuthRequestModel> {
        public GetCategoryVendorsRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.GetCategoryVendors.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Wraps a PayToFriendRequestModel under the PayToFriend id.
     */
    public static class PayToFriendRequest extends BaseRequest<PayToFriendRequestModel> {
        public PayToFriendRequest(PayToFriendRequestModel requestModel){
            this.MethodId = Methods.PayToFriend.getId();
            this.Request = requestModel;
        }
    }

    public static class GetAgentsRequest extends BaseRequest<AuthRequestModel> {
        public GetAgentsRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.GetAgents.getId();
            this.Request = requestModel;
        }
    }

    public static class MyMoneyRequest extends BaseRequest<AuthRequestModel> {
        public MyMoneyRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.MyMoney.getId();
            this.Request = requestModel;
        }
    }

    public static class GetProfileRequest extends BaseRequest<AuthRequestModel> {
        public GetProfileRequest(AuthRequestModel requestModel){
            this.MethodId = Methods.GetProfile.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Uses the Recovery id with a RecoveryRequestModel.
     */
    public static class SetRecoveryRequest extends BaseRequest<RecoveryRequestModel> {
        public SetRecoveryRequest(RecoveryRequestModel requestModel){
            this.MethodId = Methods.Recovery.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Uses the Register id with a RegisterRequestModel.
     */
    public static class SetRegisterRequest extends BaseRequest<RegisterRequestModel>{
        public SetRegisterRequest(RegisterRequestModel requestModel){
            this.MethodId = Methods.Register.getId();
            this.Request = requestModel;
        }
    }

    /**
     * Uses the GetConfirmCheck id with a GetConfirmCheckRequestModel. SetConfirmCheckRequest below
     * uses ConfirmCheckData with a ConfirmCheckRequestModel, so the two differ in both id and
     * payload type, not just the name.
     */
    public static class SetGConfirmCheckRequest extends BaseRequest<GetConfirmCheckRequestModel>{
        public SetGConfirmCheckRequest(GetConfirmCheckRequestModel requestModel){
            this.MethodId = Methods.GetConfirmCheck.getId();
            this.Request = requestModel;
        }
    }

    public static class SetConfirmCheckRequest extends BaseRequest<ConfirmCheckRequestModel>{
        public SetConfirmCheckRequest(ConfirmCheckRequestModel requestModel){
            this.MethodId = Methods.ConfirmCheckData.getId();
            this.Request = requestModel;
        }
    }

    /**
     * The ActivePromos and ActivePromosFbLinks requests send an identical auth payload; only the
     * id chosen here versus below tells them apart.
     */
    public static class SetActivePromosRequest extends BaseRequest<AuthRequestModel>{
        public SetActivePromosRequest(AuthRequestModel authRequestModel){
            this.MethodId = Methods.ActivePromos.getId();
            this.Request = authRequestModel;
        }
    }

    public static class SetActivePromosFbLinksRequest extends BaseRequest<AuthRequestModel>{
        public SetActivePromosFbLinksRequest(AuthRequestModel authRequestModel){
            this.MethodId = Methods.ActivePromosFbLinks.getId();
            this.Request = authRequestModel;
        }
    }

    /**
     * Password-style login through the Login id with a LoginRequestModel, distinct from the
     * LoginFB and LoginVK ids used above.
     */
    public static class SetLoginRequest extends BaseRequest<LoginRequestModel>{
        public SetLoginRequest(LoginRequestModel loginRequestModel){
            this.MethodId = Methods.Login.getId();
            this.Request = loginRequestModel;
        }
    }
    /**
     * Wraps a HandUidRequestModel under the HandShake id, the only class here whose name equals
     * its id constant apart from SendPushId and GetFullCause.
     */
    public static class HandShake extends BaseRequest<HandUidRequestModel>{
        public HandShake(HandUidRequestModel handUidRequestModel){
            this.MethodId = Methods.HandShake.getId();
            this.Request = handUidRequestModel;
        }
    }

}
