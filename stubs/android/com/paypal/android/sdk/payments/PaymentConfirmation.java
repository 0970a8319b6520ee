/*
 * Stand-in for the PayPal SDK's confirmation of a completed payment: the payment and the id the
 * payment service gave it.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

    private final PayPalPayment mPayment;
    private final String mId;

    public PaymentConfirmation(PayPalPayment payment, String id) {
        mPayment = payment;
        mId = id;
    }

    public PayPalPayment getPayment() {
        return mPayment;
    }

    public JSONObject toJSONObject() {
        try {
            // Always approved, and without the client block and creation time that the SDK's JSON
            // carries beside the response.
            return new JSONObject()
                    .put("response", new JSONObject().put("id", mId).put("state", "approved"))
                    .put("response_type", "payment");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mPayment);
        dest.writeString(mId);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel source) {
            return new PaymentConfirmation((PayPalPayment) source.readSerializable(), source.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
