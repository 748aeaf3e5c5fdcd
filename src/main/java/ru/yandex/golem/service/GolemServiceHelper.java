/*
 * Sends operation requests to GolemService as intents and routes each reply back to the listener
 * that asked for it. Every public request method registers its listener under a fresh random
 * request id, builds an intent carrying this helper's Messenger, that id and an integer operation
 * code, adds its own extras and starts the service. Replies come back as messages to the handler,
 * which takes the listener out of the registry by id and calls one of its three callbacks
 * according to msg.what. The two maps form one registry and are only changed together under a
 * shared lock.
 */
package ru.yandex.golem.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.model.DowntimeTarget;
import ru.yandex.golem.util.Log;

@SuppressLint("HandlerLeak")
public class GolemServiceHelper {
	
	private static final String TAG = GolemServiceHelper.class.getSimpleName();
    
	/**
	 * Pending request id to the listener that receives its outcome; an entry lives from
	 * registration until the reply for that id is handled.
	 */
	private HashMap<String, OperationCompletitionListener> listenerByRequestId
		= new HashMap<String, OperationCompletitionListener>();
    
	/**
	 * Reverse index of the first map: listener to the ids it still waits on. A listener's entry is
	 * dropped once its list empties, so only listeners with outstanding requests stay here; keys
	 * compare by the listener's equals and hashCode.
	 */
	private HashMap<OperationCompletitionListener, ArrayList<String>> requestsIdsByListener
		= new HashMap<OperationCompletitionListener, ArrayList<String>>();
    
	/**
	 * One lock for both maps, so an id is never present in one map and missing from the other;
	 * registration can run on a different thread from the handler.
	 */
	private final Object completionListenersUpdateGuard = new Object();
    
	@SuppressLint("HandlerLeak")
	private final Handler uiThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj carries the request id; a null obj becomes the string "null", which matches
			// no registered UUID, so such a reply is dropped.
			String requestId = String.valueOf(msg.obj);
			// Unregistering before dispatch means a second reply with the same id finds no
			// listener and is ignored, as is any reply with an unknown id.
			OperationCompletitionListener listener = unregisterListenerForRequest(requestId);
			if (listener != null)
				switch (msg.what) {
					case -1: // failure
						String errorMessage = null;
						Bundle data = msg.getData();
						// errorMessage stays null when there is no bundle or no "errorMessage"
						// key, so onFailure must accept null.
						if ((data != null) && data.containsKey("errorMessage"))
							errorMessage = String.valueOf(data.getString("errorMessage"));
						listener.onFailure(errorMessage);
						break;
					case 0: // successfully completed
						listener.onSuccessfullyCompleted();
						break;
					case -2: // authorization failure
						listener.onAuthorizationFailure();
						break;
				}
		}
	};
    
    
    /**
     * Put into every request intent so the service can post results back to uiThreadHandler.
     */
    private final Messenger messenger = new Messenger(uiThreadHandler);
    
    private final Context context;
    
    
    /**
     * The context both starts the service and names the package for the request intent.
     */
    public GolemServiceHelper(Context context) {
        this.context = context;
    }
    
    /**
     * Like every request method here, it registers first and starts the service last; apart from
     * the extras, only the operation code (0 here) tells the requests apart.
     */
    public void getRootEvents(OperationCompletitionListener listener) {
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 0);
    	context.startService(requestIntent);
    }
    
    public void getChildrenEventsForTopLevelEvent(CompactEventInfo topLevelEvent,
    											  OperationCompletitionListener listener) {
		Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 1);
		requestIntent.putExtra("currentEventInfo", topLevelEvent);
    	context.startService(requestIntent);
    }
    
    public void setDowntime(ArrayList<CompactEventInfo> eventsIdList,
    						CompactEventInfo topLevelParentEvent,
    						String message,
    						long downtimeInSeconds,
    						DowntimeTarget downtimeTarget,
    						OperationCompletitionListener listener) {
        // The target is sent as its toString form under "setDowntimeTargetService".
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 3);
        requestIntent.putParcelableArrayListExtra("eventsIdsList", eventsIdList);
		requestIntent.putExtra("topLevelParentEventInfo", topLevelParentEvent);
        requestIntent.putExtra("message", message);
        requestIntent.putExtra("downtimeInSeconds", downtimeInSeconds);
        requestIntent.putExtra("setDowntimeTargetService", downtimeTarget.toString());
    	context.startService(requestIntent);
    }

    public void postComment(ArrayList<CompactEventInfo> eventsIdList,
			   				CompactEventInfo topLevelParentEvent,
			   				String message, OperationCompletitionListener listener) {
	    Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 2);
	    requestIntent.putParcelableArrayListExtra("eventsIdsList", eventsIdList);
	    requestIntent.putExtra("topLevelParentEventInfo", topLevelParentEvent);
	    requestIntent.putExtra("message", message);
	    context.startService(requestIntent);
    }

    public void muteEvents(ArrayList<CompactEventInfo> eventsIdList, OperationCompletitionListener listener) {
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 5);
        requestIntent.putParcelableArrayListExtra("eventsIdsList", eventsIdList);
        context.startService(requestIntent);
    }
    
    public void registerToken(String token, OperationCompletitionListener listener) {
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 4);
        requestIntent.putExtra("pushNotificationDeviceToken", token);
        context.startService(requestIntent);
    }
    
    /**
     * Registers before the intent exists, and so before startService, so a reply can never come
     * back for an id that is not yet known. Example: one listener asking twice gets ids ["a","b"];
     * the reply for "a" leaves ["b"], and the reply for "b" removes the listener's entry.
     */
    private Intent registerListenerAndBuildBaseRequestIntent(OperationCompletitionListener listener, int operationCode) {
		String requestId = UUID.randomUUID().toString();
        synchronized(completionListenersUpdateGuard) {
        	listenerByRequestId.put(requestId, listener);
        	ArrayList<String> runningRequestForListener = requestsIdsByListener.get(listener);
        	if (runningRequestForListener == null) {
        		runningRequestForListener = new ArrayList<String>(2);
        		requestsIdsByListener.put(listener, runningRequestForListener);
        	}
        	runningRequestForListener.add(requestId);
		}
        Intent requestIntent = new Intent(context, GolemService.class);
        // The extra keys written here are the names the receiving side reads, so renaming one
        // breaks the request.
        requestIntent.putExtra("messender", messenger);
        requestIntent.putExtra("requestId", requestId);
        requestIntent.putExtra("operation", operationCode);
		return requestIntent;
	}
    
    /**
     * Removes the id from both maps under the lock and returns the listener, or null when the id
     * was never registered or was already handled.
     */
    private OperationCompletitionListener unregisterListenerForRequest(String requestId) {
    	synchronized(completionListenersUpdateGuard) {
        	OperationCompletitionListener listener = listenerByRequestId.remove(requestId);
        	if (listener != null) {
        		ArrayList<String> runningRequestsForListener = requestsIdsByListener.get(listener);
        		if (runningRequestsForListener != null) {
        			runningRequestsForListener.remove(requestId);
        			if (runningRequestsForListener.isEmpty())
        				requestsIdsByListener.remove(listener);
        		}
        	}
			return listener;
		}
	}


	public void sendCheckIn(String action, String uuid, OperationCompletitionListener listener) {
		Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 6);
		requestIntent.putExtra("action", action);
		requestIntent.putExtra("uuid", uuid);
		context.startService(requestIntent);
	}
	
	public void sendGetLogIn(OperationCompletitionListener listener) {
		Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 7);
		context.startService(requestIntent);
	}
    
    public void getRootEventsWithoutUpdate(OperationCompletitionListener listener) {
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 8);
    	context.startService(requestIntent);
    }
    
    /**
     * The check time goes out under the key "actualEventsChangeStartTime", which differs from the
     * parameter name.
     */
    public void checkActualEvents(long actualEventsCheckStartTime, boolean isServerPush, OperationCompletitionListener listener) {
        Intent requestIntent = registerListenerAndBuildBaseRequestIntent(listener, 9);
        requestIntent.putExtra("actualEventsChangeStartTime", actualEventsCheckStartTime);
        requestIntent.putExtra("isServerPush", isServerPush);
        Log.i(TAG, "Start checkActualEvents task in service");
    	context.startService(requestIntent);
    }
}
