/*
 * Runs background requests for the monitoring client. Each incoming Intent carries an operation
 * code, a Messenger and a request id, and onHandleIntent dispatches it through handleRequest to
 * one handler method. Handlers build HTTP requests through the application's request factory and
 * run them on the client from EasyHttpClient. Every response passes through
 * checkRequestStatusCodeAndThrowInCaseOfError, which returns the body on 200 or throws a typed
 * exception. Parsed events go into the content provider, the preferences or the application
 * object, and each handler sends its own OK reply when its work is done. Exceptions travel back to
 * onHandleIntent, which turns them into FAILED or NOT_AUTHORIZED replies; as an IntentService,
 * requests run one at a time on a single worker thread.
 */
package ru.yandex.golem.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.R;
import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.model.DowntimeTarget;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.model.EventFactory;
import ru.yandex.golem.model.Priority;
import ru.yandex.golem.network.EasyHttpClient;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.NotificationUtils;

/**
 * The service holds no instance state of its own. Everything shared between requests lives in
 * GolemApplication singletons (request factory, content provider helper, preferences,
 * actual-events check manager), so handlers depend on those being initialised before any Intent
 * arrives.
 */
public class GolemService extends IntentService {
    private static final String LOG_TAG = GolemService.class.getSimpleName();

    /**
     * These values travel back in Message.what of the reply. OK is 0, and both failure codes are
     * negative, so a receiver can tell success from failure by sign.
     */
    public interface ResultCodes {
        int OK = 0;
        int FAILED = -1;
        int NOT_AUTHORIZED = -2;
    }

    /**
     * Read from the OPERATION extra. A missing extra yields UNKNOWN_OPERATION, which handleRequest
     * ignores, so no reply is ever sent for it.
     */
    public interface OperationCodes {
        int UNKNOWN_OPERATION = -1;
        int GET_TOP_LEVEL_EVENTS = 0;
        int GET_CHILDREN_EVENTS_FOR_TOP_LEVEL_EVENT = 1;
        int POST_COMMENT = 2;
        int SET_DOWNTIME = 3;
        int REGISTER_PUSH_NOTIFICATIONS_TOKEN = 4;
        int MUTE_EVENTS = 5;
        int SET_CHECK_IN = 6;
        int GET_LOGIN = 7;
        int GET_TOP_LEVEL_EVENTS_NO_UPDATE = 8;
        int CHECK_ACTUAL_EVENTS = 9;
    }

    /**
     * The strings below are Intent extra keys. Senders must use these constants, because the key
     * text itself (including spellings such as "messender") is what must match on both sides.
     */
    public static final String OPERATION = "operation";

    public static final String MESSENGER = "messender";
    /**
     * Echoed back unchanged in Message.obj of every reply, so a caller with several outstanding
     * requests can match a reply to its request.
     */
    public static final String REQUEST_ID = "requestId";
    public static final String EVENT_ID_LIST = "eventsIdsList";
    public static final String CURRENT_EVENT_INFO = "currentEventInfo";
    public static final String TOP_LEVEL_PARENT_EVENT_INFO = "topLevelParentEventInfo";
    public static final String COMMENT_MESSAGE = "message";
    /**
     * Holds the name of a DowntimeTarget constant as a string; setDowntime turns it back into the
     * enum with valueOf.
     */
    public static final String DONWTINE_TARGET_SERVICE = "setDowntimeTargetService";
    /**
     * When this extra is absent, setDowntime passes -1 to the request factory.
     */
    public static final String DOWNTIME_IN_SECONDS = "downtimeInSeconds";
    /**
     * Key inside the reply Message's data bundle. The bundle is attached only when the error text
     * is non-empty.
     */
    public static final String ERROR_MESSAGE_IN_RESULTS_DATA = "errorMessage";
    public static final String TOKEN = "pushNotificationDeviceToken";
    public static final String ACTION = "action";
    public static final String UUID = "uuid";
    public static final String LOGIN = "login";
    /**
     * Timestamp identifying one scheduled check run. checkActualEvents compares it with the check
     * manager to decide whether this run is still the latest one.
     */
    public static final String ACTUAL_EVENTS_CHECK_START_TIME = "actualEventsChangeStartTime";
    /**
     * Selects which branch of checkActualEvents runs: the push-notification check or the
     * dismissed-problem check.
     */
    public static final String IS_SERVER_PUSH = "isServerPush";

    /**
     * The name given to the superclass is used for the IntentService worker thread.
     */
    public GolemService() {
        super(LOG_TAG);
    }

    /**
     * Called on the worker thread for each queued Intent in turn, so handlers may block on network
     * I/O without touching the main thread.
     */
    @Override
    protected void onHandleIntent(Intent requestData) {
        if (Log.isDebugEnabled(LOG_TAG)) {
            Log.d(LOG_TAG, "Received operation execution request: " + requestData);
        }
        // Every failure becomes a result code sent back to the caller. NOT_AUTHORIZED carries no
        // message; a request that failed is sent as FAILED with its message, and a network or
        // unexpected error as FAILED with a text for the user.
        try
        {
            handleRequest(requestData);
        }
        catch (NotAuthorizedException e)
        {
            if (Log.isDebugEnabled(LOG_TAG)) {
                Log.d(LOG_TAG, "Got error while processing request: " + e.getMessage(), e);
            }
            // The unauthorized reply carries no error bundle, so the receiver must recognise the
            // case from the code alone.
            prepareAndSendResponseForRequest(requestData, ResultCodes.NOT_AUTHORIZED);
        }
        catch (IOException ioEx)
        {
            String message = exceptionGetMessage(ioEx);
            if (Log.isDebugEnabled(LOG_TAG)) {
                Log.d(LOG_TAG, "Got error while processing request: " + message, ioEx);
            }
            // A network failure reaches the user as a fixed localized string; the exception text
            // only goes to the debug log.
            String errorTextToUser = getString(R.string.service_error_network_error);
            prepareAndSendResponseForRequest(requestData, ResultCodes.FAILED, errorTextToUser);

        }
        catch (RequestFailedException e)
        {
            String message = exceptionGetMessage(e);
            if (Log.isDebugEnabled(LOG_TAG)) {
                Log.d(LOG_TAG, "Got error while processing request: " + message, e);
            }
            String errorTextToUser = getString(R.string.service_error_service_not_available);
            // exceptionGetMessage appends the cause on a new line. A wrapped failure therefore
            // shows both "Operation failed: ..." and the cause's toString in the reply text.
            prepareAndSendResponseForRequest(requestData, ResultCodes.FAILED, message);

        }
        catch (Exception e)
        {
            if (Log.isDebugEnabled(LOG_TAG)) {
                Log.d(LOG_TAG, "Got error while processing request: " + e.getMessage(), e);
            }
            // Catches anything the handlers did not wrap, such as runtime errors thrown outside
            // their try blocks.
            String errorTextToUser = getString(R.string.service_error_unexpected_error);
            prepareAndSendResponseForRequest(requestData, ResultCodes.FAILED, errorTextToUser);
        }
        if (Log.isDebugEnabled(LOG_TAG)) {
            Log.d(LOG_TAG, "Finished operation execution request: " + requestData);
        }
    }

    /**
     * Picks one handler by operation code. Every handler either sends OK itself or throws, so this
     * method never replies directly; onHandleIntent does that only on exceptions.
     */
    private final void handleRequest(Intent requestData) throws NotAuthorizedException, RequestFailedException, IOException
    {
        // getIntExtra falls back to UNKNOWN_OPERATION when the extra is missing or not an int.
        int operationCode = requestData.getIntExtra(OPERATION, OperationCodes.UNKNOWN_OPERATION);
        switch (operationCode)
        {
            case OperationCodes.GET_TOP_LEVEL_EVENTS:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'GetTopLevelEvents' request");
                }
                getRootEvents(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'GetTopLevelEvents' request");
                }
                break;
            case OperationCodes.GET_CHILDREN_EVENTS_FOR_TOP_LEVEL_EVENT:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'GetChildEventsForTopLevelEvents' request");
                }
                getChildEventsForTopLevelEvent(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of  'GetChildEventsForTopLevelEvents' request");
                }
                break;
            case OperationCodes.POST_COMMENT:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'PostComment' request");
                }
                postComment(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'PostComment' request");
                }
                break;
            case OperationCodes.SET_DOWNTIME:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'SetDowntime' request");
                }
                setDowntime(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'SetDowntime' request");
                }
                break;
            case OperationCodes.REGISTER_PUSH_NOTIFICATIONS_TOKEN:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'SharePushToken' request");
                }
                registerToken(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'SharePushToken' request");
                }
                break;
            case OperationCodes.MUTE_EVENTS:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'MuteEvents' request");
                }
                muteEvents(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'MuteEvents' request");
                }
                break;
            case OperationCodes.SET_CHECK_IN:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'CheckIn' request");
                }
                sendCheckIn(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'CheckIn' request");
                }
                break;
            case OperationCodes.GET_LOGIN:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'GetLogin' request");
                }
                sendGetLogin(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'GetLogin' request");
                }
                break;

            case OperationCodes.GET_TOP_LEVEL_EVENTS_NO_UPDATE:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'GetTopLevelEventsWithoutUpdate' request");
                }
                getRootEventsWithoutUpdate(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'GetTopLevelEventsWithoutUpdate' request");
                }
                break;
            case OperationCodes.CHECK_ACTUAL_EVENTS:
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "About to process 'CheckActualEvents' request");
                }
                checkActualEvents(requestData);
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Finished processing of 'CheckActualEvents' request");
                }
                break;
            // Unknown and unlisted codes do nothing and send no reply. A caller waiting on its
            // request id for such a code will never hear back.
            case OperationCodes.UNKNOWN_OPERATION:
            default:
                break;
        }
    }

    /**
     * Fetches the full root event list and makes the local database match it, then records when
     * that sync happened. Any failure leaves both the stored events and the last update time as
     * they were before the write that failed.
     */
    private final void getRootEvents(Intent requestData) throws RequestFailedException, NotAuthorizedException, IOException {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet request = GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest();
            response = httpClient.execute(request);
            // Body validation is skipped here because validation parses the body as a JSON object,
            // while this body is parsed as a JSON array of events.
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            // The body was already read into jsonText, so this only releases the connection early;
            // the finally block consumes it again harmlessly.
            response.getEntity().consumeContent();
            ArrayList<Event> events = EventFactory.eventsListFromJsonArray(jsonText);
            // The sync time is taken after the server answered, not before the request was sent.
            long lastServerUpdateTime = System.currentTimeMillis();
            // Detailed monitor messages are dropped from every event before storage, so the
            // database never holds them from this list fetch.
            clearLatestDetailedMonitorMessageForEvents(events);
            GolemApplication.getContentProviderHelper().updateOrRemoveOrInsertTopLevelEvents(events);
            // Written only after the database update returns, so a failed write does not advance
            // the last update time.
            GolemApplication.getPreferences().setLastUpdateTimeMillis(lastServerUpdateTime);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            // Runs on every path, including exceptions thrown before response was assigned, which
            // is why it must tolerate null.
            closeResponseQuitely(response);
        }
    }

    /**
     * Refreshes one top-level event and its children. The Intent's CompactEventInfo supplies both
     * identities: id addresses the event on the server, and dbId addresses its row locally.
     */
    private final void getChildEventsForTopLevelEvent(Intent requestData) throws NotAuthorizedException, RequestFailedException, IOException {
        HttpResponse response = null;
        try {
            // The timestamp is stored on the event row before the request is sent, so the row is
            // marked as updated even if the fetch below fails.
            long lastServerUpdateTime = System.currentTimeMillis();
            // Required extra. If it is missing, the next line's field access throws a
            // NullPointerException, which the generic catch turns into a RequestFailedException.
            CompactEventInfo topLevelEventInfo = requestData.getParcelableExtra(CURRENT_EVENT_INFO);
            GolemApplication.getContentProviderHelper().setLastServerUpdateTimeForTopLevelEvent(topLevelEventInfo.dbId, lastServerUpdateTime);
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet request = GolemApplication.getServiceRequestFactory().createGetChildEventsByIdHttpRequest(topLevelEventInfo.id);
            response = httpClient.execute(request);
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            response.getEntity().consumeContent();
            // The reply is a single event object that contains its children, unlike the array
            // returned for the root list.
            Event newTopLevelEvent = EventFactory.singleEventFromJson(jsonText);
            // For the single event it is latestMonitorMessage that is cleared, not the detailed
            // one cleared for list fetches.
            clearLatestMonitorMessageForSingleEvent(newTopLevelEvent);
            // The same timestamp taken before the request is passed here, so the row's update time
            // and its children's stored time agree.
            GolemApplication.getContentProviderHelper().updateRemoveOrInsertChildEventsForTopLevel(topLevelEventInfo.dbId, newTopLevelEvent, lastServerUpdateTime);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Posts a comment, then refreshes the root list and, if the Intent names a parent, that
     * parent's children, so the local data reflects the comment before OK is sent. Failure at any
     * step stops the rest; for example, a failed refresh after a successful post still replies
     * FAILED.
     */
    private final void postComment(Intent requestData) throws NotAuthorizedException, RequestFailedException, IOException {
        HttpResponse response = null;
        try {
            String message = requestData.getStringExtra(COMMENT_MESSAGE);
            ArrayList<CompactEventInfo> eventIds = requestData.getParcelableArrayListExtra(EVENT_ID_LIST);
            DefaultHttpClient httpClient = getHttpClient();
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createCommentEventsHttpRequest(eventIds, message));
            // The one-argument check validates the body, so a 200 reply whose status is not
            // "success", or whose upstream entry has an error, still counts as failure.
            checkRequestStatusCodeAndThrowInCaseOfError(response);
            response.getEntity().consumeContent();
            // The same client is reused. response is reassigned, so the finally block only closes
            // the last response; each earlier one is consumed before the next call.
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest());
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            ArrayList<Event> events = EventFactory.eventsListFromJsonArray(jsonText);
            // The time is taken after the root list arrived; it is used both for the child rows
            // and for the global last update time.
            long lastServerUpdateTime = System.currentTimeMillis();
            clearLatestDetailedMonitorMessageForEvents(events);
            GolemApplication.getContentProviderHelper().updateOrRemoveOrInsertTopLevelEvents(events);
            // Optional: the child refresh runs only when the caller supplied the top-level parent.
            CompactEventInfo topLevelParentEventInfo = getTopLevelParentEventInfo(requestData);
            if (topLevelParentEventInfo != null) {
                response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetChildEventsByIdHttpRequest(topLevelParentEventInfo.id));
                String topLevelEventChildrenEventJson = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
                response.getEntity().consumeContent();
                Event newTopLevelEvent = EventFactory.singleEventFromJson(topLevelEventChildrenEventJson);
                clearLatestMonitorMessageForSingleEvent(newTopLevelEvent);
                GolemApplication.getContentProviderHelper().updateRemoveOrInsertChildEventsForTopLevel(topLevelParentEventInfo.dbId, newTopLevelEvent, lastServerUpdateTime);
            }
            // Set only after both refreshes succeed, so a failed child refresh leaves the previous
            // update time in place.
            GolemApplication.getPreferences().setLastUpdateTimeMillis(lastServerUpdateTime);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Follows the same post-then-refresh sequence as postComment, but the first request mutes the
     * listed events instead of commenting on them.
     */
    private final void muteEvents(Intent requestData) throws NotAuthorizedException, RequestFailedException, IOException {
        HttpResponse response = null;
        try {
            ArrayList<CompactEventInfo> eventIds = requestData.getParcelableArrayListExtra(EVENT_ID_LIST);
            DefaultHttpClient httpClient = getHttpClient();
            // The list of CompactEventInfo is handed to the factory as is; a missing extra arrives
            // there as null.
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createMuteEventsHttpRequest(eventIds));
            checkRequestStatusCodeAndThrowInCaseOfError(response);
            response.getEntity().consumeContent();
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest());
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            ArrayList<Event> events = EventFactory.eventsListFromJsonArray(jsonText);
            long lastServerUpdateTime = System.currentTimeMillis();
            clearLatestDetailedMonitorMessageForEvents(events);
            GolemApplication.getContentProviderHelper().updateOrRemoveOrInsertTopLevelEvents(events);
            CompactEventInfo topLevelParentEventInfo = getTopLevelParentEventInfo(requestData);
            if (topLevelParentEventInfo != null) {
                response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetChildEventsByIdHttpRequest(topLevelParentEventInfo.id));
                // As in the sibling handlers, this child fetch skips body validation.
                String topLevelEventChildrenEventJson = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
                response.getEntity().consumeContent();
                Event newTopLevelEvent = EventFactory.singleEventFromJson(topLevelEventChildrenEventJson);
                clearLatestMonitorMessageForSingleEvent(newTopLevelEvent);
                GolemApplication.getContentProviderHelper().updateRemoveOrInsertChildEventsForTopLevel(topLevelParentEventInfo.dbId, newTopLevelEvent, lastServerUpdateTime);
            }
            // Reached only after the mute and every refresh have succeeded.
            GolemApplication.getPreferences().setLastUpdateTimeMillis(lastServerUpdateTime);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Mutates the parsed events in place before they are stored. An empty list is a no-op.
     */
    private final void clearLatestDetailedMonitorMessageForEvents(ArrayList<Event> events) {
        for (Event event : events) {
            clearLatestDetailedMonitorMessageForSingleEvent(event);
        }
    }

    /**
     * After this call the event's detailed message field is null, so whatever the content provider
     * helper stores for that field is empty.
     */
    private final void clearLatestDetailedMonitorMessageForSingleEvent(Event event) {
        event.latestDetailedMonitorMessage = null;
    }

    /**
     * Applied to single-event fetches, paired with the child refresh paths.
     */
    private final void clearLatestMonitorMessageForSingleEvent(Event event) {
        event.latestMonitorMessage = null;
    }

    /**
     * Sets a downtime on the listed events with an optional message, then refreshes the data in
     * the same way as postComment.
     */
    private final void setDowntime(Intent requestData) throws NotAuthorizedException, RequestFailedException, IOException {
        HttpResponse response = null;
        try {
            String message = requestData.getStringExtra(COMMENT_MESSAGE);
            ArrayList<CompactEventInfo> eventIds = requestData.getParcelableArrayListExtra(EVENT_ID_LIST);
            // -1 marks an absent duration. It is forwarded to the request factory without any
            // check here.
            long downtimeInSeconds = requestData.getLongExtra(DOWNTIME_IN_SECONDS, -1);
            // valueOf throws for a null or unknown name. That exception is wrapped as
            // RequestFailedException before any network call is made.
            DowntimeTarget downtimeTarget = DowntimeTarget.valueOf(requestData.getStringExtra(DONWTINE_TARGET_SERVICE));
            DefaultHttpClient httpClient = getHttpClient();
            // Comment text, event list, duration and target all go into one request built by the
            // factory.
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createSetDowntimeHttpRequest(eventIds, message, downtimeInSeconds, downtimeTarget));
            checkRequestStatusCodeAndThrowInCaseOfError(response);
            response.getEntity().consumeContent();
            response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest());
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            ArrayList<Event> events = EventFactory.eventsListFromJsonArray(jsonText);
            long lastServerUpdateTime = System.currentTimeMillis();
            clearLatestDetailedMonitorMessageForEvents(events);
            GolemApplication.getContentProviderHelper().updateOrRemoveOrInsertTopLevelEvents(events);
            CompactEventInfo topLevelParentEventInfo = getTopLevelParentEventInfo(requestData);
            if (topLevelParentEventInfo != null) {
                response = httpClient.execute(GolemApplication.getServiceRequestFactory().createGetChildEventsByIdHttpRequest(topLevelParentEventInfo.id));
                String topLevelEventChildrenEventJson = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
                response.getEntity().consumeContent();
                Event newTopLevelEvent = EventFactory.singleEventFromJson(topLevelEventChildrenEventJson);
                clearLatestMonitorMessageForSingleEvent(newTopLevelEvent);
                GolemApplication.getContentProviderHelper().updateRemoveOrInsertChildEventsForTopLevel(topLevelParentEventInfo.dbId, newTopLevelEvent, lastServerUpdateTime);
            }
            GolemApplication.getPreferences().setLastUpdateTimeMillis(lastServerUpdateTime);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Sends the push token to the server and stores the login returned with it. IOException is not
     * declared here, so a network error is caught by the generic catch and replied as FAILED with
     * the exception text rather than the network error string.
     */
    private final void registerToken(Intent requestData) throws NotAuthorizedException, RequestFailedException {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            String token = requestData.getStringExtra(TOKEN);
            HttpPost request = GolemApplication.getServiceRequestFactory().createRegisterTokenRequest(token);
            response = httpClient.execute(request);
            // Validates the body, then reads the "login" field. If the field is absent, getString
            // throws a JSONException, which is wrapped as a failure.
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response);
            String login = new JSONObject(jsonText).getString(LOGIN);
            // The login is saved before OK is sent, so receivers of the OK reply can read it from
            // the preferences.
            GolemApplication.getPreferences().setUserLogin(login);
            response.getEntity().consumeContent();
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Releases the response's content stream. Errors here are only logged, so cleanup in a finally
     * block never replaces the exception that is already propagating.
     */
    private final void closeResponseQuitely(HttpResponse response) {
        if (response != null) {
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                if (Log.isDebugEnabled(LOG_TAG)) {
                    Log.d(LOG_TAG, "Got error while closing response: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Convenience form that always validates the JSON body. It is used for write requests and
     * login calls, whose replies are JSON objects.
     */
    private final String checkRequestStatusCodeAndThrowInCaseOfError(HttpResponse response) throws NotAuthorizedException, RequestFailedException, IOException {
        return checkRequestStatusCodeAndThrowInCaseOfError(response, true);
    }

    /**
     * Maps an HTTP response to its body or to an exception. 401 becomes NotAuthorizedException,
     * and 200 returns the UTF-8 body, validated when isCheckStatus is true. Every other status
     * throws RequestFailedException with a text chosen per status.
     */
    private final String checkRequestStatusCodeAndThrowInCaseOfError(
            HttpResponse response, boolean isCheckStatus) throws NotAuthorizedException, RequestFailedException, IOException
    {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_UNAUTHORIZED)
        {
            throw new NotAuthorizedException(getString(R.string.authorization_failed_error));
        }
        if (statusCode == HttpStatus.SC_OK)
        {
            try
            {
                // Reads the whole entity, so the stream is fully consumed even when validation
                // fails afterwards.
                String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (isCheckStatus)
                {
                    JSONObject json = new JSONObject(responseContent);
                    // A missing "status" passes. For example, {"status":"Success"} passes because
                    // the comparison ignores case, while {"status":"error"} fails.
                    if (json.has("status"))
                    {
                        if (!json.getString("status").equalsIgnoreCase("success"))
                        {
                            throw new RequestFailedException(getString(R.string.body_validation_error));
                        }
                    }
                    if (json.has("upstream"))
                    {
                        // Only an array-valued "upstream" is inspected, and only its first
                        // element. A non-array value is ignored.
                        Object upstreamObject = json.get("upstream");
                        if (upstreamObject instanceof JSONArray)
                        {
                            // An empty array makes getJSONObject(0) throw, which the catch below
                            // turns into a validation failure.
                            JSONObject upstream = ((JSONArray)upstreamObject).getJSONObject(0);
                            if (upstream.has("error")) {
                                throw new RequestFailedException(upstream.getString("error"));
                            }
                        }
                    }
                }
                return responseContent;
            }
            catch (Exception e)
            {
                // This catch also catches the RequestFailedExceptions thrown just above. Their
                // text therefore reaches the caller only inside body_validation_error_text,
                // together with any parse error message.
                throw new RequestFailedException(getString(R.string.body_validation_error_text, e.getMessage()), e);
            }
        }
        // From here on the status is neither 200 nor 401, and every branch ends in the throw at
        // the bottom.
        String errorTextToUser;
        switch (statusCode)
        {
            case HttpStatus.SC_FORBIDDEN:
                // A 403 uses a fixed text from GolemApplication, with no body read.
                errorTextToUser = GolemApplication.HTTP_ERROR_403;
                break;
            case HttpStatus.SC_BAD_REQUEST:
                // Reading the body can throw IOException, which leaves this method as an
                // IOException and not as a RequestFailedException.
                String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
                try
                {
                    JSONObject json = new JSONObject(responseContent);
                    // Only a body shaped like {"status":"error","message":"X"} shows X to the
                    // user. Any other JSON falls back to the generic 400 text.
                    if (json.has("status") && json.getString("status").equalsIgnoreCase("error") && json.has("message"))
                    {
                        errorTextToUser = json.getString("message");
                    }
                    else
                    {
                        errorTextToUser = getString(R.string.service_error_unexpected_400_error);
                    }
                }
                catch(JSONException e)
                {
                    // A non-JSON 400 body reports the parser's message inside
                    // operation_failed_error.
                    errorTextToUser = getString(R.string.operation_failed_error, e.getMessage());
                }
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
            case HttpStatus.SC_NOT_IMPLEMENTED:
            case HttpStatus.SC_BAD_GATEWAY:
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
            case HttpStatus.SC_GATEWAY_TIMEOUT:
            case HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED:
                // For these server-side codes, such as 502, only the numeric code is formatted
                // into the text; the body is not read.
                errorTextToUser = getString(R.string.server_returned_http, statusCode);
                break;

            default:
                // Any other status, such as 404, reports the code, the reason phrase and the full
                // body text.
                errorTextToUser = getString(R.string.server_returned, statusCode, response.getStatusLine().getReasonPhrase(), EntityUtils.toString(response.getEntity(), "UTF-8"));
        }

        throw new RequestFailedException(errorTextToUser);
    }

    /**
     * Returns the optional parent event info, or null when the extra was not sent. Callers skip
     * the child refresh on null.
     */
    private CompactEventInfo getTopLevelParentEventInfo(Intent requestData) {
        if (requestData.hasExtra(TOP_LEVEL_PARENT_EVENT_INFO)) {
            return requestData.getParcelableExtra(TOP_LEVEL_PARENT_EVENT_INFO);
        } else {
            return null;
        }
    }

    /**
     * Success replies and unauthorized replies carry no error text.
     */
    private void prepareAndSendResponseForRequest(Intent requestData, int responseCode) {
        prepareAndSendResponseForRequest(requestData, responseCode, null);
    }

    /**
     * Builds one reply Message: what holds the result code, obj holds the request id and data
     * holds the error text. It sends this through the Messenger taken from the request's extras.
     */
    private void prepareAndSendResponseForRequest(Intent requestData, int responseCode, final String errorMessage) {
        Bundle extras = requestData.getExtras();
        // An Intent without extras has no Messenger, so no reply is attempted.
        if (extras != null) {
            Message message = Message.obtain();
            message.what = responseCode;
            // The request id is a String and may be null when the sender did not set one.
            message.obj = requestData.getStringExtra(REQUEST_ID);
            // Null and empty texts both skip the bundle, so receivers see no
            // ERROR_MESSAGE_IN_RESULTS_DATA entry for them.
            if (!TextUtils.isEmpty(errorMessage)) {
                Bundle additionalData = new Bundle();
                additionalData.putString(GolemService.ERROR_MESSAGE_IN_RESULTS_DATA, errorMessage);
                message.setData(additionalData);
            }
            Messenger messenger = (Messenger) extras.get(GolemService.MESSENGER);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                if (Log.isErrorEnabled(LOG_TAG)) {
                    Log.e(LOG_TAG, "Failed to send results back from service: " + e.getMessage() + " [requestData = " + requestData + "]", e);
                }
            }
        }
    }

    /**
     * Every handler obtains its HTTP client through this method, so changing the client source
     * only needs this one place.
     */
    private DefaultHttpClient getHttpClient() {
        return EasyHttpClient.getHttpClient();
    }

    /**
     * Posts a check-in built from the ACTION and UUID extras, with the body validated. As in
     * registerToken, network errors surface as RequestFailedException with the exception text.
     */
    private final void sendCheckIn(Intent requestData) throws NotAuthorizedException, RequestFailedException
    {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            String action = requestData.getStringExtra(ACTION);
            String uuid = requestData.getStringExtra(UUID);
            HttpPost request = GolemApplication.getServiceRequestFactory().createCheckInRequest(action, uuid);
            response = httpClient.execute(request);
            checkRequestStatusCodeAndThrowInCaseOfError(response);
            response.getEntity().consumeContent();
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Asks the server for the current login and stores it in the preferences. The value must be
     * non-empty for the request to count as successful.
     */
    private final void sendGetLogin(Intent requestData) throws NotAuthorizedException, RequestFailedException
    {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet request = GolemApplication.getServiceRequestFactory().createGetLoginRequest();
            response = httpClient.execute(request);
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response);
            String login = new JSONObject(jsonText).getString(LOGIN);
            // With an empty login the exception message is that empty string and it has no cause.
            // onHandleIntent then replies FAILED with no error bundle, because TextUtils.isEmpty
            // rejects the text.
            if (login == null || login.isEmpty()) {
                throw new RequestFailedException(login);
            }
            GolemApplication.getPreferences().setUserLogin(login);
            response.getEntity().consumeContent();
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Fetches the root list like getRootEvents, but keeps it only in memory on the application
     * object. It does not clear messages, touch the database or change the last update time.
     */
    private final void getRootEventsWithoutUpdate(Intent requestData) throws RequestFailedException, NotAuthorizedException, IOException {
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet request = GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest();
            response = httpClient.execute(request);
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            response.getEntity().consumeContent();
            ArrayList<Event> events = EventFactory.eventsListFromJsonArray(jsonText);
            // Stores the full parsed list. Callers read it from GolemApplication after receiving
            // OK.
            GolemApplication.getInstance().setLatestRootEvents(events);
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    // Only the most recently scheduled check task may raise notifications; older ones stop early.
    private final void checkActualEvents(Intent requestData) throws RequestFailedException, NotAuthorizedException, IOException
    {
        // The check runs against the manager's latest check time and repeats that comparison
        // before each step with visible effects, since a newer task may be scheduled while this
        // one waits on the network.
        HttpResponse response = null;
        try {
            Log.i(LOG_TAG, "checkActualEvents operation started");
            // Without the extra, the current time becomes this run's check time and is compared
            // like any other.
            long checkTime = requestData.getLongExtra(ACTUAL_EVENTS_CHECK_START_TIME, System.currentTimeMillis());
            boolean isServerPush = requestData.getBooleanExtra(IS_SERVER_PUSH, false);
            // Exits before any network call and still replies OK, so a superseded run never
            // reports an error.
            if (!GolemApplication.getActualEventsCheckManager().isLastActualEventsCheckTime(checkTime)) {
                Log.i(LOG_TAG, "Stopping actual events check as we are not the latest update task");
                prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
                return;
            }
            Log.d(LOG_TAG, "checkTime is " + checkTime);
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet request = GolemApplication.getServiceRequestFactory().createGetRootEventsHttpRequest();
            response = httpClient.execute(request);
            String jsonText = checkRequestStatusCodeAndThrowInCaseOfError(response, false);
            response.getEntity().consumeContent();
            ArrayList<Event> rootEvents = EventFactory.eventsListFromJsonArray(jsonText);
            // Copies the manager's list so the loops below work on a fixed snapshot.
            ArrayList<String> actualEvents = new ArrayList<>(GolemApplication.getActualEventsCheckManager().getActualEvents());
            // The non-short-circuit & still evaluates both sides. The result is true only when the
            // actual-events list and the fetched root list are both non-empty.
            boolean shouldCheck = !actualEvents.isEmpty() & (rootEvents != null && !rootEvents.isEmpty());
            // Exits with OK either when there is nothing to compare or when a newer task took over
            // during the fetch; only the latter is logged.
            if (!(shouldCheck & GolemApplication.getActualEventsCheckManager().isLastActualEventsCheckTime(checkTime))) {
                if (!GolemApplication.getActualEventsCheckManager().isLastActualEventsCheckTime(checkTime)) {
                    Log.i(LOG_TAG, "Stopping actual events check as we are not the latest update task");
                }
                prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
                return;
            }
            // Push branch: shows at most one notification carrying the last push message. It does
            // so only if some critical event assigned to the current user, without downtime and
            // not marked, has seen no local update since the relevant time.
            if (isServerPush)
            {
                String message = GolemApplication.getInstance().getNotificationLastMessage();
                // Without a stored push message there is nothing to show, so the loop is skipped
                // and OK is sent.
                boolean shouldCheck1 = !TextUtils.isEmpty(message);
                if (shouldCheck1) {
                    Log.d(LOG_TAG, "Check for server push");
                    String userLogin = GolemApplication.getPreferences().getUserLogin();
                    for (int i = 0; i < rootEvents.size(); i++) {
                        Event event = rootEvents.get(i);
                        // The comparison ignores case. An event with no responsible user, or a
                        // null stored login, is always skipped.
                        if (event.activeResponsible == null || !event.activeResponsible.equalsIgnoreCase(userLogin)) {
                            Log.i(LOG_TAG, "Skipped event as user is not responsible for it.");
                        } else {
                            if (event.hasDowntime || event.marked || !event.priority.equals(Priority.CRITICAL)) {
                                Log.i(LOG_TAG, "Skipped event as is has downtime or marked or priority not critical.");
                            } else {
                                // The reference time is the later of the check start and the
                                // event's time up. For example, checkTime 1000 and timeUpInMillis
                                // 1500 ask whether the event was updated locally since 1500.
                                if (!GolemApplication.getLastEventUpdateTimeRegistry().wasUpdatedSinceTime(event.id, Math.max(checkTime, event.timeUpInMillis))) {
                                    // Checked again right before notifying, so a superseded run
                                    // stops the loop without showing anything.
                                    if (!GolemApplication.getActualEventsCheckManager().isLastActualEventsCheckTime(checkTime)) {
                                        Log.i(LOG_TAG, "Stopping actual events check as we are not the latest update task");
                                        break;
                                    }
                                    NotificationUtils.showLatestMessageReceivedNotificationButtonWithLoginActivityAsContentIntent(GolemApplication.getContext(), message);
                                    // Stops after the first qualifying event, so one run shows at
                                    // most one notification.
                                    break;
                                } else {
                                    Log.i(LOG_TAG, "Skipped event as it was recently locally updated.");
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Non-push branch: counts root events whose id is in the snapshot and that have
                // downtime or are marked. A root event is counted once per occurrence in the list.
                int matchedIdCount = 0;
                for (int i = 0; i < rootEvents.size(); ++i)
                {
                    Event event = rootEvents.get(i);
                    boolean contains = actualEvents.contains(event.id);

                    if (contains && (event.hasDowntime || event.marked))
                    {
                        ++matchedIdCount;
                    }
                }

                // Every tracked event must be found handled. For example, snapshot [a, b] with a
                // marked and b in downtime gives 2 == 2 and shows the notification; if b is absent
                // from the root list, the count is 1 and nothing happens.
                if (matchedIdCount == actualEvents.size() && GolemApplication.getActualEventsCheckManager().isLastActualEventsCheckTime(checkTime))
                {
                    String lastMessage = GolemApplication.getInstance().getNotificationLastMessage();
                    // The last push message is formatted into the problem-dismissed text shown in
                    // the silent notification.
                    String message = GolemApplication.getContext().getString(R.string.golem_message_problem_dismissed_notification, lastMessage);
                    NotificationUtils.showLatestMessageReceivedSilentNotification(GolemApplication.getContext(), message);
                    // Stops the periodic check only if this run is still the latest, so a newer
                    // task is left running.
                    GolemApplication.getActualEventsCheckManager().stopActualEventsCheckTaskIfIsLastActualEventsCheckTime(checkTime);
                }
            }
            // Every path that reaches here replies OK, whether or not a notification was shown.
            prepareAndSendResponseForRequest(requestData, ResultCodes.OK);
        } catch (NotAuthorizedException naEx) {
            throw naEx;
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (RequestFailedException rfEx) {
            throw rfEx;
        } catch (Exception ex) {
            throw new RequestFailedException("Operation failed: " + exceptionGetMessage(ex), ex);
        } finally {
            closeResponseQuitely(response);
        }
    }

    /**
     * Joins the exception's message with its cause. For example, a message "Operation failed: x"
     * with a cause gives "Operation failed: x\n" followed by the cause's toString. A null message
     * with a cause gives "null\n..." through string concatenation, and with no cause a null
     * message is returned as null.
     */
    private String exceptionGetMessage(final Throwable ex) {
        String message = ex.getMessage();
        if (ex.getCause() != null) {
            message += "\n"+ex.getCause().toString();
        }
        return message;

    }
}
