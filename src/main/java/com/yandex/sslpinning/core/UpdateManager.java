/*
 * Requests go out through the shared NetworkHandler. update() sets a pending flag under the object
 * lock, and both the success listener and the error listener clear it through finished(). On
 * success the trust and black containers are rewritten and the trust container's timestamp is
 * renewed; the schedule check measures age from that timestamp.
 */
package com.yandex.sslpinning.core;

import android.util.Log;

import com.yandex.sslpinning.core.tinynet.NetworkError;
import com.yandex.sslpinning.core.tinynet.NetworkHandler;
import com.yandex.sslpinning.core.tinynet.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the library's pin lists from the update server, once they are older than the refresh
 * timeout or after a pin error, one request at a time. The answer is a JSON object whose "trust"
 * and "black" arrays of pins replace the lists.
 */
class UpdateManager {

    private static final String TAG = UpdateManager.class.getSimpleName();

    private final TrustContext mTrustContext;
    private final PinsContainer mPinsContainer;
    private final NetworkHandler mNetworkHandler;
    private final TrustConfiguration mTrustConfiguration;
    /**
     * Optional: without it, or when it returns null, the request carries no uuid.
     */
    private UuidProvider mUuidProvider;
    private boolean mPending;

    UpdateManager(TrustContext trustContext, PinsContainer pinsContainer, NetworkHandler networkHandler,
                  TrustConfiguration trustConfiguration) {
        mTrustContext = trustContext;
        mPinsContainer = pinsContainer;
        mNetworkHandler = networkHandler;
        mTrustConfiguration = trustConfiguration;
    }

    void setUuidProvider(UuidProvider uuidProvider) {
        mUuidProvider = uuidProvider;
    }

    /**
     * @return whether an update is under way
     */
    boolean updateOnPinErrorIfNeeded() {
        // Asks for an update regardless of age, and a request already in flight is counted instead
        // of being repeated.
        return update();
    }

    boolean updateOnScheduleIfNeeded() {
        // For example, with a timeout of 86,400,000 ms and a list modified 90,000,000 ms ago, the
        // age exceeds the timeout and an update starts; the && skips update() while the list is
        // still fresh.
        long age = System.currentTimeMillis() - mPinsContainer.getTrustContainer().getLastModified();
        return age >= mTrustConfiguration.getRefreshPinsTimeoutMillis() && update();
    }

    private synchronized boolean update() {
        if (mNetworkHandler == null || mPending) {
            // Without a handler this returns false every time, and an update already pending
            // returns true without another request.
            return mPending;
        }
        mPending = true;
        Map<String, String> params = new HashMap<>();
        if (mUuidProvider != null && mUuidProvider.getUuid() != null) {
            params.put("uuid", mUuidProvider.getUuid());
        }
        params.put("app_id", mTrustContext.getAppPackageName());
        params.put("app_version", String.valueOf(mTrustContext.getAppVersion()));
        mNetworkHandler.queueRequest(new UpdatePinsRequest(mTrustConfiguration.getUpdatePinsUrl(), params),
                new Request.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // "trust" is required: if it is absent, getJSONArray throws before
                            // anything changes and the timestamp is not renewed, so the schedule
                            // check asks again.
                            replacePins(mPinsContainer.getTrustContainer(), response.getJSONArray("trust"));
                            // A missing "black" array clears the black list.
                            replacePins(mPinsContainer.getBlackContainer(), response.optJSONArray("black"));
                            // Renewed only after both lists are replaced, so a failed parse leaves
                            // the list counted as stale.
                            mPinsContainer.getTrustContainer().updateLastModified();
                        } catch (Exception e) {
                            Log.w(TAG, "bad pin list", e);
                        }
                        // Called on both outcomes so that the next update can start.
                        finished();
                    }
                },
                new Request.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        Log.w(TAG, "pin update failed: " + error.errorType, error);
                        finished();
                    }
                });
        return true;
    }

    private synchronized void finished() {
        mPending = false;
    }

    private static void replacePins(StorageCertificateContainer container, JSONArray pins) throws Exception {
        List<String> parsed = new ArrayList<>();
        // All pins are read before clear(), so a bad entry throws while that container's old list
        // is still intact.
        for (int i = 0; pins != null && i < pins.length(); i++) {
            parsed.add(pins.getString(i));
        }
        container.clear();
        for (String pin : parsed) {
            container.addCertificatePin(pin);
        }
    }
}
