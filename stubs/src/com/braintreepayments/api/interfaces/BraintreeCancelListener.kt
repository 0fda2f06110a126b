// Stands in for Braintree's BraintreeCancelListener (billing): an activity that implements it is told
// when a payment was not made.
package com.braintreepayments.api.interfaces

interface BraintreeCancelListener {
    fun onCancel(requestCode: Int)
}
