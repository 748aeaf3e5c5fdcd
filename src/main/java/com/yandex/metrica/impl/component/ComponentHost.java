/*
 * Interface through which collaborators reach a reporting component's startup state,
 * configuration, identity, context, flush hook and stopped flag.
 */
package com.yandex.metrica.impl.component;

import android.content.Context;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.StartupState;

public interface ComponentHost {
    void maybeFlush();
    StartupState getStartupState();
    CounterConfiguration getConfiguration();
    ComponentId getComponentId();
    Context getContext();
    boolean isStopped();
}
