// Stands in for Braintree's PayPal (billing): there is no PayPal here, so a payment never completes and
// nothing is ever paid.
package com.braintreepayments.api

import android.util.Log
import com.braintreepayments.api.models.PayPalRequest

object PayPal {

    @JvmStatic
    fun requestOneTimePayment(fragment: BraintreeFragment?, request: PayPalRequest) {
        Log.w("PayPal", "No PayPal here: the payment of " + request.amount + " is not made")
    }
}
