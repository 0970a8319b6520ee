/*
 * Binds each websocket method to a fixed integer id and maps ids back to constants. Lookup goes by
 * the stored id, not by ordinal, so declaration order plays no part, which is why ActivePromos
 * (221) can sit after FbSuccessPost (234).
 */
package com.bellera.websocket;

/**
 * Описание методов для веб сокета
 */
public enum Methods {
    Login(200),
    Register(203),
    LoginFB(201),
    LoginVK(202),
    GetSMS(205),
    ConfirmSMS(206),
    SendPushId(208),
    GetProfile(210),
    SaveProfile(211),
    GetVendors(212),
    GetCategoryVendors(213),
    GetAgents(214),
    GetMessages(215),
    GetActiveCheck(218),
    ConfirmCheckData(219),
    EmptyBalance(220),
    GetConfirmCheck(222),
    Recovery(223),
    PayToFriend(225),
    PayFromBalance(226),
    GetFriendByCode(227),
    CreatePromo(228),
    CancelCheck(230),
    CheckPromoCreation(231),
    WithdrawMoney(233),
    FbSuccessPost(234),
    ActivePromos(221),
    GetOnlineStore(235),
    MyMoney(236),
    GetClientCauses(237),
    SavePhoneBook(238),
    ActivePromosFbLinks(241),
    UpdateCause(242),
    GetFullCause(243),
    StopCause(244),
    GetCause(245),
    SendCauseComment(246),
    GetCauseComments(247),
    SendPaymentDetail(248),
    GetMyAchievements(249),
    SetDonateStatus(250),
    ChangePassword(251),
    InfoBeforeQr(252),
    GetVersion(8888),
    HandShake(9999);

    private final int id;

    private Methods(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans every constant and returns the first whose id equals the argument, e.g. 226 gives
     * PayFromBalance. An id with no constant, such as 204, throws RuntimeException instead of
     * returning null, so callers passing unchecked ids must be ready to catch it.
     */
    public static Methods valueOfInteger(int id) {
        for (Methods enumValue : Methods.class.getEnumConstants()) {
            if (enumValue.getId() == id) {
                return enumValue;
            }
        }
        throw new RuntimeException("Перечисление с номером -" + id + "не найдено");
    }
}
