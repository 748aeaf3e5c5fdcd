/*
 * Receives either the acquired token or notice that the request was cancelled.
 */
package com.yandex.auth.payment;

/**
 * Implemented by the activity or fragment that asks for a payment token.
 */
public interface PaymentTokenListener {

    void paymentTokenAcquired(String token);

    void paymentTokenCancelled();
}
