/*
 * Background task that fetches the subscription state of one account for a numeric service id,
 * using parameters built from the config, and returns the fetcher's result turned into a bundle by
 * AuthHelper.
 */
package com.yandex.auth.core;

import android.accounts.Account;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.authenticator.subscription.SubscriptionFetcher;
import com.yandex.auth.authenticator.subscription.SubscriptionParams;
import com.yandex.auth.authenticator.subscription.SubscriptionUtils;

import java.util.concurrent.Callable;

final class SubscriptionTask implements Callable {
	private Account account;
	private int serviceId;
	private AmConfig config;
	
	SubscriptionTask(Account account, int serviceId, AmConfig config) {
		this.account = account;
		this.serviceId = serviceId;
		this.config = config;
	}
	
	@Override
	public final Object call() throws Exception {
		SubscriptionUtils subscriptionUtils = new SubscriptionUtils();
		Account account = this.account;
		int serviceId = this.serviceId;
		AmConfig config = this.config;
		SubscriptionParams subscriptionParams = new SubscriptionParams(config);
		SubscriptionFetcher subscriptionFetcher = new SubscriptionFetcher(subscriptionParams);
		// Success and failure are not handled separately here; whatever the fetcher returns goes
		// through the same conversion.
		return AuthHelper.createAuthBundle(subscriptionFetcher.fetchSubscription(account, serviceId));
	}
}
