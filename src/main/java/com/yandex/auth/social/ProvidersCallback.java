/*
 * Notified once per fetch: with the loader on success, or with the failed response otherwise.
 */
package com.yandex.auth.social;

import com.yandex.auth.reg.data.SocialProvidersResponse;

public interface ProvidersCallback {

    public void onProvidersLoaded(ProvidersLoader loader);

    public void onProvidersFailed(SocialProvidersResponse response);
}
