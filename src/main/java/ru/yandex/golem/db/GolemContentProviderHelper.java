/*
 * Keeps the local events table in step with event lists and event trees fetched from a server,
 * turning each sync into one ContentResolver batch against the "ru.yandex.golem" authority. Rows
 * form a two-level hierarchy: top-level rows store 0 in both parent columns, while each descendant
 * stores its top-level row's _id in top_level_parent_id and its direct parent's _id in
 * immediate_parent_id. A sync reads the stored event_id-to-_id map for one scope, compares it by
 * event id with the incoming data, and emits delete, update and insert operations. All of these go
 * through shared builders that convert an Event with eventToContentValues. Further methods write
 * per-row update status and error messages.
 */
package ru.yandex.golem.db;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.activity.CompactEventInfo;
import ru.yandex.golem.model.Event;

public class GolemContentProviderHelper {
	/**
	 * Stored in both parent columns of top-level rows, so querying top_level_parent_id for this
	 * value returns the top-level rows.
	 */
	public static final long ROOT_EVENT_PARENT_ID = 0;
	
	/**
	 * Projection for reading full event rows, used for example by the single-event cursor loader.
	 */
	public static final String[] SELECT_EVENTS_COLUMNS = new String[] {
		"_id",
		"top_level_parent_id",
		"immediate_parent_id",
		"event_id",
		"marked",
		"has_downtime",
		"has_children",
		"priority",
		"timeup",
		"time_start",
		"object_name",
		"object_id",
		"eventtype_name",
		"eventtype_id",
		"latest_user_message",
		"latest_user_message_time",
		"latest_user_message_username",
		"latest_monitor_message",
		"latest_detailed_monitor_message",
		"latest_monitor_message_time",
		"update_status",
		"last_server_update_time",
		"last_server_update_error_message",
		"active_responsible"
	};

	/**
	 * Replaces the stored top-level set with newTopLevelEvents, matched by Event.id against the
	 * event_id column. Matches are updated in place and keep their _id, unknown events are
	 * inserted as new top-level rows, and stored top-level rows missing from the list are deleted
	 * with every row under them. Example: stored {a:1, b:2} and new [b, c] give a delete of 1 and
	 * its descendants, an update of 2 and an insert of c.
	 */
	public void updateOrRemoveOrInsertTopLevelEvents(ArrayList<Event> newTopLevelEvents) throws RemoteException, OperationApplicationException {
		// Maps event_id to row _id for the rows stored with parent 0.
		HashMap<String, Long> existingEventsDbIdToHrefMapping = getChildIdToHrefMappingByTopLevelParentId(ROOT_EVENT_PARENT_ID);
		
		ArrayList<ContentProviderOperation> updateOperations = createUpdatingExistingTopLevelEventsOperations(newTopLevelEvents, existingEventsDbIdToHrefMapping);
		ArrayList<ContentProviderOperation> insertOperations = createInsertingNewTopLevelEventsOperations(newTopLevelEvents, existingEventsDbIdToHrefMapping);
		ArrayList<ContentProviderOperation> deleteOperations = createDeletingRemovedTopLevelEventsOperations(newTopLevelEvents, existingEventsDbIdToHrefMapping);
		
		ArrayList<ContentProviderOperation> allOperations = new ArrayList<ContentProviderOperation>();
		// None of these operations uses back-references, so their positions in the batch carry no
		// meaning beyond execution order.
		allOperations.addAll(deleteOperations);
		allOperations.addAll(updateOperations);
		allOperations.addAll(insertOperations);
		
		GolemApplication.getContext().getContentResolver().applyBatch(
			"ru.yandex.golem", allOperations); 
	}

	/**
	 * One update per incoming event whose id is already stored, aimed at that row's _id; the
	 * parent columns are not rewritten.
	 */
	private ArrayList<ContentProviderOperation> createUpdatingExistingTopLevelEventsOperations(
			ArrayList<Event> topLevelEvents, HashMap<String, Long> existingEventsHref) {
		ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		
		for (Event event : topLevelEvents) {
			if (existingEventsHref.containsKey(event.id)) {
				updateOperations.add(createUpdateEventOperation(event, existingEventsHref.get(event.id)));
			}
		}
		
		return updateOperations;
	}
	
	/**
	 * Each unknown event becomes an insert with both parent columns set to ROOT_EVENT_PARENT_ID.
	 */
	private ArrayList<ContentProviderOperation> createInsertingNewTopLevelEventsOperations(
			ArrayList<Event> topLevelEvents, HashMap<String, Long> existingEventsHref) {
		ArrayList<ContentProviderOperation> insertOperations = new ArrayList<ContentProviderOperation>();
		
		for (Event event : topLevelEvents) {
			if (!existingEventsHref.containsKey(event.id)) {
				insertOperations.add(createInsertEventOperation(event, ROOT_EVENT_PARENT_ID, ROOT_EVENT_PARENT_ID));
			}
		}
		
		return insertOperations;
	}
	
	/**
	 * Finds stored top-level rows whose event id is absent from the incoming list, and deletes
	 * each together with all rows whose top_level_parent_id points at it, removing its whole
	 * subtree.
	 */
	private ArrayList<ContentProviderOperation> createDeletingRemovedTopLevelEventsOperations(
			ArrayList<Event> topLevelEvents, HashMap<String, Long> existingEventsHref) {
		ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<ContentProviderOperation>();
		
		// Used as a set of incoming ids: the values are always null and only containsKey is
		// consulted.
		HashMap<String, Object> newEventsIds = new HashMap<String, Object>();
		
		for (Event event: topLevelEvents) {
			newEventsIds.put(event.id, null);
		}
		
		ArrayList<Long> topLevelEventsToRemove = new ArrayList<Long>();
		
		for (Map.Entry<String, Long> currentEvent : existingEventsHref.entrySet()) {
			String currentEventId = currentEvent.getKey();
			if (!newEventsIds.containsKey(currentEventId)) {
				long topLevelEventId = currentEvent.getValue();
				topLevelEventsToRemove.add(topLevelEventId);
				// Runs one query per removed top-level row while the batch is still being built.
				topLevelEventsToRemove.addAll(getChildEventIdsForTopLevelEvent(topLevelEventId));				
			}
		}
		
		for (Long eventDbId : topLevelEventsToRemove) {
			deleteOperations.add(createDeleteEventOperation(eventDbId));
		}
		
		return deleteOperations;
	}

	/**
	 * Returns the _id of every row stored under the given top-level row at any depth, because each
	 * descendant carries the top-level _id and not only its direct parent's.
	 */
	private ArrayList<Long> getChildEventIdsForTopLevelEvent(long topLevelEventId) {
		ArrayList<Long> eventIds = new ArrayList<Long>();
		
		Cursor c = GolemApplication.getContext().getContentResolver().query(
			GolemContentProvider.EVENTS_TABLE_URI, new String[] { "_id" }, 
			"top_level_parent_id=?", new String[] { String.valueOf(topLevelEventId) }, null);
		
		try {
			int idColumnIndex = c.getColumnIndex("_id");
			
			while (c.moveToNext()) {
				Long id = c.getLong(idColumnIndex);
				eventIds.add(id);			
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return eventIds;
	}
	
	/**
	 * Writes only last_server_update_time to one row, addressed both by the id-suffixed URI and by
	 * the _id selection; other columns are untouched.
	 */
	public void setLastServerUpdateTimeForTopLevelEvent(long topLevelEventDbId, long lastServerUpdateTimeMillis) {
		ContentValues eventUpdateContentValues = new ContentValues();
		eventUpdateContentValues.put("last_server_update_time", lastServerUpdateTimeMillis);
		
		Uri eventUri = ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, topLevelEventDbId);
		String[] selectionArgs = new String[]{ String.valueOf(topLevelEventDbId) };
		GolemApplication.getContext().getContentResolver().update(eventUri, eventUpdateContentValues, 
			"_id=?", selectionArgs);
	}
	
	/**
	 * Syncs the stored descendants of one top-level row with the children tree of topLevelEvent,
	 * and refreshes the top-level row itself, stamping every updated or inserted row with
	 * lastServerUpdateTime. A new descendant may hang under another new descendant whose _id does
	 * not exist yet, so its immediate_parent_id is taken from the parent's insert result within
	 * the same batch.
	 */
	public void updateRemoveOrInsertChildEventsForTopLevel(long topLevelEventDbId, Event topLevelEvent, long lastServerUpdateTime) throws RemoteException, OperationApplicationException {
		HashMap<String, Long> childIdToHrefMapping = getChildIdToHrefMappingByTopLevelParentId(topLevelEventDbId);
		
		ArrayList<Event> allEvents = new ArrayList<Event>();
		HashMap<String, String> parentEventId = new HashMap<String, String>(); 
		// Fills allEvents in pre-order, so each parent precedes its children, and maps each
		// descendant's id to its parent's id; the top-level event itself is in neither.
		flatternEventsTree(topLevelEvent, allEvents, parentEventId);
		
		// Deletes are computed before the top-level entry is added to the map: parentEventId has
		// no key for the top-level id, so adding it first would queue a delete of the top-level
		// row.
		ArrayList<ContentProviderOperation> deleteOperations = createDeletingRemovedTopLevelEventChildrenOperations(parentEventId, childIdToHrefMapping);
		// Lets direct children of the top-level event resolve their immediate parent _id while
		// inserts are built.
		childIdToHrefMapping.put(topLevelEvent.id, topLevelEventDbId);
		ArrayList<ContentProviderOperation> updateOperations = createUpdatingExistiongTopLevelEventChildrenOperations(allEvents, childIdToHrefMapping, lastServerUpdateTime);
		ArrayList<ContentProviderOperation> insertOperations = createInsertingNewTopLevelEventChildrenOperations(topLevelEventDbId, allEvents, parentEventId, childIdToHrefMapping, lastServerUpdateTime);

		// The top-level row needs its own update because allEvents holds only descendants.
		updateOperations.add(createUpdateEventOperationWithLastServerUpdateTime(topLevelEvent, topLevelEventDbId, lastServerUpdateTime));
		
		ArrayList<ContentProviderOperation> allOperations = new ArrayList<ContentProviderOperation>();
		// Inserts must lead the batch: back-reference indexes are positions in insertOperations,
		// and they equal batch positions only while that list starts at index 0.
		allOperations.addAll(insertOperations);
		allOperations.addAll(deleteOperations);
		allOperations.addAll(updateOperations);
		
		GolemApplication.getContext().getContentResolver().applyBatch(
			"ru.yandex.golem", allOperations);
	}
	
	/**
	 * Deletes each stored descendant whose event id is not a key of the new child-to-parent map,
	 * that is, which appears nowhere in the new tree. The keys cover every depth, so a row that
	 * moved to another parent is kept.
	 */
	private ArrayList<ContentProviderOperation> createDeletingRemovedTopLevelEventChildrenOperations(
			HashMap<String, String> parentEventHrefForNewEvent, HashMap<String, Long> currentEventsHrefToDbIdMapping) {
		ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<ContentProviderOperation>();
		
		for (Map.Entry<String, Long> eventEntry : currentEventsHrefToDbIdMapping.entrySet()) {
			String eventHref = eventEntry.getKey();
			
			if (!parentEventHrefForNewEvent.containsKey(eventHref)) {
				long eventDbId = eventEntry.getValue();
				deleteOperations.add(createDeleteEventOperation(eventDbId));
			}
		}
		
		return deleteOperations;
	}

	/**
	 * Builds inserts for descendants not yet stored. If the parent was inserted earlier in this
	 * list, its row id comes by back-reference to that insert's index; otherwise the parent is a
	 * stored row or the top-level row, and its _id comes from the map. Pre-order guarantees a new
	 * parent is handled before its children. Example: stored A (_id 7) under top-level T, new B
	 * under A and C under B: B inserts with parent 7 at index 0, then C back-references index 0
	 * and receives B's new _id.
	 */
	private ArrayList<ContentProviderOperation> createInsertingNewTopLevelEventChildrenOperations(
			long topLevelEventDbId, 
			ArrayList<Event> allNewEvents, 
			HashMap<String, String> parentEventHrefForNewEvent,
			HashMap<String, Long> currentEventsHrefToDbIdMapping,
			long lastServerUpdateTime) {
		
		ArrayList<ContentProviderOperation> insertOperations = new ArrayList<ContentProviderOperation>();
		// Maps the id of each event inserted here to the index of its insert in insertOperations.
		HashMap<String, Integer> parentInsertOperationIndex = new HashMap<String, Integer>();
		
		for (Event newEvent : allNewEvents) {
			if (!currentEventsHrefToDbIdMapping.containsKey(newEvent.id)) {
				String immediateParentEventHref = parentEventHrefForNewEvent.get(newEvent.id);
				
				if (parentInsertOperationIndex.containsKey(immediateParentEventHref)) {
					int immediateParentEventInsertOperationIndex = parentInsertOperationIndex.get(immediateParentEventHref);
					insertOperations.add(
						createInsertEventOperationWithLastServerUpdateTimeAndImmediateParentInsertOperationId(
							newEvent, topLevelEventDbId, immediateParentEventInsertOperationIndex, lastServerUpdateTime));
				} else {
					long immediateParentEventDbId = currentEventsHrefToDbIdMapping.get(parentEventHrefForNewEvent.get(newEvent.id));
					insertOperations.add(
						createInsertEventOperationWithLastServerUpdateTime(newEvent, topLevelEventDbId, immediateParentEventDbId, lastServerUpdateTime));
				}
				// Recorded after the add, so size minus one is this insert's own index.
				parentInsertOperationIndex.put(newEvent.id, insertOperations.size() - 1);
			}
		}
		
		return insertOperations;
	}

	/**
	 * Updates every descendant already stored, addressing it by its existing _id; the top-level
	 * entry put into the map is not in allEvents and so gets no update here.
	 */
	private ArrayList<ContentProviderOperation> createUpdatingExistiongTopLevelEventChildrenOperations(
			ArrayList<Event> allEvents, HashMap<String, Long> childIdToHrefMapping, long lastServerUpdateTime) {
		ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		
		for (Event childEvent : allEvents) {
			if (childIdToHrefMapping.containsKey(childEvent.id)) {
				long childEventDbId = childIdToHrefMapping.get(childEvent.id);
				updateOperations.add(createUpdateEventOperationWithLastServerUpdateTime(childEvent, childEventDbId, lastServerUpdateTime));
			}
		}
		
		return updateOperations;
	}
	
	/**
	 * Depth-first walk that appends each child before recursing into it, giving pre-order, and
	 * records child id to parent id; an event with null or empty children ends the recursion.
	 */
	private void flatternEventsTree(Event event, ArrayList<Event> allEvents, HashMap<String, String> parentEventHref) {
		if (event.children != null && !event.children.isEmpty()) {
			String currentEventHref = event.id;
			
			for (Event childEvent : event.children) {
				allEvents.add(childEvent);
				parentEventHref.put(childEvent.id, currentEventHref);
				flatternEventsTree(childEvent, allEvents, parentEventHref);
			}
		}
	}

	/**
	 * Deletes every row of the events table, since no selection is given.
	 */
	public void clearEventsDatabase() {
		GolemApplication.getContext().getContentResolver().delete(
			GolemContentProvider.EVENTS_TABLE_URI, null, null);
	}

	/**
	 * Overwrites one row from event and stamps it with the device's current time, whereas the sync
	 * paths take the time from their caller.
	 */
	public void updateEventWithLastServerUpdateTime(long eventId, Event event) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		
		ContentProviderOperation updateOperation = ContentProviderOperation.newUpdate(
			ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, eventId))
			.withSelection(
				"_id=?", 
				new String[] { String.valueOf(eventId) }
			)
			.withValues(eventToContentValues(event))
			.withValue(
				"last_server_update_time", System.currentTimeMillis())
			.build();
		updateOperations.add(updateOperation);
		
		GolemApplication.getContext().getContentResolver().applyBatch(
			"ru.yandex.golem", updateOperations);
	}
	
	
	/**
	 * Returns event_id to _id for each row whose top_level_parent_id equals eventId: with 0 that
	 * is the top-level set, with a top-level _id it is all of that row's descendants. If two rows
	 * share an event_id, the one read last wins.
	 */
	private HashMap<String, Long> getChildIdToHrefMappingByTopLevelParentId(long eventId) {
		Cursor c = GolemApplication.getContext().getContentResolver().query(
			GolemContentProvider.EVENTS_TABLE_URI, new String[] { "_id", "event_id" }, 
			"top_level_parent_id=?", new String[] { String.valueOf(eventId) }, null);
		
		HashMap<String, Long> idToHrefMapping = new HashMap<String, Long>();
		
		try {
			int idColumnIndex = c.getColumnIndex("_id");
			int hrefColumnIndex = c.getColumnIndex("event_id");	
			
			while (c.moveToNext()) {
				Long id = c.getLong(idColumnIndex);
				String href = c.getString(hrefColumnIndex);
				idToHrefMapping.put(href, id);				
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return idToHrefMapping;
	}
	
	/**
	 * eventToContentValues never writes last_server_update_time, so setting it after withValues
	 * overrides nothing.
	 */
	private ContentProviderOperation createUpdateEventOperationWithLastServerUpdateTime(Event event, long id, long lastServerUpdateTime) {
		return ContentProviderOperation.newUpdate(
			ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, id))
			.withSelection(
				"_id=?", 
				new String[] { String.valueOf(id) }
			)
			.withValues(eventToContentValues(event))
			.withValue(
				"last_server_update_time", lastServerUpdateTime)
			.build();
	}
	
	private ContentProviderOperation createUpdateEventOperation(Event event, long id) {
		return ContentProviderOperation.newUpdate(
			ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, id))
			.withSelection(
				"_id=?", 
				new String[] { String.valueOf(id) }
			)
			.withValues(eventToContentValues(event))
			.build();
	}
	
	/**
	 * Addressed both by the id-suffixed URI and by an _id selection, like the update builders.
	 */
	private ContentProviderOperation createDeleteEventOperation(long id) {
		return ContentProviderOperation.newDelete(ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, id))
				.withSelection("_id=?", new String[] { String.valueOf(id) })
				.build();
	}
	
	/**
	 * The parent columns are set before withValues; eventToContentValues writes neither of them,
	 * so they survive.
	 */
	private ContentProviderOperation createInsertEventOperation(Event event, long topLevelParentId, long immediateParentId) {
		return ContentProviderOperation
				.newInsert(GolemContentProvider.EVENTS_TABLE_URI)
				.withValue(
						"top_level_parent_id",
						topLevelParentId)
				.withValue(
						"immediate_parent_id",
						immediateParentId)
				.withValues(eventToContentValues(event)).build();
	}
	
	private ContentProviderOperation createInsertEventOperationWithLastServerUpdateTime(
			Event event, long topLevelParentId, long immediateParentId, long lastServerUpdateTime) {
		return ContentProviderOperation
				.newInsert(GolemContentProvider.EVENTS_TABLE_URI)
				.withValue(
						"top_level_parent_id",
						topLevelParentId)
				.withValue(
						"immediate_parent_id",
						immediateParentId)
				.withValues(eventToContentValues(event))
				.withValue(
					"last_server_update_time", lastServerUpdateTime)
				.build();
	}
	
	/**
	 * immediate_parent_id comes from the result of the batch operation at
	 * immediateParentInsertOperationId; for an insert that is the new row's id parsed from its
	 * returned URI.
	 */
	private ContentProviderOperation createInsertEventOperationWithLastServerUpdateTimeAndImmediateParentInsertOperationId(
			Event event, long topLevelParentId, int immediateParentInsertOperationId, long lastServerUpdateTime) {
		return ContentProviderOperation
				.newInsert(GolemContentProvider.EVENTS_TABLE_URI)
				.withValue(
						"top_level_parent_id",
						topLevelParentId)
				.withValueBackReference(
						"immediate_parent_id",
						immediateParentInsertOperationId)
				.withValues(eventToContentValues(event))
				.withValue(
					"last_server_update_time", lastServerUpdateTime)
				.build();
	}
	
	/**
	 * Booleans are stored as 1 or 0, priority as its numeric level, times as millisecond longs.
	 * Text fields are written only when non-empty, so an update with a null or empty string keeps
	 * the stored column as it was, and an insert leaves it unset.
	 */
	private ContentValues eventToContentValues(Event event) {
		ContentValues values = new ContentValues();

		values.put("event_id", event.id);
		values.put("marked", event.marked ? 1 : 0);
		values.put("has_downtime", event.hasDowntime ? 1 : 0);
		values.put("has_children", event.hasChildren ? 1 : 0);
		values.put("priority", event.priority.getLevel());
		values.put("timeup", event.timeUpInMillis);
		values.put("time_start", event.timeStartInMillis);
		values.put("latest_user_message_time", event.latestUserMessageTimeMillis);
		values.put("latest_monitor_message_time", event.latestMonitorMessageTimeMillis);
		

		if (!TextUtils.isEmpty(event.objectName) ) {
			values.put("object_name", event.objectName);
		}

		if (!TextUtils.isEmpty(event.objectId) ) {
			values.put("object_id", event.objectId);
		}

		if (!TextUtils.isEmpty(event.eventTypeName) ) {
			values.put("eventtype_name", event.eventTypeName);
		}

		if (!TextUtils.isEmpty(event.eventTypeId) ) {
			values.put("eventtype_id", event.eventTypeId);
		}

		if (!TextUtils.isEmpty(event.latestUserMessage) ) {
			values.put("latest_user_message", event.latestUserMessage);
		}

		if (!TextUtils.isEmpty(event.latestUserMessageUserName) ) {
			values.put("latest_user_message_username", event.latestUserMessageUserName);
		}

		// -1 means the server did not report a position
		if (event.positionOnServer != -1) {
			values.put("position_on_server", event.positionOnServer);
		}

		if (!TextUtils.isEmpty(event.latestMonitorMessage) ) {
			values.put("latest_monitor_message", event.latestMonitorMessage);
		}
		
		if (!TextUtils.isEmpty(event.latestDetailedMonitorMessage) ) {
			values.put("latest_detailed_monitor_message", event.latestDetailedMonitorMessage);
		}

		if (!TextUtils.isEmpty(event.activeResponsible) ) {
			values.put("active_responsible", event.activeResponsible);
		}

		return values;
	}

	/**
	 * These three wrappers set only the status, and through setEventsUpdateStatus they also write
	 * null into last_server_update_error_message, clearing any earlier error.
	 */
	public void markUpdating(ArrayList<CompactEventInfo> events) throws RemoteException, OperationApplicationException {
		setEventsUpdateStatus(events, EventUpdateStatus.UPDATE_IN_PROGRESS);
	}

	public void markUpdateFailed(ArrayList<CompactEventInfo> events) throws RemoteException, OperationApplicationException {
		setEventsUpdateStatus(events, EventUpdateStatus.UPDATE_FAILED);
	}

	/**
	 * A finished update puts rows back into the not-started status.
	 */
	public void markUpdateFinished(ArrayList<CompactEventInfo> events) throws RemoteException, OperationApplicationException {
		setEventsUpdateStatus(events, EventUpdateStatus.UPDATE_NOT_STARTED);
	}
	
	public void setEventsUpdateStatus(ArrayList<CompactEventInfo> events, EventUpdateStatus updateStatus) 
			throws RemoteException, OperationApplicationException {
		setEventsUpdateStatusAndLastUpdateMessage(events, updateStatus, null);
		
	}
	
	public void setEventsUpdateStatusAndLastUpdateMessage(ArrayList<CompactEventInfo> events, 
			EventUpdateStatus updateStatus, String lastUpdateMessage) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
		
		// One update per entry, all applied in one batch; an empty list applies an empty batch.
		for (CompactEventInfo eventInfo : events) {
			ContentProviderOperation udpateOperation = ContentProviderOperation.newUpdate(
				ContentUris.withAppendedId(GolemContentProvider.EVENTS_TABLE_URI, eventInfo.dbId))
				.withSelection("_id=?", 
					new String[] { String.valueOf(eventInfo.dbId) })
				.withValue("update_status", updateStatus.getValue())
				.withValue("last_server_update_error_message", lastUpdateMessage)
				.build();
			
			updateOperations.add(udpateOperation);
		}
		
		GolemApplication.getContext().getContentResolver().applyBatch(
				"ru.yandex.golem", updateOperations);
	}
}
