/*
 * Starts a one-time PayPal payment for an order as soon as it is constructed. init asks the back
 * office for a client token. When the callback gets a String other than "error", it creates a
 * Braintree fragment on the main activity and requests payment of the order total. For any other
 * response nothing happens.
 */
package pt.aldalor.apic.payments

import androidx.appcompat.app.AppCompatActivity

import com.braintreepayments.api.BraintreeFragment
import com.braintreepayments.api.PayPal
import com.braintreepayments.api.models.PayPalRequest

import pt.aldalor.apic.App
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.services.Listener

class PaypalPayment(val order: Order) {
    /**
     * This stays null until a usable token arrives and is set only in the callback.
     */
    protected var mBraintreeFragment: BraintreeFragment? = null;

    init {
        App.instance.backOffice.getClientTokenHandler(object : Listener<Any> {
            override fun onResponse(o: Any?) {
                if (o != null && o is String && o != "error") {
                    mBraintreeFragment = BraintreeFragment.newInstance(App.instance.mainActivity as AppCompatActivity, o);
                    // The total goes through Float to a String, so a total of 10 becomes "10.0".
                    PayPal.requestOneTimePayment(mBraintreeFragment, getPayPalRequest(order.getTotal().toFloat().toString()));
                }
            }
        });
    }

    private fun getPayPalRequest(amount: String): PayPalRequest {
        return PayPalRequest(amount)
    }
}
