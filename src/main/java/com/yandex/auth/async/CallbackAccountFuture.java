/*
 * Runs a Callable as a FutureTask while exposing it as an AccountManagerFuture. When the task
 * finishes, is cancelled or fails, done() posts the account callback to the supplied handler, or
 * to a handler on the main looper when none is given. getResult blocks through waitForResult,
 * which turns Future exceptions into the account manager's checked exceptions.
 */
package com.yandex.auth.async;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("all")
public final class CallbackAccountFuture<T> extends FutureTask<T> implements AccountManagerFuture<T> {

  private Handler handler;
  private AccountManagerCallback<T> callback;

  private Handler mainHandler;

  public CallbackAccountFuture(Context context,
                               AccountManagerCallback<T> callback,
                               Handler handler,
                               Callable<T> callable) {
    super(callable);

    this.handler = handler;
    this.callback = callback;

    // Built eagerly from the context's main looper so done() always has a fallback handler;
    // context must be non-null.
    this.mainHandler = new Handler(context.getMainLooper());
  }

  /**
   * A null timeout waits without limit. Cancellation, timeout and interruption all surface as
   * OperationCanceledException. An ExecutionException is unwrapped: IOException and
   * AuthenticatorException pass through, UnsupportedOperationException becomes
   * AuthenticatorException, unchecked exceptions and errors are rethrown, and any other cause is
   * wrapped in IllegalStateException.
   */
  private T waitForResult(Long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
    try {
      if (timeout == null) {
        return get();
      } else {
        return get(timeout, unit);
      }
    } catch (CancellationException e) {
      throw new OperationCanceledException();
    } catch (TimeoutException e) {
      throw new OperationCanceledException();
    } catch (InterruptedException e) {
      throw new OperationCanceledException();
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      } else if (cause instanceof UnsupportedOperationException) {
        throw new AuthenticatorException(cause);
      } else if (cause instanceof AuthenticatorException) {
        throw (AuthenticatorException) cause;
      } else if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      } else if (cause instanceof Error) {
        throw (Error) cause;
      } else {
        throw new IllegalStateException(cause);
      }
    } finally {
      // Cancels the task on every exit. After a normal result this has no effect, but after a
      // timeout or an interrupt it stops the task that is still running.
      cancel(true);
    }
  }

  @Override
  protected final void done() {
    super.done();

    if (callback != null) {
      Handler handler = this.handler == null ? mainHandler : this.handler;
      handler.post(new CallbackRunnable(callback, this));
    }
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
