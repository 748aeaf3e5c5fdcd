package com.yandex.auth.payment;

import com.yandex.auth.login.AuthToken;

import java.util.Collection;

/**
 * Storage mechanism for keeping tokens per user.
 */
public interface TokenStore {
    /**
     * Stores a token under the given account, keyed by the token's client ID.
     */
    void saveToken(AuthToken token, String account);

    /**
     * Returns only tokens for this account and client ID that have not yet expired; empty when
     * none match.
     */
    Collection<AuthToken> loadTokens(String account, String clientId);
}
