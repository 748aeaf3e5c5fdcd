/*
 * Handles a push broadcast whose JSON payload sits under "com.parse.Data". For a logged-in user it
 * parses the payload into MESSAGE and tells data-updated listeners that an update came in. If the
 * payload has non-empty text under "m", it also saves sent and received timestamps as a Parse
 * object and stores the text as the last notification message. It then hands the "ids" list,
 * rewritten as "/events/<id>/" strings, to the actual events check manager. All helpers read
 * MESSAGE, so they depend on onReceive having parsed the current payload first.
 */
package ru.yandex.golem.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.util.Log;
import ru.yandex.golem.util.LoginUtils;

public class ParsePushReceiver extends BroadcastReceiver {

    private static final String TAG = ParsePushReceiver.class.getSimpleName();
    
    public static final String PARSE_DATA = "com.parse.Data";
    private static final String LATEST_MESSAGE_IDS = "ids";
    private static final String LATEST_MESSAGE_TEXT = "m";

    /**
     * The payload of the broadcast being handled; it is overwritten in each onReceive and read by
     * every helper below.
     */
    private JSONObject MESSAGE;

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (Log.isInfoEnabled(TAG))
    		Log.i(TAG, "Received message");
    	if (!LoginUtils.isLoggedIn()) {
            Log.i(TAG, "User not logged in, so return");
    		return;
    	}
        
    	try {
    	    MESSAGE = new JSONObject(intent.getStringExtra(PARSE_DATA));
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    		Log.i(TAG, "Can't parse JSON object");
    		return;
    	}

    	// Listeners are told about any payload that parses, even one without message text.
    	GolemApplication.getDataUpdatedListenersRegistry().notifyUpdateReceived();

        showLatestMessageNotificationIfAny(context, intent);
    }

    private void showLatestMessageNotificationIfAny(Context context,
			Intent intent) {
		if (!hasLatestMessage(intent)) {
			Log.i(TAG, "Last message is empty. So return.");
			return;
		}
		sendEvents(intent);
		
		GolemApplication.getInstance().setNotificationLastMessage(getLatestMessage(intent));
        startActualEventsCheck(getActualEvents(intent));
	}

	private boolean hasLatestMessage(Intent intent) {
		// True only when the "m" text is non-empty; optString returns an empty string for a
		// missing key.
		return intent.hasExtra(PARSE_DATA) && 
				!TextUtils.isEmpty(getLatestMessage(intent));
	}

	private String getLatestMessage(Intent intent) {
		return MESSAGE.optString(LATEST_MESSAGE_TEXT);
	}

    private List<String> getActualEvents(Intent intent) {
        List<String> eventIds = new ArrayList<String>();
        // optJSONArray gives null when "ids" is missing or is not an array; both cases yield an
        // empty list.
        JSONArray eventIdsArray = MESSAGE.optJSONArray(LATEST_MESSAGE_IDS);
        if (eventIdsArray != null) {
            if (Log.isErrorEnabled(TAG))
                Log.i(TAG, "Push notification with event ids: " + eventIdsArray + " received");
            // Example: ids [123, 456] become "/events/123/" and "/events/456/", the form
            // ActualEventsCheckTask matches against; an empty list makes the manager stop its
            // checks.
            for (int i = 0; i < eventIdsArray.length(); i++)
                eventIds.add(String.format("/events/%s/", eventIdsArray.optString(i)));
        } else {
            if (Log.isErrorEnabled(TAG))
                Log.i(TAG, "Push notification without event ids received");
        }
        return eventIds;
    }
    
    private void startActualEventsCheck(List<String> eventIds) {
        GolemApplication.getActualEventsCheckManager().
                checkActualEventsWithNewActualEventsAndIfNotEmpty(eventIds);
    }
    
    private void sendEvents(Intent intent) {
        String pushSentTimestamp = MESSAGE.optString("timestamp");
        // The received time is in whole seconds since the epoch; the sent time is kept as the
        // payload's "timestamp" string, or an empty string if absent.
        long currentTime = System.currentTimeMillis() / 1000;
        String pushReceivedTimestamp = String.valueOf(currentTime); 
        sendEventsToParse(pushSentTimestamp, pushReceivedTimestamp);
    }
    
	private void sendEventsToParse(String pushSentTimestamp,
			String pushReceivedTimestamp) {
    	ParseObject pushEvent = new ParseObject("PushEvent");
    	pushEvent.put("Login", LoginUtils.getUserLogin());
        pushEvent.put("Sent", pushSentTimestamp);
        pushEvent.put("Received", pushReceivedTimestamp);
        // Saves asynchronously; nothing here waits for or checks the result.
        pushEvent.saveInBackground();
	}

}
