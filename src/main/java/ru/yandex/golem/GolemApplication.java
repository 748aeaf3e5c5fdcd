/*
 * Builds the app's shared helpers once in onCreate and exposes them through static getters that
 * read the sInstance reference. onCreate also makes sure an account-manager configuration exists,
 * initializes Parse and subscribes to a push channel. If the user is already logged in, it starts
 * check-in scheduling and tags the Parse installation. Before onCreate runs, getInstance returns
 * null and every other static getter fails with a NullPointerException.
 */
package ru.yandex.golem;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.yandex.auth.AmConfig;
import com.yandex.auth.YandexAccountManager;

import java.util.ArrayList;

import ru.yandex.golem.db.GolemContentProviderHelper;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.network.ServiceRequestFactory;
import ru.yandex.golem.push.ServerDataUpdatedListener;
import ru.yandex.golem.push.ServerDataUpdatedListenersRegistry;
import ru.yandex.golem.service.GolemServiceHelper;
import ru.yandex.golem.service.OperationCompletitionListener;
import ru.yandex.golem.tasks.ActualEventsCheckManager;
import ru.yandex.golem.tasks.CheckInTaskScheduler;
import ru.yandex.golem.util.ActualEventsIdsSaver;
import ru.yandex.golem.util.DefaultLastEventUpdateTimeRegistry;
import ru.yandex.golem.util.LastEventUpdateTimeRegistry;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.LoginUtils;

public class GolemApplication extends Application {

    /**
     * sendCheckIn picks one of these two strings from the stored check-in flag.
     */
    private static final String ACTION_CHECK_IN = "check_in";
    private static final String ACTION_CHECK_OUT = "check_out";

    /**
     * Assigned at the start of onCreate; all static getters go through it.
     */
    private static GolemApplication sInstance;

    public static String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static String HTTP_ERROR_403 = "HTTP_ERROR_403";

    private Preferences preferences;
    /**
     * Held only in memory, through setLatestRootEvents and getLatestRootEvents.
     */
    private ArrayList<Event> latestRootEvents;
    private GolemServiceHelper serviceHelper;
    private ServiceRequestFactory serviceRequestFactory;
    private GolemContentProviderHelper contentProviderHelper;
    private Context context;
    /**
     * Holds the thread that ran onCreate, which is the main thread; innerRunOnUiThread compares
     * the current thread against it.
     */
    private Thread uiThread;
    /**
     * Created in onCreate on the main thread, so it posts to the main looper.
     */
    private Handler uiHandler;
    private ServerDataUpdatedListenersRegistry serverDataUpdatedListenersRegistry;
    private CheckInTaskScheduler checkInTaskScheduler;
    private LastEventUpdateTimeRegistry lastEventUpdateTimeRegistry;
    private ActualEventsIdsSaver activeEventIdsSaver;
    private ActualEventsCheckManager actualEventsCheckManager;

    public static Context getContext() {
        return getInstance().context;
    }

    public static Preferences getPreferences() {
        return getInstance().preferences;
    }

    public static GolemServiceHelper getServiceHelper() {
        return getInstance().serviceHelper;
    }

    public static GolemContentProviderHelper getContentProviderHelper() {
        return getInstance().contentProviderHelper;
    }

    public static ServiceRequestFactory getServiceRequestFactory() {
        return getInstance().serviceRequestFactory;
    }

    public static GolemApplication getInstance() {
        return sInstance;
    }

    public static CheckInTaskScheduler getCheckInTaskScheduler() {
        return getInstance().checkInTaskScheduler;
    }

    public static void runOnUiThread(Runnable runnable) {
        getInstance().innerRunOnUiThread(runnable);
    }

    public static ServerDataUpdatedListenersRegistry getDataUpdatedListenersRegistry() {
        return getInstance().serverDataUpdatedListenersRegistry;
    }

    public static LastEventUpdateTimeRegistry getLastEventUpdateTimeRegistry() {
        return getInstance().lastEventUpdateTimeRegistry;
    }

    public static ActualEventsCheckManager getActualEventsCheckManager() {
        return getInstance().actualEventsCheckManager;
    }

    public static ActualEventsIdsSaver getActualEventsIdsSaver() {
        return getInstance().activeEventIdsSaver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any helper is built so the static getters work from this point on.
        sInstance = this;
        context = this;
        preferences = new Preferences();
        serviceHelper = new GolemServiceHelper(context);
        contentProviderHelper = new GolemContentProviderHelper();
        // The service endpoint is read from a string resource.
        serviceRequestFactory = new ServiceRequestFactory(getString(R.string.golem_service_endpoint));
        uiThread = Thread.currentThread();
        uiHandler = new Handler();
        serverDataUpdatedListenersRegistry = new ServerDataUpdatedListenersRegistry();
        checkInTaskScheduler = new CheckInTaskScheduler(context);
        activeEventIdsSaver = new ActualEventsIdsSaver();
        lastEventUpdateTimeRegistry = new DefaultLastEventUpdateTimeRegistry();
        actualEventsCheckManager = new ActualEventsCheckManager(context);
        // The listener writes to preferences when it fires, so preferences must already be set.
        registerServerDataUpdatePushListener();

        // A config already in ConfigHolder is reused; otherwise createConfig builds one and stores
        // it there.
        AmConfig config = ConfigHolder.getConfig();
        if (config == null) {
            AMConfigGenerator configGenerator = new AMConfigGenerator(this);
            config = configGenerator.createConfig();
        }
        // The account manager is enabled only after a non-null config has been resolved above.
        YandexAccountManager.enableIfNecessary(this, config, false);

        // Parse must be initialized before the subscribe call below and before setupParseData
        // touches ParseInstallation.
        Parse.initialize(this, this.getString(R.string.parse_application_id),
                this.getString(R.string.parse_client_key));
        Parse.setLogLevel(2);

        // The subscription runs in the background; the callback only logs, and a null exception
        // means success.
        ParsePush.subscribeInBackground(this.getString(R.string.parse_chanel), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("com.parse.push", "successfully subscribed to the " + GolemApplication.this.getString(R.string.parse_chanel) + " channel.");
                } else {
                    Log.i("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });

        // Without a logged-in user, neither check-in scheduling nor installation tagging runs at
        // startup.
        if (LoginUtils.isLoggedIn()) {
            setupCheckInTimer();
            setupParseData();
        }
    }

    /**
     * Copies the installation UUID and the user login from preferences onto the current Parse
     * installation, then saves it in the background without waiting for the result.
     */
    public void setupParseData(){
        ParseInstallation install = ParseInstallation.getCurrentInstallation();
        String installUUID = getPreferences().getInstallationUUID();
        String userName = getPreferences().getUserLogin();
        install.put("installation_uuid", installUUID);
        install.put("user_name", userName);
        install.saveInBackground();
    }

    /**
     * On each server-data-updated push, stores the current time in milliseconds since the epoch in
     * preferences.
     */
    private void registerServerDataUpdatePushListener() {
        serverDataUpdatedListenersRegistry.registerListener(new ServerDataUpdatedListener() {
            @Override
            public void onServerDataUpdated() {
                long timeMSec = System.currentTimeMillis();
                preferences.setLastServerDataUpdatedPushReceivedTime(timeMSec);
            }
        });
    }

    /**
     * On the main thread the task runs at once and finishes before this call returns; from any
     * other thread it is queued on the main looper and runs later.
     */
    private void innerRunOnUiThread(Runnable runnable) {
        if (Thread.currentThread() == uiThread) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    /**
     * Delegates to the scheduler, which sends a check-in request and schedules the next one when
     * needed.
     */
    public void setupCheckInTimer() {
        checkInTaskScheduler.makeCheckInRequestAndScheduleNextCheckInIfNeeded();
    }

    public void stopCheckInTimer() {
        checkInTaskScheduler.stopCheckInTask();
    }

    public String getNotificationLastMessage() {
        return getPreferences().getLastNotificationMessage();
    }

    public void setNotificationLastMessage(String aLastMessage) {
        getPreferences().setLastNotificationMessage(aLastMessage);
    }

    public ArrayList<Event> getLatestRootEvents() {
        return latestRootEvents;
    }

    public void setLatestRootEvents(ArrayList<Event> latestRootEvents) {
        this.latestRootEvents = latestRootEvents;
    }

    /**
     * A true check-in flag maps to check_in and false to check_out. The action is sent with the
     * installation UUID, and each outcome is only logged under the caller's tag.
     */
    public void sendCheckIn(final String tag) {
        // A new Preferences instance is used here, not the shared one from getPreferences.
        Preferences prefs = new Preferences();
        final String action = prefs.getCheckInStatus() ?
                GolemApplication.ACTION_CHECK_IN : GolemApplication.ACTION_CHECK_OUT;
        String uuid = prefs.getInstallationUUID();
        getServiceHelper().sendCheckIn(action, uuid, new OperationCompletitionListener() {
            @Override
            public void onSuccessfullyCompleted() {
                Log.i(tag, "CheckIn action " + action + " was successfully sent");
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.i(tag, "CheckIn action " + action + " was failed");
            }

            @Override
            public void onAuthorizationFailure() {
                Log.i(tag, "CheckIn action " + action + " was failed by authorization");
            }
        });
    }
}
