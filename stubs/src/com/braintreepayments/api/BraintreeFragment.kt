// Stands in for Braintree's BraintreeFragment (billing): no payment is ever made through it. It keeps
// the activity, whose listeners hear the payment's answer.
package com.braintreepayments.api

import androidx.appcompat.app.AppCompatActivity

class BraintreeFragment private constructor(internal val activity: AppCompatActivity) {

    companion object {
        @JvmStatic
        fun newInstance(activity: AppCompatActivity, authorization: String): BraintreeFragment = BraintreeFragment(activity)
    }
}
