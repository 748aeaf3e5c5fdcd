/*
 * Runs server checks in a fixed order: refresh the library pins if due, then the black lists, the
 * app white list, the pin lists and finally the system chain check. The app's lists come from
 * AppStoreCoordinator and are exposed through the getters; the library's come from
 * LibStoreCoordinator and are updated from the network. Listeners are told of a refused chain
 * through MessageManager before the final exception.
 */
package com.yandex.sslpinning.core;

import android.content.Context;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Checks a server chain against the black, white and pin lists of the app and of the library.
 * A black-listed chain is refused; a white-listed leaf is accepted; otherwise the chain must be
 * trusted by the system and, once any pins are known, hold a pinned key. A chain that the pins
 * refuse asks for a pin update and goes to the listeners, whose answer decides.
 */
public class PinningTrustManager implements X509PinningTrustManager {

    private final LibStoreCoordinator mLibStore;
    private final AppStoreCoordinator mAppStore = new AppStoreCoordinator();
    private final ListsVerifier mLibVerifier;
    private final ListsVerifier mAppVerifier;
    private final SystemChainVerifier mSystemVerifier;
    private final MessageManager mMessageManager;

    public PinningTrustManager(Context context, TrustConfiguration trustConfiguration) throws NoSuchAlgorithmException {
        mLibStore = new LibStoreCoordinator(new TrustContext(context), trustConfiguration);
        mLibVerifier = new LibListsVerifier(mLibStore);
        mAppVerifier = new AppListsVerifier(mAppStore);
        try {
            mSystemVerifier = new SystemChainVerifier();
        } catch (KeyStoreException e) {
            throw new NoSuchAlgorithmException(e);
        }
        // MessageManager gets the app white container, the same one that is checked again after
        // listeners are notified.
        mMessageManager = new MessageManager(mAppStore.getWhiteContainer());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not checked");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Runs first, so every connection gives a stale library list a chance to be refreshed.
        mLibStore.updateOnScheduleIfNeeded();
        // A match in either black list skips every other step and throws; the library white list
        // is never consulted here.
        if (!mAppVerifier.verifyBlackList(chain) && !mLibVerifier.verifyBlackList(chain)) {
            if (mAppVerifier.verifyWhiteList(chain)) {
                return;
            }
            boolean pinned = mAppVerifier.verifyPinList(chain) || mLibVerifier.verifyPinList(chain);
            // With no pins in either trust container, the pin step is waived and only the system
            // check decides. With pins that don't match, a library update is requested and the
            // chain goes on to the listeners.
            if (!pinned && !hasPins()) {
                pinned = true;
            } else if (!pinned) {
                mLibStore.updateOnPinErrorIfNeeded();
            }
            if (pinned && mSystemVerifier.verifyChain(chain)) {
                return;
            }
            // Listeners hear of every chain that fails the pin or system check, and the white list
            // is checked again afterwards, so a chain added to it by then is accepted.
            mMessageManager.notifyListeners(chain);
            if (mAppVerifier.verifyWhiteList(chain)) {
                return;
            }
        }
        throw new CertificatePinningException(new TrustIssue(mMessageManager, chain));
    }

    private boolean hasPins() {
        return !mAppStore.getTrustContainer().getPins().isEmpty() || !mLibStore.getTrustContainer().getPins().isEmpty();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystemVerifier.getAcceptedIssuers();
    }

    @Override
    public void addPinningListener(PinningListener listener) {
        mMessageManager.addPinningListener(listener);
    }

    @Override
    public boolean removePinningListener(PinningListener listener) {
        return mMessageManager.removePinningListener(listener);
    }

    @Override
    public CertificateContainer getPinListContainer() {
        return mAppStore.getTrustContainer();
    }

    @Override
    public CertificateContainer getWhiteListContainer() {
        return mAppStore.getWhiteContainer();
    }

    @Override
    public CertificateContainer getBlackListContainer() {
        return mAppStore.getBlackContainer();
    }
}
