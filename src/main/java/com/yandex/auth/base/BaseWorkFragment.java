/*
 * Base for retained fragments that do work for a target fragment. The config comes from that
 * target, completion is reported to it when it implements WorkListener, and subclasses free their
 * work in releaseWork on destroy.
 */
package com.yandex.auth.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.auth.AmConfig;
import com.yandex.auth.util.UriUtils;

public abstract class BaseWorkFragment extends Fragment implements ConfigProvider {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained instances skip onDestroy across configuration changes, so releaseWork runs only
        // on real destruction.
        setRetainInstance(true);
    }

    @Override
    public final AmConfig getConfig() {
        return UriUtils.toAmConfig(getTargetFragment());
    }

    public final void notifyTargetFinished() {
        Fragment host = getTargetFragment();
        // A null or non-listener target makes this a no-op.
        if (host instanceof WorkListener) {
            ((WorkListener) host).onWorkFinished();
        }
    }

    protected abstract void releaseWork();

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWork();
    }

    public interface WorkListener {
        void onWorkFinished();
    }
}
