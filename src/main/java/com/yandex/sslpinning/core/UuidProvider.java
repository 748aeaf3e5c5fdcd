/*
 * Supplies an optional identifier, and a null return means the update request leaves it out.
 */
package com.yandex.sslpinning.core;

/**
 * Provides to SslPinning the session uuid sent with pin-list updates.
 */
public interface UuidProvider {

    String getUuid();
}
