/*
 * Turns a chain that the white list does not accept into a TrustIssue, hands it to the registered
 * listeners and blocks the calling thread until a listener answers or 30 seconds pass.
 * notifyListeners holds one lock for the whole round, so issues are handled one at a time.
 * trustChain and notTrustChain take a second lock, which owns the wait condition, and wake the
 * waiting thread. Trusting a chain adds its first certificate to the white container, so the same
 * leaf passes the check next time.
 */
package com.yandex.sslpinning.core;

import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class MessageManager {

    private static final String TAG = MessageManager.class.getSimpleName();

    private StorageCertificateContainer mWhiteListContainer;
    private CertificateChainVerifier mWhiteListVerifier;

    private ArrayList<PinningListener> mPinningListeners = new ArrayList<>();
    private TrustIssue mCurrentIssue;

    private final Lock mWaitIssueLock;
    private final Lock mWaitToNotifyLock;
    private final Condition mWaitingResolve;

    MessageManager(StorageCertificateContainer whiteContainer) {
        this.mWhiteListContainer = whiteContainer;
        this.mWhiteListVerifier = new LeafCertificateChainVerifier(whiteContainer);
        this.mWaitIssueLock = new ReentrantLock();
        this.mWaitToNotifyLock = new ReentrantLock();
        this.mWaitingResolve = mWaitIssueLock.newCondition();
    }

    synchronized void addPinningListener(PinningListener pinningListener) {
        mPinningListeners.add(pinningListener);
    }

    synchronized boolean removePinningListener(PinningListener pinningListener) {
        return mPinningListeners.remove(pinningListener);
    }

    void notifyListeners(X509Certificate[] chain) {
        mWaitToNotifyLock.lock();
        try {
            // A chain that the white-list verifier accepts raises no issue and never blocks.
            if (containsLeaf(chain)) {
                return;
            }
            TrustIssue trustIssue = new TrustIssue(this, chain);
            mCurrentIssue = trustIssue;
            // With no listener registered, the call returns at once, since nobody could resolve
            // the issue.
            if (sendIssue(trustIssue)) {
                Log.i(TAG, "waiting for trust issue resolve");
                waitForResolving();
            }
        } finally {
            mWaitToNotifyLock.unlock();
        }
    }

    private boolean sendIssue(TrustIssue trustIssue) {
        boolean issueSent = false;
        ArrayList<PinningListener> listeners;
        synchronized (this) {
            // Listeners are copied under the monitor and called outside it, so a callback may add
            // or remove listeners without disturbing the loop.
            listeners = new ArrayList<>(mPinningListeners);
        }
        for (PinningListener listener : listeners) {
            listener.onTrustIssue(trustIssue);
            issueSent = true;
        }
        return issueSent;
    }

    void trustChain(TrustIssue trustIssue) {
        X509Certificate[] chain = trustIssue.getUntrustedChain();
        // The condition can only be signalled while its lock is held.
        mWaitIssueLock.lock();
        try {
            mWhiteListContainer.addCertificate(chain[0]);
            resolveCurrentIssue(trustIssue);
        } finally {
            mWaitIssueLock.unlock();
        }
    }

    void notTrustChain(TrustIssue trustIssue) {
        mWaitIssueLock.lock();
        try {
            resolveCurrentIssue(trustIssue);
        } finally {
            mWaitIssueLock.unlock();
        }
    }

    private void resolveCurrentIssue(TrustIssue trustIssue) {
        // An answer for an older issue, whose id is below the current one, wakes nobody. With no
        // current issue, any answer signals.
        if (mCurrentIssue == null || trustIssue.getId() >= mCurrentIssue.getId()) {
            Log.i(TAG, "trust issue has been resolved");
            mWaitingResolve.signalAll();
        }
    }

    private void waitForResolving() {
        mWaitIssueLock.lock();
        try {
            // An interrupt skips setResolved, so the loop goes back to waiting.
            while (!mCurrentIssue.isResolved()) {
                try {
                    // the issue counts as resolved after a signal or a 30 s timeout
                    mWaitingResolve.await(30000L, TimeUnit.MILLISECONDS);
                    mCurrentIssue.setResolved();
                } catch (InterruptedException ignored) {

                }
            }
        } finally {
            mWaitIssueLock.unlock();
        }
    }

    private boolean containsLeaf(X509Certificate[] chain) {
        return mWhiteListVerifier.verifyChain(chain);
    }

}
