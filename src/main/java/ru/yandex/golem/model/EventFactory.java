/*
 * Builds Event objects from two sources: a database cursor, read through column indexes held in an
 * EventCursorColumnsMapper, and server JSON, either an array of events or a single event. The JSON
 * path goes through fromJSonObject, which uses small helpers for the nested object, event type and
 * message objects and recurses into children. Server times are seconds and are multiplied by 1000
 * into milliseconds; missing optional fields get empty strings, null, zero, false or WARNING.
 * getCompactEventInfoForEvent copies the identifiers into a CompactEventInfo.
 */
package ru.yandex.golem.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.adapter.EventCursorColumnsMapper;

public class EventFactory {
	private static final String
		ACTIVE_RESPONSIBLE_KEY = "active-responsible",
		TIME_UP_KEY = "time-up",
		TIME_START_KEY = "time-start",
		HAS_CHILDREN_KEY = "has-children",
		HREF_KEY = "href",
		MARKED_KEY = "marked",
		HAS_DOWNTIME_KEY = "has-downtime",
		PRIORITY_KEY = "priority",
		SOURCE_KEY = "source",
		NAME_KEY = "name",
		MESSAGE_KEY = "message",
		LATEST_MONITOR_MESSAGE_KEY = "latest-monitor-message",
		LATEST_USER_MESSAGE_KEY = "latest-user-message",
		CHILDREN_KEY = "children",
		TIMESTAMP_KEY = "timestamp",
		OBJECT_KEY = "object",
		EVENT_TYPE_KEY = "eventtype",
		EMPTY_STRING = "";

	/**
	 * Converts server seconds to milliseconds, e.g. 1500 becomes 1,500,000.
	 */
	private static final long
		TIMESTAMPT_MULTIPLIER = 1000,
		DEFAULT_TIMESTAMPT = 0;

	/**
	 * Used when the JSON has no priority key, so a missing priority parses as WARNING.
	 */
	private static final String DEFAULT_PRIORTY = Priority.WARNING.name();

	public static Event fromCursorWithMapper(Cursor cursor, EventCursorColumnsMapper mapper) {
		Event newEvent = new Event();

		// Every column index comes from the mapper, so it must match this cursor's columns, and
		// the cursor must already be on a row.
		newEvent.dbId = cursor.getLong(mapper.idColumnIndex);
		newEvent.id = cursor.getString(mapper.hrefColumnIndex);
		newEvent.objectName = cursor.getString(mapper.objectNameColumnIndex);
		newEvent.objectId = cursor.getString(mapper.objectHrefColumnIndex);
		newEvent.eventTypeName = cursor.getString(mapper.eventTypeNameColumnIndex);
		newEvent.eventTypeId = cursor.getString(mapper.eventTypeHrefColumnIndex);
		newEvent.latestUserMessage = cursor.getString(mapper.latestUserMessageColumnIndex);
		newEvent.latestUserMessageTimeMillis = cursor.getLong(mapper.latestUserMessageTimeColumnIndex);
		newEvent.latestUserMessageUserName = cursor.getString(mapper.latestUserMessageUsernameColumnIndex);
		newEvent.latestMonitorMessage = cursor.getString(mapper.latestMonitorMessageColumnIndex);
		newEvent.latestDetailedMonitorMessage = cursor.getString(mapper.latestDetailedMonitorMessageColumnIndex);
		newEvent.latestMonitorMessageTimeMillis = cursor.getLong(mapper.latestMonitorMessageTimeColumnIndex);
		// Priority is stored as its numeric level; levels matching no constant map to WARNING
		// through Priority.valueOf(int).
		newEvent.priority = Priority.valueOf(cursor.getInt(mapper.priorityColumnIndex));
		// Flags are stored as integers and only 1 counts as true; 0 or any other value reads as
		// false.
		newEvent.hasDowntime = cursor.getInt(mapper.hasDowntimeColumnIndex) == 1;
		newEvent.marked = cursor.getInt(mapper.markedColumnIndex) == 1;
		newEvent.updateStatus = cursor.getInt(mapper.updateStatusColumnIndex);
		newEvent.hasChildren = cursor.getInt(mapper.hasChildrenColumnIndex) == 1;
		newEvent.lastServerUpdateTimeMillis = cursor.getLong(mapper.lastServerUpdateTimeColumnIndex);
		newEvent.lastServerUpdateErrorMessage = cursor.getString(mapper.lastServerUpdateErrorMessageColumnIndex);
		newEvent.timeStartInMillis = cursor.getLong(mapper.timeStartInMillisColumnIndex);
		newEvent.timeUpInMillis = cursor.getLong(mapper.timeUpInMillisColumnIndex);

		newEvent.activeResponsible = cursor.getString(mapper.activeResponsibleColumnIndex);

		return newEvent;
	}

	public static CompactEventInfo getCompactEventInfoForEvent(Event event) {
		// Copies just the database id, event href, object href and event type href.
		CompactEventInfo compactEventInfo = new CompactEventInfo();
		compactEventInfo.dbId = event.dbId;
		compactEventInfo.eventTypeId = event.eventTypeId;
		compactEventInfo.objectId = event.objectId;
		compactEventInfo.id = event.id;
		return compactEventInfo;
	}

	/**
	 * Create list of Event objects from JSON array;
	 * each event gets its 1-based position in positionOnServer
	 *
	 * @param json - JSON array of events
	 * @return parsed events
	 * @throws JSONException
	 */
	public static ArrayList<Event> eventsListFromJsonArray(String json) throws JSONException {
		// Throws JSONException if the text is not an array or an element is not an object.
		final JSONArray jsonArray = new JSONArray(json);

		final int eventsCnt = jsonArray.length();
		final ArrayList<Event> events = new ArrayList<>(eventsCnt);
		for (int i = 0; i < eventsCnt; ++i) {
			final Event newEvent = fromJSonObject(jsonArray.getJSONObject(i));
			newEvent.positionOnServer = i + 1;
			events.add(newEvent);
		}

		return events;
	}

	/**
	 * Create Event object from JSON object
	 *
	 * @param json - JSON object of single event
	 * @return parsed event
	 * @throws JSONException
	 */
	public static Event singleEventFromJson(String json) throws JSONException {
		return fromJSonObject(new JSONObject(json));
	}

	/**
	 * Unlike the cursor path, dbId and updateStatus stay 0, the last server update fields stay
	 * unset, and positionOnServer keeps its unknown default unless the caller sets it.
	 */
	public static Event fromJSonObject(JSONObject jsonObject) throws JSONException {
		Event newEvent = new Event();

		newEvent.id = jsonObject.optString(HREF_KEY, EMPTY_STRING);

		fillObjectInfoFromJSonObject(newEvent, jsonObject.optJSONObject(OBJECT_KEY));
		fillEventTypeFromJSonObject(newEvent, jsonObject.optJSONObject(EVENT_TYPE_KEY));

		// When latest-user-message is absent the text is null and the time 0, since the helper
		// returns the default timestamp 0 before the multiply.
		newEvent.latestUserMessage = getMessageTextFromJSonObject(jsonObject.optJSONObject(LATEST_USER_MESSAGE_KEY));
		newEvent.latestUserMessageTimeMillis = TIMESTAMPT_MULTIPLIER
				* getTimestampFromJSonObject(jsonObject.optJSONObject(LATEST_USER_MESSAGE_KEY));
		newEvent.latestUserMessageUserName = getLatestUserMessageUserName(jsonObject);

		newEvent.latestMonitorMessage = getMessageTextFromJSonObject(jsonObject.optJSONObject(LATEST_MONITOR_MESSAGE_KEY));
		// The JSON carries one monitor message, so the detailed text is the same string.
		newEvent.latestDetailedMonitorMessage = newEvent.latestMonitorMessage;
		newEvent.latestMonitorMessageTimeMillis = TIMESTAMPT_MULTIPLIER
				* getTimestampFromJSonObject(jsonObject.optJSONObject(LATEST_MONITOR_MESSAGE_KEY));

		// Also seconds to milliseconds, with 0 when the key is absent.
		newEvent.timeUpInMillis = jsonObject.optLong(TIME_UP_KEY, 0) * 1000;
		newEvent.marked = jsonObject.optBoolean(MARKED_KEY, false);
		newEvent.hasDowntime = jsonObject.optBoolean(HAS_DOWNTIME_KEY, false);

		// The name is upper-cased with the US locale, so "critical" becomes CRITICAL; a name
		// matching no constant makes Enum.valueOf throw IllegalArgumentException.
		newEvent.priority = Priority.valueOf(jsonObject.optString(PRIORITY_KEY, DEFAULT_PRIORTY)
				.toUpperCase(Locale.US));
		newEvent.hasChildren = jsonObject.optBoolean(HAS_CHILDREN_KEY, false);
		newEvent.timeStartInMillis = jsonObject.optLong(TIME_START_KEY, 0) * 1000;

		newEvent.activeResponsible = jsonObject.optString(ACTIVE_RESPONSIBLE_KEY, null);

		// children stays null when the key is missing, not an array or empty; otherwise each child
		// is parsed recursively and numbered 1, 2 and on within its parent, so positions restart
		// at 1 on each level.
		if (jsonObject.has(CHILDREN_KEY)) {
			final JSONArray children = jsonObject.optJSONArray(CHILDREN_KEY);
			if (children != null && children.length() > 0) {
				final int childrenCnt = children.length();
				newEvent.children = new ArrayList<>(childrenCnt);
				for (int i = 0; i < childrenCnt; ++i) {
					final Event childEvent = fromJSonObject(children.getJSONObject(i));
					childEvent.positionOnServer = i + 1;
					newEvent.children.add(childEvent);
				}
			}
		}

		return newEvent;
	}

	private final static void fillObjectInfoFromJSonObject(Event newEvent, JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			newEvent.objectId = jsonObject.optString(HREF_KEY, EMPTY_STRING);
			newEvent.objectName = jsonObject.optString(NAME_KEY, EMPTY_STRING);
		}
	}

	private final static void fillEventTypeFromJSonObject(Event newEvent, JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			newEvent.eventTypeId = jsonObject.optString(HREF_KEY, EMPTY_STRING);
			newEvent.eventTypeName = jsonObject.optString(NAME_KEY, EMPTY_STRING);
		}
	}

	private final static String getMessageTextFromJSonObject(JSONObject jsonObject) throws JSONException {
		// Tells a missing message object (null) apart from one without a message key (empty
		// string).
		return jsonObject == null ? null : jsonObject.optString(MESSAGE_KEY, EMPTY_STRING);
	}

	private final static long getTimestampFromJSonObject(JSONObject jsonObject) throws JSONException {
		return jsonObject == null ? DEFAULT_TIMESTAMPT : jsonObject.optLong(TIMESTAMP_KEY);
	}

	/**
	 * Follows latest-user-message, then source, then name, and returns null if any step is missing
	 * or not an object.
	 */
	private final static String getLatestUserMessageUserName(JSONObject eventJSONObject) throws JSONException {
		String username = null;
		if (eventJSONObject != null && eventJSONObject.has(LATEST_USER_MESSAGE_KEY)) {
			final JSONObject latestUserMessageJsonObject = eventJSONObject.optJSONObject(LATEST_USER_MESSAGE_KEY);
			if (latestUserMessageJsonObject != null && latestUserMessageJsonObject.has(SOURCE_KEY)) {
				final JSONObject sourceJsonObject = latestUserMessageJsonObject.optJSONObject(SOURCE_KEY);
				if (sourceJsonObject != null) {
					username = sourceJsonObject.optString(NAME_KEY, null);
				}
			}
		}
		return username;
	}
}
