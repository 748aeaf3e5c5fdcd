/*
 * Runs one reporting component, which owns a HandlerThread and Handler, a component and a package
 * preference store, a database, an event dispatcher, an event processor and a session controller,
 * all created in the constructor. Ordinary events go through reportEvent to the processor, while
 * session and alive events are written to the database under a session description before the
 * dispatcher is notified. maybeFlush and pause flush the dispatcher, and stop releases the
 * dispatcher and database and ends the thread.
 */
package com.yandex.metrica.impl.component;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.impl.CounterEvent;
import com.yandex.metrica.impl.EventConstants;
import com.yandex.metrica.impl.EventDispatcher;
import com.yandex.metrica.impl.MetricaHelper;
import com.yandex.metrica.impl.StartupState;
import com.yandex.metrica.impl.Timeouts;
import com.yandex.metrica.impl.component.processor.EventProcessor;
import com.yandex.metrica.impl.component.processor.FactoryEventProcessor;
import com.yandex.metrica.impl.component.processor.HandlerFactory;
import com.yandex.metrica.impl.component.session.SessionController;
import com.yandex.metrica.impl.component.session.SessionDescription;
import com.yandex.metrica.impl.db.DatabaseHelper;
import com.yandex.metrica.impl.db.DatabaseHelperFactory;
import com.yandex.metrica.impl.preferences.ComponentPreferences;
import com.yandex.metrica.impl.utils.TimeUtils;

import java.util.concurrent.Executor;

public class CounterComponent implements ComponentHost {

    private final HandlerThread thread;
    private final Context context;
    private ComponentPreferences preferences;
    private ComponentPreferences packagePreferences;
    private boolean paused;
    private boolean stopped;
    private long lastSessionTimeSec;
    private SessionController sessionController;
    private EventProcessor processor;
    private final Handler handler;
    private EventDispatcher dispatcher;
    private DatabaseHelper database;

    private CounterConfiguration counterConfiguration;
    private StartupState startupState;
    private final ComponentId componentId;
    private Runnable stopTask;

    /**
     * The configuration and startup state are set before the database, dispatcher and processor
     * are built, and each of those receives this component as its host.
     */
    public CounterComponent(Context context, Executor executor, ComponentId componentId, CounterConfiguration counterConfiguration) {
        paused = false;
        stopped = false;
        startupState = new StartupState();
        stopTask = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        this.context = context.getApplicationContext();
        this.componentId = componentId;
        preferences = new ComponentPreferences(this.context, componentId.toString());
        // The last session start, in seconds, is restored from preferences; with no saved value it
        // is 0, so the first session always counts as expired.
        lastSessionTimeSec = preferences.getLastSessionTime(0L);
        ComponentId packageComponentId = ComponentId.fromPackageName(this.context.getPackageName());
        // A second store, keyed by this app's own package name, holds the package-wide flag read
        // by isSessionRestartNeeded.
        packagePreferences = new ComponentPreferences(this.context, packageComponentId.toString());
        thread = new HandlerThread("TaskHandler [" + componentId.getPackageName() + "]");
        thread.start();
        handler = new Handler(thread.getLooper());
        updateConfiguration(counterConfiguration);
        startupState.attach(this);

        database = DatabaseHelperFactory.get(this);

        dispatcher = new EventDispatcher(this, executor);
        HandlerFactory factory = new HandlerFactory(this);
        processor = new FactoryEventProcessor(factory);

        sessionController = new SessionController(this, preferences);
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    /**
     * Events are dropped, not queued, until startup parameters are present.
     */
    public void reportEvent(CounterEvent event) {
        if (MetricaHelper.hasStartupParams(startupState.getStartupParams())) {
            processor.process(event);
        }
    }

    public void handleSessionEvent(CounterEvent event) {
        sessionController.update(event);
        dispatchEvent(event, sessionController.getCurrentSession());
    }

    public void reportAlive(CounterEvent event) {
        dispatchEvent(CounterEvent.copyWithType(event, EventConstants.EventType.EVENT_TYPE_ALIVE), sessionController.getAliveSession());
    }

    private void dispatchEvent(CounterEvent event, SessionDescription sessionDescription) {
        // A missing API key is filled from the stored one before the insert, and the dispatcher is
        // told about the new event only after the row is written.
        if (TextUtils.isEmpty(event.getApiKey())) {
            event.setApiKey(getApiKey());
        }
        database.insertEvent(event, sessionDescription);
        dispatcher.onNewEvent();
    }

    public synchronized void updateConfiguration(CounterConfiguration counterConfiguration) {
        this.counterConfiguration = counterConfiguration;
        startupState.update(this);
    }

    @Override
    public void maybeFlush() {
        // The bitwise OR evaluates both sides. The dispatcher is flushed on each event number that
        // is a multiple of the max reports count, or once after a pause request: with a count of
        // 50, events 50, 100 and so on flush. paused is cleared after the flush.
        if (((long) 0 == (sessionController.getEventNumber() % (long) this.counterConfiguration.getMaxReportsCount())) | paused) {
            pause();
            paused = false;
        }
    }

    /**
     * Marks the component stopped and releases the dispatcher and database. It also drops all
     * pending handler work, including a scheduled stop, and quits the thread, so the handler runs
     * nothing afterwards.
     */
    public synchronized void stop() {
        stopped = true;
        MetricaHelper.release(dispatcher);
        DatabaseHelperFactory.release(database);
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }


    public void scheduleStop() {
        handler.postDelayed(stopTask, Timeouts.COMPONENT_STOP_DELAY);
    }

    public synchronized void resume() {
        dispatcher.resume();
    }

    public synchronized void pause() {
        dispatcher.flush();
    }

    public String getApiKey() {
        return preferences.getApiKey((String) null);
    }

    public void saveApiKey(String apiKey) {
        preferences.putApiKey(apiKey).commit();
    }

    public boolean isSessionRestartNeeded() {
        CounterConfiguration.Flag packageSessionStatus = packagePreferences.getFlag();
        CounterConfiguration.Flag componentSessionStatus = preferences.getFlag();
        boolean netDefined;
        // The default decides only when both stores are UNDEFINED; otherwise both must be TRUE, so
        // TRUE paired with FALSE or UNDEFINED gives false.
        if (packageSessionStatus == CounterConfiguration.Flag.UNDEFINED && componentSessionStatus == CounterConfiguration.Flag.UNDEFINED) {
            netDefined = MetricaHelper.getDefaultFlagValue(getContext());
        } else {
            if (packageSessionStatus == CounterConfiguration.Flag.TRUE && componentSessionStatus == CounterConfiguration.Flag.TRUE) {
                netDefined = true;
            } else {
                netDefined = false;
            }
        }
        return netDefined && isSessionExpired();
    }

    public void saveSessionStart() {
        lastSessionTimeSec = TimeUtils.currentDeviceTimeSec();
        preferences.putLastSessionTime(lastSessionTimeSec).commit();
    }

    public boolean isSessionExpired() {
        // Expired means more than 86400 seconds, one day, since the last session start: saved at
        // 1000 with the time now at 90000 gives 89000, which is expired.
        return TimeUtils.currentDeviceTimeSec() - lastSessionTimeSec > 24 * 60 * 60;
    }

    @Override
    public StartupState getStartupState() {
        return startupState;
    }

    public DatabaseHelper getDatabase() {
        return database;
    }

    @Override
    public CounterConfiguration getConfiguration() {
        return counterConfiguration;
    }

    public ResultReceiver getResultReceiver() {
        return counterConfiguration != null ? counterConfiguration.getResultReceiver() : null;
    }

    @Override
    public ComponentId getComponentId() {
        return componentId;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public synchronized boolean isStopped() {
        return stopped;
    }

    public void updateFlags(CounterConfiguration.Flag newValue) {
        preferences.putFlag(newValue).commit();
        // Only the component for this app's own package writes the package-wide flag.
        if (context.getPackageName().equals(componentId.getPackageName())) {
            packagePreferences.putFlag(newValue).commit();
        }
    }

    public void reportNewSession(CounterEvent event) {
        // Setting paused first makes the next maybeFlush flush whatever the event count; the
        // session start time is saved after the event is handled.
        setPaused(true);
        handleSessionEvent(event);
        saveSessionStart();
    }
}
