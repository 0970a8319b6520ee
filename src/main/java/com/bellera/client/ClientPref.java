/*
 * Stores each client setting as one key in the app's default SharedPreferences. A no-argument
 * method reads the key, and a same-named one-argument overload writes it. Each getter passes a
 * default that is returned while the key is absent, so a fresh install reads empty strings, zeros
 * and false, apart from the true and resource-string defaults noted below. Every writer except
 * HelpDialog calls commit(), which writes to storage synchronously on the calling thread and
 * returns a boolean that is dropped. The key strings are what is persisted: renaming one leaves
 * existing stored values unreachable.
 */
package com.bellera.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellera.buyer.R;

public class ClientPref {

    /**
     * Backed by the app-wide default preferences file, so every ClientPref, whatever context
     * created it, reads and writes the same keys.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Kept to resolve the fb_public_link string resource, which the three link getters use as
     * their default.
     */
    private Context mContext;

    /**
     * Each key holds a single type. Reading a key through a getter of another type makes
     * SharedPreferences throw ClassCastException, so a key name must not be reused across types.
     */
    public ClientPref(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
    }

    public String Token() {
        // Empty when no token is stored; clearClient writes an empty string back.
        return mSharedPreferences.getString("Token", "");
    }

    public void Token(String value) {
        mSharedPreferences.edit().putString("Token", value).commit();
    }

    public boolean IsSocialClient() {
        return mSharedPreferences.getBoolean("IsSocialClient", false);
    }
    public boolean NeedSendContacts() {
        // Defaults to true, so this reads true until something stores false.
        return mSharedPreferences.getBoolean("NeedSendContacts", true);
    }

    public void IsSocialClient(boolean value) {
        mSharedPreferences.edit().putBoolean("IsSocialClient", value).commit();
    }

    public String ClientUid() {
        return mSharedPreferences.getString("ClientUid", "");
    }

    public void ClientUid(String value) {
        // Writing the empty string, as clearClient does, makes Client.isExistClientUid return
        // false.
        mSharedPreferences.edit().putString("ClientUid", value).commit();
    }


    public String Language() {
        return mSharedPreferences.getString("Language", "");
    }

    public String MainFbLink() {

        // The resource string is fetched on every call, because Java evaluates the default
        // argument before getString runs. It is returned only when MainFbLink is absent.
        return mSharedPreferences.getString("MainFbLink", mContext.getString(R.string.fb_public_link));
    }

    public String BalanceFbLink() {
        return mSharedPreferences.getString("BalanceFbLink", mContext.getString(R.string.fb_public_link));
    }

    public String SuccessCauseFbLink() {
        // Stored under the key SuccessCause, not under the method's name. The setter below uses
        // the same key, so both must change together.
        return mSharedPreferences.getString("SuccessCause", mContext.getString(R.string.fb_public_link));
    }

    public void MainFbLink(String value) {
        mSharedPreferences.edit().putString("MainFbLink", value).commit();
    }

    public void BalanceFbLink(String value) {
        mSharedPreferences.edit().putString("BalanceFbLink", value).commit();
    }

    public void SuccessCauseFbLink(String value) {
        mSharedPreferences.edit().putString("SuccessCause", value).commit();
    }

    public void Language(String value) {
        mSharedPreferences.edit().putString("Language", value).commit();
    }

    public void NeedSendContacts(boolean state) {
        mSharedPreferences.edit().putBoolean("NeedSendContacts", state).commit();
    }
    public int VersionCode() {
        // Shared by both version-code accessor pairs in Client; 0 means never written or reset by
        // clearClient.
        return mSharedPreferences.getInt("VersionCode", 0);
    }

    public void VersionCode(int value) {
        mSharedPreferences.edit().putInt("VersionCode", value).commit();
    }

    public String CurrISO() {
        return mSharedPreferences.getString("CurrISO","");
    }

    public void CurrISO(String value) {
        mSharedPreferences.edit().putString("CurrISO",value).commit();
    }


    public String PhoneNumber() {
        return mSharedPreferences.getString("PhoneNumber","");
    }

    public void PhoneNumber(String value) {
        mSharedPreferences.edit().putString("PhoneNumber",value).commit();
    }


    public boolean IsExistCode() {
        return mSharedPreferences.getBoolean("IsExistCode", false);
    }

    public void IsExistCode(boolean value) {
        mSharedPreferences.edit().putBoolean("IsExistCode", value).commit();
    }


    public String MyPhoneCode() {
        return mSharedPreferences.getString("MyPhoneCode","");
    }

    public void MyPhoneCode(String value) {
        mSharedPreferences.edit().putString("MyPhoneCode",value).commit();
    }


    public String MyPhoneNumber() {
        return mSharedPreferences.getString("MyPhoneNumber","");
    }

    public void MyPhoneNumber(String value) {
        mSharedPreferences.edit().putString("MyPhoneNumber",value).commit();
    }


    public String RefPhoneCode() {
        return mSharedPreferences.getString("RefPhoneCode","");
    }

    public void RefPhoneCode(String value) {
        mSharedPreferences.edit().putString("RefPhoneCode",value).commit();
    }


    public String RefPhoneNumber() {
        return mSharedPreferences.getString("RefPhoneNumber","");
    }

    public void RefPhoneNumber(String value) {
        mSharedPreferences.edit().putString("RefPhoneNumber",value).commit();
    }


    public String RefName() {
        return mSharedPreferences.getString("RefName","");
    }

    public void RefName(String value) {
        mSharedPreferences.edit().putString("RefName",value).commit();
    }


    public String CountryISO() {
        return mSharedPreferences.getString("CountryISO","");
    }

    public void CountryISO(String value) {
        mSharedPreferences.edit().putString("CountryISO",value).commit();
    }


    public boolean RegApproved() {
        return mSharedPreferences.getBoolean("RegApproved", false);
    }

    public void RegApproved(boolean value) {
        mSharedPreferences.edit().putBoolean("RegApproved", value).commit();
    }

    public String RefCode() {
        return mSharedPreferences.getString("RefCode","");
    }

    public void RefCode(String value) {
        mSharedPreferences.edit().putString("RefCode",value).commit();
    }


    public String PromoCurrent() {
        return mSharedPreferences.getString("PromoCurrent", "");
    }

    public void PromoCurrent(String value) {
        mSharedPreferences.edit().putString("PromoCurrent", value).commit();
    }


    public String PromoImageCurrent() {
        return mSharedPreferences.getString("PromoImageCurrent", "");
    }

    public void PromoImageCurrent(String value) {
        mSharedPreferences.edit().putString("PromoImageCurrent", value).commit();
    }

    public String PromoTitleCurrent() {
        return mSharedPreferences.getString("PromoTitleCurrent", "");
    }

    public void PromoTitleCurrent(String value) {
        mSharedPreferences.edit().putString("PromoTitleCurrent", value).commit();
    }


    public int SupportPromoCount() {
        // Defaults to 0, and clearClient does not reset this count.
        return mSharedPreferences.getInt("SupportPromoCount", 0);
    }

    public void SupportPromoCount(int count) {
        mSharedPreferences.edit().putInt("SupportPromoCount",count).commit();
    }


    public String PromoDetailsCurrent() {
        return mSharedPreferences.getString("PromoDetailsCurrent", "");
    }

    public void PromoDetailsCurrent(String value) {
        mSharedPreferences.edit().putString("PromoDetailsCurrent", value).commit();
    }

    public Integer PromoImageMask() {
        // getInt yields an int that is boxed into the Integer return, so this never returns null.
        return mSharedPreferences.getInt("PromoImageMask", 0);
    }

    public void PromoImageMask(Integer value) {
        // The Integer is unboxed for putInt, so passing null throws NullPointerException before
        // anything is written.
        mSharedPreferences.edit().putInt("PromoImageMask", value).commit();
    }

    public Integer CheckCurrent() {
        return mSharedPreferences.getInt("CheckCurrent", 0);
    }

    public void CheckCurrent(Integer value) {
        // Same unboxing as PromoImageMask: a null value throws before the edit is committed.
        mSharedPreferences.edit().putInt("CheckCurrent", value).commit();
    }

    public float CurrentAmount() {
        // Floats here and in the other float getters default to 0; clearClient writes 0.0f back to
        // CurrentAmount.
        return mSharedPreferences.getFloat("CurrentAmount", 0f);
    }

    public void CurrentAmount(float value) {
        mSharedPreferences.edit().putFloat("CurrentAmount", value).commit();
    }

    public String CheckVendor() {
        return mSharedPreferences.getString("CheckVendor", "");
    }

    public void CheckVendor(String value) {
        mSharedPreferences.edit().putString("CheckVendor", value).commit();
    }

    public String CheckCurrency() {
        return mSharedPreferences.getString("CheckCurrency", "");
    }

    public void CheckCurrency(String value) {
        mSharedPreferences.edit().putString("CheckCurrency",value).commit();
    }


    public float FullBalance() {
        return mSharedPreferences.getFloat("FullBalance", 0.0f);
    }

    public void FullBalance(float value) {
        mSharedPreferences.edit().putFloat("FullBalance", value).commit();
    }


    public float VerifiBalance() {
        return mSharedPreferences.getFloat("VerifiBalance", 0.0f);
    }

    public void VerifiBalance(float value) {
        mSharedPreferences.edit().putFloat("VerifiBalance", value).commit();
    }


    public String ClientCurrency() {
        return mSharedPreferences.getString("ClientCurrency", "");
    }

    public void ClientCurrency(String value) {
        mSharedPreferences.edit().putString("ClientCurrency",value).commit();
    }

    public String PromoSumData() {
        // The default is four fields separated by '|', the same string clearClient writes, so an
        // absent key and a reset one read identically.
        return mSharedPreferences.getString("PromoSumData", "0|0|0|USD");
    }

    public void PromoSumData(String value) {
        mSharedPreferences.edit().putString("PromoSumData",value).commit();
    }


    public String GcmRegId() {
        return mSharedPreferences.getString("GcmRegId","");
    }

    public void GcmRegId(String value) {
        mSharedPreferences.edit().putString("GcmRegId",value).commit();
    }

    public boolean isNeedSendPush() {
        // The key keeps the is prefix, unlike FirstEnter below; default false.
        return mSharedPreferences.getBoolean("isNeedSendPush", false);
    }

    public void isNeedSendPush(boolean value) {
        mSharedPreferences.edit().putBoolean("isNeedSendPush",value).commit();
    }

    public boolean isFirstEnter() {
        // The key is FirstEnter without the is prefix, and it defaults to true, so it reads true
        // until something writes false.
        return mSharedPreferences.getBoolean("FirstEnter", true);
    }

    public void isFirstEnter(boolean value) {
        mSharedPreferences.edit().putBoolean("FirstEnter",value).commit();
    }

    public boolean ShowBalanceHistory() {
        return mSharedPreferences.getBoolean("ShowBalanceHistory", false);
    }

    public void ShowBalanceHistory(boolean value) {
        mSharedPreferences.edit().putBoolean("ShowBalanceHistory",value).commit();
    }

    public String DonateCauseUid() {
        return mSharedPreferences.getString("DonateCauseUid","");
    }

    public void DonateCauseUid(String value) {
        mSharedPreferences.edit().putString("DonateCauseUid",value).commit();
    }

    public void CurrentVersion(String versionClient) {
        // Separate from the int VersionCode key; this one holds a string.
        mSharedPreferences.edit().putString("CurrentVersion",versionClient).commit();
    }

    public String CurrentVersion() {
        return mSharedPreferences.getString("CurrentVersion","");
    }

    public void HelpDialog(int value, boolean show) {
        // Builds one key per dialog number by appending the number, so value 3 gives HelpDialog3.
        // Unlike every other writer this uses apply(), which updates the in-memory values at once
        // and writes to storage in the background. A read right after sees the new value, but the
        // write can be lost if the process dies before it finishes.
        mSharedPreferences.edit().putBoolean("HelpDialog"+value,show).apply();
    }

    public boolean HelpDialog(int value) {
        // Defaults to true, and numbered keys are independent: writing false for 2 leaves
        // HelpDialog3 reading true.
        return mSharedPreferences.getBoolean("HelpDialog" + value, true);
    }


    public float LastDonatePrice() {
        // Client wraps none of the LastDonate and LastState keys, and clearClient leaves them in
        // place.
        return mSharedPreferences.getFloat("LastDonatePrice", 0.0f);
    }

    public void LastDonatePrice(float value) {
        mSharedPreferences.edit().putFloat("LastDonatePrice", value).commit();
    }

    public float LastDonateComission() {
        // The key is spelled LastDonateComission, and stored values are found only under that
        // exact string.
        return mSharedPreferences.getFloat("LastDonateComission", 0.0f);
    }

    public void LastDonateComission(float value) {
        mSharedPreferences.edit().putFloat("LastDonateComission", value).commit();
    }

    public String LastDonateCause() {
        return mSharedPreferences.getString("LastDonateCause", "");
    }

    public void LastDonateCause(String value) {
        mSharedPreferences.edit().putString("LastDonateCause", value).commit();
    }

    public boolean LastQuarterBackState() {
        // Defaults to false, as does LastBelleRaState below.
        return mSharedPreferences.getBoolean("LastQuarterBackState", false);
    }

    public void LastQuarterBackState(boolean value) {
        mSharedPreferences.edit().putBoolean("LastQuarterBackState", value).commit();
    }

    public boolean LastBelleRaState() {
        return mSharedPreferences.getBoolean("LastBelleRaState", false);
    }

    public void LastBelleRaState(boolean value) {
        mSharedPreferences.edit().putBoolean("LastBelleRaState", value).commit();
    }
}
