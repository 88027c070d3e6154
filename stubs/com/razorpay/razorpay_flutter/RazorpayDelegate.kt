// Stand-in for Razorpay's Flutter plugin delegate, a billing service: it records payment results and answers unpaid.
package com.razorpay.razorpay_flutter

class RazorpayDelegate {
    val messages = ArrayList<String>()

    /** Always false here; only a test may set it. */
    var paid = false

    companion object {
        /** Takes a payment callback's [message]; the answer stays unpaid. */
        fun a(delegate: RazorpayDelegate, message: String) {
            delegate.messages.add(message)
        }
    }
}
