/*
 * Gives the app one object for the client's stored settings and one shared executor for scheduled
 * work. Each accessor forwards to ClientPref, which reads or writes one key in the app's default
 * shared preferences, so values survive restarts and every Client in the app sees the same data.
 * Nothing is cached here; each getter reads the store anew. The only logic of its own is the uid
 * length check, the two version-code accessor pairs that share one key, and clearClient, which
 * resets a chosen subset of keys.
 */
package com.bellera.client;

import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class Client {

    /**
     * Each Client builds its own executor with a core pool of three threads.
     * ScheduledThreadPoolExecutor keeps that fixed core size, so when more than three tasks are
     * due at once the extra ones wait in its queue rather than starting new threads.
     */
    private final ScheduledThreadPoolExecutor executer = new ScheduledThreadPoolExecutor(3);

    /**
     * Protected, so subclasses can call ClientPref accessors that Client does not wrap, for
     * example HelpDialog and the LastDonate ones.
     */
    protected ClientPref pref;

    /**
     * ClientPref opens the default preferences for this context and keeps the context for resource
     * lookups.
     */
    public Client(Context context) {
        pref = new ClientPref(context);
    }

//*********Client uid*****************************************************************************

    public void setClientUid(String clientUid) {
        pref.ClientUid(clientUid);
    }

    public String getClientUid() {
        return pref.ClientUid();
    }

    public boolean isExistClientUid() {
        // A uid counts as present only when it is longer than 30 characters. The unset default and
        // the value clearClient writes are both empty and give false. A 30-character value also
        // gives false, while a 36-character one gives true.
        return pref.ClientUid().length() > 30;
    }

    public boolean isNeedSendContacts() {
        // Reads true until setNeedSendContacts stores a value, and clearClient leaves this flag
        // untouched.
        return pref.NeedSendContacts();
    }

//********ScheduledThreadPoolExecuter is used for start periodic task*******************************

    public ScheduledThreadPoolExecutor getPeriodicTaskExecuter() {
        // Returns the same executor on every call, so tasks from all callers share its three core
        // threads.
        return executer;
    }

    public void setLanguage(String lang) {
        pref.Language(lang);
    }
    public void setNeedSendContacts(boolean state) {
        pref.NeedSendContacts(state);
    }

    public String getLanguage() {
        return pref.Language();
    }


//*********Facebook links*************************************************************************

    public String getMainFbLink() {
        return pref.MainFbLink();
    }

    public void setMainFbLink(String link) {
        pref.MainFbLink(link);
    }

    public String getBalanceFbLink() {
        return pref.BalanceFbLink();
    }

    public void setBalanceFbLink(String link) {
        pref.BalanceFbLink(link);
    }

    public String getSuccessCauseFbLink() {
        return pref.SuccessCauseFbLink();
    }

    public void setSuccessCauseFbLink(String link) {
        pref.SuccessCauseFbLink(link);
    }

    //*********App version*************************************************************************

    public int getAppVersion() {
        // Reads the same VersionCode key as getRegisteredVersionCode, so setAppVersion and
        // setRegisteredVersionCode overwrite each other. clearClient resets it to 0, which is also
        // the default.
        return pref.VersionCode();
    }

    public void setAppVersion(int number) {
        pref.VersionCode(number);
    }




    //*********Currency ISO info*************************************************************************

    public String getCurrISO() {
        return pref.CurrISO();
    }

    public void setCurrISO(String curr) {
        pref.CurrISO(curr);
    }

    //*********New Phone info*************************************************************************

    public void setPhoneNumber(String phoneNumber) {
        pref.PhoneNumber(phoneNumber);
    }

    public String getPhoneNumber() {
        return pref.PhoneNumber();
    }

    public void setIsExistCode(boolean isExistCode){
        pref.IsExistCode(isExistCode);
    }

    public boolean getIsExistCode(){
        return pref.IsExistCode();
    }

    public void setMyPhoneCode(String myPhoneCode){
        pref.MyPhoneCode(myPhoneCode);
    }

    public String getMyPhoneCode(){
        return pref.MyPhoneCode();
    }

    public void setMyPhoneNumber(String myPhoneNumber){
        pref.MyPhoneNumber(myPhoneNumber);
    }

    public String getMyPhoneNumber(){
        return pref.MyPhoneNumber();
    }

    public void setRefPhoneCode(String refPhoneCode){
        pref.RefPhoneCode(refPhoneCode);
    }

    public String getRefPhoneCode(){
        return pref.RefPhoneCode();
    }

    public void setRefPhoneNumber(String refPhoneNumber){
        pref.RefPhoneNumber(refPhoneNumber);
    }

    public String getRefPhoneNumber(){
        return pref.RefPhoneNumber();
    }


    public void setRefName(String refName){
        pref.RefName(refName);
    }

    public String getRefName(){
        return pref.RefName();
    }

    public void setCountryISO(String countryISO) {
        pref.CountryISO(countryISO);
    }

    public String getCountryISO() {
        return pref.CountryISO();
    }



    public void setRegApproved(boolean regApproved){
        pref.RegApproved(regApproved);
    }

    public boolean getRegApproved(){
        return pref.RegApproved();
    }


    public void setRefCode(String refCode){
        pref.RefCode(refCode);
    }

     public String getRefCode(){
        return pref.RefCode();
    }

//*********Promo info*************************************************************************

    public void setPromoCurrent(String promoCurrent){
        pref.PromoCurrent(promoCurrent);
    }

    public String getPromoCurrent(){
        return pref.PromoCurrent();
    }

    public int getCheckCurrent() {
        // ClientPref returns this as a boxed Integer, which is unboxed into the int result here.
        return pref.CheckCurrent();
    }

    public void setCheckCurrent(int number) {
        pref.CheckCurrent(number);
    }

    public int getPromoImageMask() {
        return pref.PromoImageMask();
    }

    public void setPromoImageMask(int number) {
        pref.PromoImageMask(number);
    }

    public float getCurrentAmount() {
        return pref.CurrentAmount();
    }

    public void setCurrentAmount(float number) {
        pref.CurrentAmount(number);
    }


    public void setCheckCurrency(String checkCurrency){
        pref.CheckCurrency(checkCurrency);
    }

    public String getCheckCurrency(){
        return pref.CheckCurrency();
    }

    public void setCheckVendor(String checkVendor) {
        pref.CheckVendor(checkVendor);
    }

    public String getCheckVendor() {
        return pref.CheckVendor();
    }

    /**
     * Resets identity, token, currency, country, current check and promo data, version code, push
     * registration and the balance-history flag. Each key is committed as its own separate write,
     * so the reset is a series of writes rather than one transaction. Phone and referral fields,
     * links, balances, NeedSendContacts, FirstEnter and DonateCauseUid keep their values. Always
     * returns true.
     */
    public boolean clearClient() {
        pref.ClientUid("");
        pref.CurrISO("");
        // Overwritten again further down with "gb", so after the call Language holds "gb", not the
        // empty string.
        pref.Language("");
        pref.CountryISO("");

        pref.CheckCurrent(0);
        pref.CheckCurrency("");
        pref.CurrentAmount(0.0f);

        pref.PromoCurrent("");
        pref.PromoTitleCurrent("");
        pref.PromoImageCurrent("");
        // Same string as ClientPref's default for this key, so after a reset getPromoSumData reads
        // as on a fresh install.
        pref.PromoSumData("0|0|0|USD");

        pref.IsSocialClient(false);
        pref.Token("");
        // This later write replaces the empty Language stored above.
        pref.Language("gb");
        pref.VersionCode(0);
        pref.GcmRegId("");
        // Calls the one-argument isNeedSendPush overload, which stores false under the
        // isNeedSendPush key.
        pref.isNeedSendPush(false);
        pref.ShowBalanceHistory(false);
        return true;
    }


    public void setPromoImageCurrent(String promoImage){
        pref.PromoImageCurrent(promoImage);
    }

    public String getPromoImageCurrent(){
        return pref.PromoImageCurrent();
    }

    public void setPromoTitleCurrent(String promoTitle){
        pref.PromoTitleCurrent(promoTitle);
    }

    public String getPromoTitleCurrent(){
        return pref.PromoTitleCurrent();
    }

    public int getSupportPromoCount() {
        return pref.SupportPromoCount();
    }

    public void setSupportPromoCount(int count) {
        pref.SupportPromoCount(count);
    }

    public void setPromoDetailsCurrent(String promoDetails){
        pref.PromoDetailsCurrent(promoDetails);
    }

    public String getPromoDetailsCurrent(){
        return pref.PromoDetailsCurrent();
    }

    /**
     * Both balances are stored as floats, default to 0 and are not touched by clearClient.
     */
    public float getVerifiBalance() {
        return pref.VerifiBalance();
    }

    public void setVerifiBalance(float number) {
        pref.VerifiBalance(number);
    }

    public float getFullBalance() {
        return pref.FullBalance();
    }

    public void setFullBalance(float number) {
        pref.FullBalance(number);
    }

    public void setClientCurrency(String clientCurrency){
        pref.ClientCurrency(clientCurrency);
    }

    public String getClientCurrency(){
        return pref.ClientCurrency();
    }


    public void setPromoSumData(String promoSumData){
        pref.PromoSumData(promoSumData);
    }

    public String getPromoSumData(){
        return pref.PromoSumData();
    }


    public void setToken(String token){
        pref.Token(token);
    }

    public String getToken(){
        return pref.Token();
    }

    public void setIsSocialClient(boolean isSocialClient){
        // Client has no matching getter; the stored value is read through
        // ClientPref.IsSocialClient().
        pref.IsSocialClient(isSocialClient);
    }

    public void setRegisteredVersionCode(int code){
        // Writes the VersionCode key, the same one setAppVersion and clearClient write.
        pref.VersionCode(code);
    }

    public int getRegisteredVersionCode() {
        return pref.VersionCode();
    }


    public void setGcmRegId(String regId){
        pref.GcmRegId(regId);
    }

    /**
     * CurrentVersion is a separate string key, independent of the int VersionCode.
     */
    public String getCurrentVersion(){
        return pref.CurrentVersion();
    }

    public void setCurrentVersion(String currentVersion){
        pref.CurrentVersion(currentVersion);
    }

    public String getGcmRegId(){
        return pref.GcmRegId();
    }

    public void setNeedSendPush(boolean needSendPush){
        pref.isNeedSendPush(needSendPush);
    }

    public boolean isNeedSendPush() {
        return pref.isNeedSendPush();
    }

    public void setFirstEnter(boolean firstEnter){
        pref.isFirstEnter(firstEnter);
    }

    public boolean getFirstEnter() {
        // Reads true while the FirstEnter key has never been written; clearClient does not reset
        // it.
        return pref.isFirstEnter();
    }

    public void setShowBalanceHistory(boolean showBalanceHistory) {
        pref.ShowBalanceHistory(showBalanceHistory);
    }

    public boolean getShowBalanceHistory() {
        return pref.ShowBalanceHistory();
    }

    public void setDonateCauseUid(String causeUid) {
        pref.DonateCauseUid(causeUid);
    }

    public String getDonateCauseUid() {
        return pref.DonateCauseUid();
    }
}
