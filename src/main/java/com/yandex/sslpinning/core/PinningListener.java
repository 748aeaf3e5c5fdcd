/*
 * Callback for a chain the checks refuse; it is handed a TrustIssue that describes the chain.
 */
package com.yandex.sslpinning.core;

/**
 * Told of a chain that the pins do not allow; the connection waits until the issue is trusted or
 * not trusted.
 */
public interface PinningListener {

    void onTrustIssue(TrustIssue issue);
}
