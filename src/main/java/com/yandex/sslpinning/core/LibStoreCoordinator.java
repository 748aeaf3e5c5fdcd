/*
 * Chooses the pin containers and the update manager for one configuration, then serves container
 * lookups and update requests through them. Memory-only mode uses a new in-memory container and
 * builds its own update manager. File mode uses a custom-url container or the shared one. It also
 * uses a shared update manager unless the url or the timeout is custom. Both update methods do
 * nothing when pins updating is disabled.
 */
package com.yandex.sslpinning.core;

import com.yandex.sslpinning.core.tinynet.NetworkHandler;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * <p>
 * Class is responsible for providing black, white and trust
 * containers and for triggering their updates.
 */
class LibStoreCoordinator implements PinsContainer {

    private PinsContainer mPinsContainer;
    private UpdateManager mUpdateManager;
    private final TrustConfiguration mTrustConfiguration;

    LibStoreCoordinator(TrustContext trustContext, TrustConfiguration trustConfiguration) {
        mTrustConfiguration = trustConfiguration;

        if (mTrustConfiguration.isMemoryOnlyStorageUsed()) {
            initializeMemoryMode(trustContext,
                    trustConfiguration
            );
        } else {
            initializeFileMode(trustContext,
                    trustConfiguration
            );
        }
        // The manager is left null when pins updating is disabled, so the uuid provider is only
        // set when one exists.
        if (mUpdateManager != null) {
            mUpdateManager.setUuidProvider(mTrustConfiguration.getUuidProvider());
        }
    }

    /**
     * Requests a pins update after a pin error if pins updating is enabled.
     *
     * @return result of the update manager, false if pins updating is disabled.
     */
    boolean updateOnPinErrorIfNeeded() {
        boolean pending = false;
        if (mTrustConfiguration.isPinsUpdatingEnabled()) {
            // Relies on a manager being assigned whenever updating is enabled; both init paths
            // assign one in that case.
            pending = mUpdateManager.updateOnPinErrorIfNeeded();
        }
        return pending;
    }

    /**
     * Initiates a scheduled pins update if pins updating is enabled.
     */
    void updateOnScheduleIfNeeded() {
        if (mTrustConfiguration.isPinsUpdatingEnabled()) {
            mUpdateManager.updateOnScheduleIfNeeded();
        }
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

    private void initializeMemoryMode(TrustContext trustContext,
                                      TrustConfiguration trustConfiguration) {
        final boolean isCustomUpdateUrl = TrustUtil.isCustomUpdateUrl(trustConfiguration);
        final boolean isManagerNeededToUpdatePins = trustConfiguration.isPinsUpdatingEnabled();

        // Memory mode never uses the shared container; each coordinator gets its own.
        mPinsContainer = new MemoryPinsContainer();

        if (isManagerNeededToUpdatePins) {
            NetworkHandler networkHandler;

            if (isCustomUpdateUrl) {
                networkHandler = createNetworkHandler(trustContext, trustConfiguration);
            } else {
                // Without a custom url the shared handler is reused, but the manager is still
                // built per instance over this coordinator's container.
                networkHandler = SharedComponentProvider.getSharedNetworkHandler(trustContext);
            }

            mUpdateManager = new UpdateManager(
                    trustContext, mPinsContainer, networkHandler, trustConfiguration
            );
        }
    }

    private void initializeFileMode(TrustContext trustContext,
                                    TrustConfiguration trustConfiguration) {
        final boolean isCustomUpdateUrl = TrustUtil.isCustomUpdateUrl(trustConfiguration);
        final boolean isCustomUpdateTime = TrustUtil.isCustomUpdateTimeout(trustConfiguration);
        // A custom url or a custom timeout forces a private manager. For example, the default url
        // with a custom timeout keeps the shared container but still gets its own manager.
        final boolean isCustomManager = isCustomUpdateTime || isCustomUpdateUrl;
        final boolean isManagerNeededToUpdatePins = trustConfiguration.isPinsUpdatingEnabled();

        if (isCustomUpdateUrl) {
            try {
                mPinsContainer = new CustomPinsContainer(
                        trustContext,
                        trustConfiguration.getUpdatePinsUrl()
                );
            } catch (IOException ignored) {
                // If the custom-url container cannot be opened, falls back to in-memory pins
                // instead of failing construction.
                mPinsContainer = new MemoryPinsContainer();
            }
        } else {
            mPinsContainer = SharedComponentProvider.getSharedPinsContainer(trustContext);
        }

        if (isManagerNeededToUpdatePins) {
            if (isCustomManager) {
                NetworkHandler networkHandler = createNetworkHandler(trustContext, trustConfiguration);
                mUpdateManager = new UpdateManager(trustContext, mPinsContainer, networkHandler, trustConfiguration);
            } else {
                // Reached only when neither the url nor the timeout is custom, so the container
                // here is the shared one as well.
                mUpdateManager = SharedComponentProvider.getSharedUpdateManager(trustContext);
            }
        }
    }

    private NetworkHandler createNetworkHandler(TrustContext trustContext,
                                                TrustConfiguration trustConfiguration) {
        final boolean isCustomUpdateUrl = TrustUtil.isCustomUpdateUrl(trustConfiguration);
        NetworkHandler networkHandler = null;

        try {
            if (isCustomUpdateUrl) {
                // handler bound to the certificates of the custom update url
                networkHandler = trustContext.createNetworkHandler(
                        trustConfiguration.getUpdateUrlCertificates());
            } else {
                // Without a custom url the handler carries no url certificates; this branch is
                // taken when only the timeout is custom.
                networkHandler = trustContext.createNetworkHandler();
            }
        } catch (GeneralSecurityException | IOException ignored) {
            // no network handler will be created
        }

        // After a security or IO error this is null, and that null is what UpdateManager receives.
        return networkHandler;
    }
}
