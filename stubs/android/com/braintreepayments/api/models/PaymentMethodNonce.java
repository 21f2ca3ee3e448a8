// Stand-in for Braintree's PaymentMethodNonce, because billing through Braintree is not done here.
// The stand-in payment screen never answers RESULT_OK, so no nonce is ever made; this is the type the
// app reads from the result.
package com.braintreepayments.api.models;

import android.os.Parcelable;

public abstract class PaymentMethodNonce implements Parcelable {

    /**
     * The one-time reference to the payment method, sent to the backend to charge it.
     */
    public abstract String getNonce();
}
