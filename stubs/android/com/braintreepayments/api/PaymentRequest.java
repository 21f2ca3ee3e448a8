// Stand-in for Braintree drop-in's PaymentRequest, because billing through Braintree is not done
// here. getIntent opens BraintreePaymentActivity, which answers RESULT_CANCELED at once, so every
// payment ends unpaid.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

    static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";

    private String clientToken;

    public PaymentRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, BraintreePaymentActivity.class)
                .putExtra(EXTRA_CLIENT_TOKEN, clientToken);
    }
}
