/*
 * Builds the black, white and trust certificate containers over one shared MemoryPinStorage, each
 * with its own type string. All three therefore live in the same in-memory map and share one
 * last-modified time.
 */
package com.yandex.sslpinning.core;

class MemoryPinsContainer implements PinsContainer {

    private final StorageCertificateContainer mBlackContainer;
    private final StorageCertificateContainer mWhiteContainer;
    private final StorageCertificateContainer mTrustContainer;

    MemoryPinsContainer() {
        MemoryPinStorage memoryPinStorage = new MemoryPinStorage();
        mBlackContainer = new StorageCertificateContainer(memoryPinStorage, "BLACK");
        mWhiteContainer = new StorageCertificateContainer(memoryPinStorage, "WHITE");
        mTrustContainer = new StorageCertificateContainer(memoryPinStorage, "TRUST");
    }

    @Override
    public StorageCertificateContainer getBlackContainer() {
        return mBlackContainer;
    }

    @Override
    public StorageCertificateContainer getWhiteContainer() {
        return mWhiteContainer;
    }

    @Override
    public StorageCertificateContainer getTrustContainer() {
        return mTrustContainer;
    }
}
