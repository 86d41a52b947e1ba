/*
 * Response that holds an array of PaymentMethod; the constructor stores the array reference
 * directly and is visible only inside this package.
 */
package com.garnotec.wireleanelib.app.account;

import com.garnotec.wireleanelib.data.account.PaymentMethod;

public class PaymentMethodsResponse extends AccountServiceResponse {

    public final PaymentMethod[] paymentMethods;

    PaymentMethodsResponse(PaymentMethod[] paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
}
