// Stand-in for Braintree drop-in's payment screen, because billing through Braintree is not done
// here. It shows nothing and answers RESULT_CANCELED at once: the payment is not made.
// Needs a manifest entry: <activity android:name="com.braintreepayments.api.BraintreePaymentActivity"/>
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Bundle;

public class BraintreePaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
