package com.yandex.sslpinning.core;

import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents information about potentially problem connection
 * <p/>
 * It contains an chain of X509Certificates and a pair of methods for
 * making decision about trusting the chain for current session
 */
public class TrustIssue {

  /**
   * Shared across all issues so each id is unique within the process; the first issue gets 1.
   */
  private static final AtomicInteger sNumber = new AtomicInteger(0);
  private X509Certificate[] mChain;
  private MessageManager mMessageManager;
  private boolean mIsResolved;
  private int mId = sNumber.incrementAndGet();

  TrustIssue(MessageManager messageManager, X509Certificate[] untrustedChain) {
    mMessageManager = messageManager;
    mChain = untrustedChain;
    mIsResolved = false;
  }

  /**
   * @return unique identifier of the issue
   */
  public int getId() {
    return mId;
  }

  /**
   * @return chain that is potentially corrupted by attacker
   */
  public X509Certificate[] getUntrustedChain() {
    // A copy is returned so callers cannot alter the stored array itself; the certificates are
    // shared.
    return mChain.clone();
  }

  /**
   * Makes decision about trusting the chain for current session
   * <p/>
   * Calling this method the developer makes decision, that this chain has
   * correct and does not threaten security
   */
  public void trust() {
    // Only the first decision counts; later trust() or notTrust() calls are ignored. The check is
    // not synchronized.
    if (!mIsResolved) {
      mMessageManager.trustChain(this);
      setResolved();
    }
  }

  /**
   * Makes decision about rejecting the chain for current session
   */
  public void notTrust() {
    if (!mIsResolved) {
      mMessageManager.notTrustChain(this);
      setResolved();
    }
  }

  /**
   * @return {@code true} if a decision about the chain has been made, {@code false} otherwise
   */
  public boolean isResolved() {
    return mIsResolved;
  }

  void setResolved() {
    mIsResolved = true;
  }
}
