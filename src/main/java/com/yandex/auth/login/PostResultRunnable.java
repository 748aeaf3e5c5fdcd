/*
 * Runs on the main thread to tell the password presenter's target fragment that the login has
 * finished.
 */
package com.yandex.auth.login;

final class PostResultRunnable implements Runnable {
    private PasswordLoginPresenter owner;

    PostResultRunnable(PasswordLoginPresenter passwordLoginPresenter) {
        owner = passwordLoginPresenter;
    }

    @Override
    public final void run() {
        owner.notifyTargetFinished();
    }
}
