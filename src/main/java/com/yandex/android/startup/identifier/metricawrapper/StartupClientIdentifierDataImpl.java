/*
 * Immutable result value with two shapes. The two-string constructor records the identifiers with
 * code OK and its description. The code-and-description constructor records an error and sets both
 * ids to null. hasError and isNetworkError are derived only from the stored code.
 */
package com.yandex.android.startup.identifier.metricawrapper;

import com.yandex.android.startup.identifier.StartupClientIdentifierData;
import com.yandex.android.startup.identifier.StartupClientIdentifierDescription;

class StartupClientIdentifierDataImpl implements StartupClientIdentifierData {

    private final String mDeviceId;
    private final String mUuid;
    private final int mErrorCode;
    private final String mErrorDescription;

    public StartupClientIdentifierDataImpl(String deviceId, String uuid) {
        mDeviceId = deviceId;
        mUuid = uuid;
        mErrorCode = StartupClientIdentifierDescription.ErrorCode.OK;
        mErrorDescription = StartupClientIdentifierDescription.ErrorDescription.OK;
    }

    public StartupClientIdentifierDataImpl(int errorCode, String errorDescription) {
        // Ids are null on every error result, so hasError tells whether they can be read.
        mDeviceId = null;
        mUuid = null;
        mErrorCode = errorCode;
        mErrorDescription = errorDescription;
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public boolean hasError() {
        // For example, an instance built with ErrorCode.TIMEOUT gives hasError true and
        // isNetworkError false; only NETWORK makes both true.
        return mErrorCode != StartupClientIdentifierDescription.ErrorCode.OK;
    }

    @Override
    public boolean isNetworkError() {
        return mErrorCode == StartupClientIdentifierDescription.ErrorCode.NETWORK;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorDescription() {
        return mErrorDescription;
    }

}
