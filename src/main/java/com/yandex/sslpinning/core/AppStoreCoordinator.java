package com.yandex.sslpinning.core;

/**
 * <p>
 * Class is responsible for providing black, white and trust
 * containers kept in memory.
 */
class AppStoreCoordinator implements PinsContainer {

    private final PinsContainer mPinsContainer;

    public AppStoreCoordinator() {
        mPinsContainer = new MemoryPinsContainer();
    }

    @Override
    public StorageCertificateContainer getBlackContainer() {
        return mPinsContainer.getBlackContainer();
    }

    @Override
    public StorageCertificateContainer getWhiteContainer() {
        return mPinsContainer.getWhiteContainer();
    }

    @Override
    public StorageCertificateContainer getTrustContainer() {
        return mPinsContainer.getTrustContainer();
    }
}
