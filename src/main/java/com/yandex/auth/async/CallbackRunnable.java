/*
 * Binds an account callback to its future so it can be posted to a Handler; run() invokes the
 * callback with that future.
 */
package com.yandex.auth.async;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;

final class CallbackRunnable implements Runnable {

  private AccountManagerCallback callback;
  private AccountManagerFuture future;

  CallbackRunnable(AccountManagerCallback callback, AccountManagerFuture future) {
    this.callback = callback;
    this.future = future;
  }

  @Override
  public final void run() {
    callback.run(future);
  }

}
