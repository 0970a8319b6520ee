/*
 * Stand-in for the PayPal SDK's payment screen (billing service). It answers unpaid: it finishes
 * with RESULT_CANCELED. Only a test's own call to setPaidForTests(true) makes it finish with
 * RESULT_OK and a PaymentConfirmation of the payment it was given.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class PaymentActivity extends Activity {

    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
    public static final int RESULT_EXTRAS_INVALID = 2;

    private static boolean sPaid;

    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
        if (payment == null) {
            setResult(RESULT_EXTRAS_INVALID);
        } else if (sPaid) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION,
                    new PaymentConfirmation(payment, "PAY-" + UUID.randomUUID())));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes before any screen shows, so the caller's result comes at once; the SDK's
        // activity waits for the user to pay or cancel.
        finish();
    }
}
