// Stands in for Braintree's PayPalRequest (billing).
package com.braintreepayments.api.models

class PayPalRequest(val amount: String)
