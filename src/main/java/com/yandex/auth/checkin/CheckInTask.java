/*
 * Runnable queued by CheckInCallback with an account and its fresh token. It builds a state from
 * the token's hash with no check-in time, then hands it to checkInIfNeeded, so only the hash is
 * ever stored and never the token itself.
 */
package com.yandex.auth.checkin;

final class CheckInTask implements Runnable {
    private String accountName;
    private String accountType;
    private String token;

    CheckInTask(final String accountName, final String accountType, final String token) {
        this.accountName = accountName;
        this.accountType = accountType;
        this.token = token;
    }

    @Override
    public final void run() {
        CheckInState state = new CheckInState();
        state.accountName = accountName;
        state.accountType = accountType;
        // The token must be non-null; CheckInCallback only creates this task once all three values
        // are non-null.
        state.tokenHash = token.hashCode();

        CheckInCommand.checkInIfNeeded(state);
    }
}
