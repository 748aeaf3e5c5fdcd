/*
 * Loads the list of social login providers and their icons off the main thread, caches them and
 * notifies registered callbacks. getProviders returns the cached list only when it was fetched
 * from the current providers URL; otherwise it starts at most one fetch and returns null. The
 * background task downloads the providers JSON. It then either restores the icons through
 * AvatarCache or downloads one image, crops it and saves the icons. On the main thread the result
 * is stored on the loader, the shared listener collection is notified, and both the running task
 * and the listeners are cleared.
 */
package com.yandex.auth.social;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.R;
import com.yandex.auth.reg.data.ResponseStatus;
import com.yandex.auth.reg.data.SocialProvidersResponse;
import com.yandex.auth.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public final class ProvidersLoader {

    /**
     * Soft, so the loader can be reclaimed under memory pressure; nothing in this class sets or
     * reads it.
     */
    public static SoftReference<ProvidersLoader> instanceRef;
    Context context;
    Collection<SocialAccount> providers;
    /**
     * Holds the URL the cached providers came from; it is compared with getProvidersUrl, so a
     * changed social base URL makes the cache stale.
     */
    String providersVersion;
    /**
     * Non-null only while a fetch runs, and cleared in onPostExecute; this is what lets
     * getProviders start the next fetch.
     */
    ProvidersFetchTask fetchTask;
    /**
     * The running task holds this same collection by reference and clears it after notifying, so
     * each callback fires for one fetch only and must be added again for later ones.
     */
    public Collection<ProvidersCallback> listeners = new ArrayList<ProvidersCallback>();

    public ProvidersLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public final void addListener(ProvidersCallback listener) {
        this.listeners.add(listener);
    }

    public final Collection<SocialAccount> getProviders() {
        boolean idle;

        // A usable cache needs both a list and a matching URL; after a base URL change the old
        // list is ignored even though it is non-null.
        idle = this.getProvidersUrl().equals(this.providersVersion) && this.providers != null;

        // Start loading when nothing is cached and no load is running
        if (!idle && this.fetchTask == null) {
            this.fetch();
        }

        // Null means the list is loading or the last fetch failed; callers learn the result
        // through their listeners.
        return idle ? this.providers : null;
    }

    public final void fetch() {
        // Overwrites fetchTask without cancelling a task already running; getProviders only calls
        // this when none is running.
        this.fetchTask = new ProvidersFetchTask(this.listeners);
        this.fetchTask.execute();
    }

    final String getProvidersUrl() {
        return this.context.getString(R.string.social_base_url) + "/providers2.json";
    }

    final class ProvidersFetchTask extends AsyncTask<Void, Void, SocialProvidersResponse> {

        private Collection<ProvidersCallback> listeners;
        /**
         * Explicit outer reference, so onPostExecute can write the results back into the loader.
         */
        private ProvidersLoader owner = ProvidersLoader.this;

        public ProvidersFetchTask(Collection<ProvidersCallback> listeners) {
            this.listeners = listeners;
        }

        private SocialProvidersResponse fetchProviders() {
            SocialProvidersResponse response;

            try {
                final String url = ProvidersLoader.this.getProvidersUrl();
                final HttpGet httpRequest = new HttpGet(url);
                final HttpClient client = new DefaultHttpClient();
                final HttpResponse httpResponse = client.execute(httpRequest);

                InputStream inputStream;
                String json;
                inputStream = httpResponse.getEntity().getContent();
                json = IoUtils.readStream(inputStream);

                Resources resources = context.getResources();
                final DisplayMetrics metrics = resources.getDisplayMetrics();
                // The icon size follows screen density; a size of 48 gives the style "flat48",
                // which is passed to both the response parser and AvatarCache.
                final AvatarSize avatarSize = new AvatarSize(metrics.densityDpi);
                final String style = "flat" + avatarSize.size;
                final int size = avatarSize.size;

                // A JSONException here or in the cache steps below turns the whole result into
                // PARSE_ERROR.
                response = new SocialProvidersResponse(json, style, url);

                final Collection<SocialAccount> providers = response.providers;

                AvatarCache avatarCache;
                // The cache gets the raw JSON and the style together with the parsed providers.
                avatarCache = new AvatarCache(context, providers, json, style);

                // Icons are downloaded as one image and cut per provider
                if (!avatarCache.loadImages()) {
                    final HttpGet httpRequest2 = new HttpGet(response.iconUrl);
                    final HttpClient client2 = new DefaultHttpClient();
                    final HttpResponse httpResponse2 = client2.execute(httpRequest2);

                    InputStream inputStream2;
                    inputStream2 = httpResponse2.getEntity().getContent();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream2);

                    // Each provider's tile is cut at the same density-based size that was used to
                    // pick the style.
                    AuthHelper.cropBitmapTiles(providers, bitmap, size);

                    avatarCache.saveImages();
                }
            } catch (IllegalStateException e) {
                // Any failure, even one during the icon download after the JSON parsed, discards
                // the parsed providers and returns only a status.
                return new SocialProvidersResponse(ResponseStatus.ERROR);
            } catch (JSONException e) {
                return new SocialProvidersResponse(ResponseStatus.PARSE_ERROR);
            } catch (IOException e) {
                return new SocialProvidersResponse(ResponseStatus.NETWORK_ERROR);
            }

            return response;
        }

        @Override
        protected final SocialProvidersResponse doInBackground(Void[] params) {
            return this.fetchProviders();
        }

        @Override
        protected final void onPostExecute(SocialProvidersResponse response) {
            // Runs on the main thread, so the loader's fields are written only there.
            if (response.getStatus() == ResponseStatus.OK) {
                this.owner.providers = response.providers;
                // providersVersion is what getProviders compares with the current URL to decide
                // whether the cache is valid.
                this.owner.providersVersion = response.returnUrl;

                for (ProvidersCallback listener : this.listeners) {
                    listener.onProvidersLoaded(this.owner);
                }
            } else {
                for (ProvidersCallback listener : this.listeners) {
                    listener.onProvidersFailed(response);
                }
            }

            // Cleared only after notifying, so a getProviders call made from inside a callback
            // still sees a running task and does not start another fetch.
            this.owner.fetchTask = null;
            // This also empties the loader's own listeners, since it is the same collection.
            this.listeners.clear();
        }
    }
}
