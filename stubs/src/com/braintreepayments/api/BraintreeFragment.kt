// Stands in for Braintree's BraintreeFragment (billing): no payment is ever made through it.
package com.braintreepayments.api

import androidx.appcompat.app.AppCompatActivity

class BraintreeFragment private constructor() {

    companion object {
        @JvmStatic
        fun newInstance(activity: AppCompatActivity, authorization: String): BraintreeFragment = BraintreeFragment()
    }
}
