// Stands in for Braintree's PayPal (billing): there is no PayPal here, so a payment never completes and
// nothing is ever paid. It answers unpaid: the activity's BraintreeCancelListener hears a cancel.
package com.braintreepayments.api

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.braintreepayments.api.interfaces.BraintreeCancelListener
import com.braintreepayments.api.models.PayPalRequest

object PayPal {

    private const val PAYPAL_REQUEST_CODE = 13591

    @JvmStatic
    fun requestOneTimePayment(fragment: BraintreeFragment?, request: PayPalRequest) {
        Log.w("PayPal", "No PayPal here: the payment of " + request.amount + " is not made")
        val listener = fragment?.activity as? BraintreeCancelListener ?: return
        Handler(Looper.getMainLooper()).post { listener.onCancel(PAYPAL_REQUEST_CODE) }
    }
}
