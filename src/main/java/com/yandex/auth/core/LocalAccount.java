/*
 * Builds on YandexAccount by backing getUid and getExtraData with one ExtraDataBase. The uid is
 * just one internal entry in that store, so merging or replacing the extra data also carries the
 * uid.
 */
package com.yandex.auth.core;

import com.yandex.auth.AmTypes.Affinity;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.ExtraData;
import com.yandex.auth.YandexAccount;
import com.yandex.auth.data.ExtraDataBase;

/**
 * An account as this library stores it: name, x-token, type, affinity and extra data, the uid
 * among them.
 */
public class LocalAccount extends YandexAccount {

    private static final String UID = "uid";

    public ExtraDataBase extraData;

    public LocalAccount(String name, String xtoken, String type, Affinity affinity) {
        // Without given data, the account starts with AuthHelper's empty account data.
        this(name, xtoken, type, AuthHelper.createEmptyAccountData(), affinity);
    }

    public LocalAccount(String name, String xtoken, String type, ExtraDataBase extraData, Affinity affinity) {
        super(name, xtoken, type, affinity);
        this.extraData = extraData;
    }

    public void setUid(String uid) {
        extraData.putInternal(UID, uid);
    }

    @Override
    public String getUid() {
        return extraData.getInternal(UID);
    }

    @Override
    public ExtraData getExtraData() {
        return extraData;
    }

    /**
     * Takes over the other account's newer extra data, and its x-token when this one has none.
     */
    public void mergeFrom(LocalAccount other) {
        // The account keeps its own x-token whenever hasValidPassword reports one.
        if (!hasValidPassword()) {
            mXtoken = other.mXtoken;
        }
        // Runs whichever way the token branch went. ExtraDataBase.sync decides which entries win.
        extraData.sync(other.extraData);
    }
}
