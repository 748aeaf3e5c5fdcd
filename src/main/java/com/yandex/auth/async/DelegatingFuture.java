/*
 * AccountManagerFuture handed out before the real one exists. Callers block on this object's
 * monitor until setDelegate installs the delegate and wakes them, and the remaining time budget is
 * then passed on to the delegate. Cancelling before a delegate is set only records a flag, and
 * that flag still makes later waits fail.
 */
package com.yandex.auth.async;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DelegatingFuture<T> implements AccountManagerFuture<T> {

  private boolean cancelled;

  private AccountManagerFuture<T> delegate;

  public final synchronized void setDelegate(AccountManagerFuture<T> delegate) {
    this.delegate = delegate;
    notifyAll();
  }

  @Override
  public final boolean cancel(boolean mayInterruptIfRunning) {
    if (delegate == null) {
      cancelled = true;
      return true;
    } else {
      return delegate.cancel(mayInterruptIfRunning);
    }
  }

  @Override
  public final boolean isCancelled() {
    return cancelled || (delegate != null && delegate.isCancelled());
  }

  @Override
  public final boolean isDone() {
    return delegate != null && delegate.isDone();
  }

  private void checkCancelled() throws OperationCanceledException {
    if (isCancelled()) {
      throw new OperationCanceledException();
    }
  }

  /**
   * A null or zero timeout means wait without limit, so getResult(0, unit) behaves like
   * getResult(). There is a single wait; if no delegate has arrived after it, the call fails as
   * cancelled. Time spent waiting comes off the budget: with 5 s and a delegate after 2 s, the
   * delegate gets 3000 ms, and a used-up budget fails before the delegate is asked. The monitor
   * stays held while the delegate blocks.
   */
  @SuppressWarnings("all")
  private synchronized T waitForResult(Long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
    final Date begin = new Date();
    checkCancelled();

    long timeoutMillis = 0L;
    if (timeout != null && unit != null) {
      timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
    }

    if (delegate == null) {
      try {
        wait(timeoutMillis);
      } catch (InterruptedException e) {
        throw new OperationCanceledException();
      }
    }

    Date finish = new Date();
    long elapsedMillis = finish.getTime() - begin.getTime();

    checkCancelled();

    if (delegate == null) {
      throw new OperationCanceledException();
    }

    final T authBundle;

    if (timeoutMillis == 0L) {
      authBundle = delegate.getResult();
    } else {
      if (timeoutMillis <= elapsedMillis) {
        throw new OperationCanceledException();
      }

      authBundle = delegate.getResult(timeoutMillis - elapsedMillis, TimeUnit.MILLISECONDS);
    }

    return authBundle;
  }

  @Override
  public final T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
    return waitForResult(null, null);
  }

  @Override
  public final T getResult(long time, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
    return waitForResult(time, unit);
  }

}
