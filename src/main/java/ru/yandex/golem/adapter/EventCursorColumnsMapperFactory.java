/*
 * Builds an EventCursorColumnsMapper for one cursor by asking the cursor for the position of each
 * event column by name. It runs once per cursor, before any rows are read, so the name lookups are
 * not repeated for every row.
 */
package ru.yandex.golem.adapter;

import android.database.Cursor;

public class EventCursorColumnsMapperFactory {

    /**
     * Each field gets the cursor's index for its column, or -1 when the cursor lacks that column;
     * the mapper is only valid for cursors with the same column layout as this one.
     */
    public static EventCursorColumnsMapper getMapperForCursor(Cursor cursor) {
        final EventCursorColumnsMapper newMapper = new EventCursorColumnsMapper();

        newMapper.idColumnIndex = cursor.getColumnIndex("_id");
        newMapper.objectNameColumnIndex = cursor.getColumnIndex("object_name");
        // The href fields take their positions from id columns: object_id here, and eventtype_id
        // and event_id below.
        newMapper.objectHrefColumnIndex = cursor.getColumnIndex("object_id");
        newMapper.eventTypeNameColumnIndex = cursor.getColumnIndex("eventtype_name");
        newMapper.eventTypeHrefColumnIndex = cursor.getColumnIndex("eventtype_id");
        newMapper.latestUserMessageColumnIndex = cursor.getColumnIndex("latest_user_message");
        newMapper.latestUserMessageTimeColumnIndex = cursor.getColumnIndex("latest_user_message_time");
        newMapper.latestUserMessageUsernameColumnIndex = cursor.getColumnIndex("latest_user_message_username");
        newMapper.latestMonitorMessageColumnIndex = cursor.getColumnIndex("latest_monitor_message");
        newMapper.latestDetailedMonitorMessageColumnIndex = cursor.getColumnIndex("latest_detailed_monitor_message");
        newMapper.latestMonitorMessageTimeColumnIndex = cursor.getColumnIndex("latest_monitor_message_time");
        newMapper.priorityColumnIndex = cursor.getColumnIndex("priority");
        newMapper.hrefColumnIndex = cursor.getColumnIndex("event_id");
        newMapper.hasDowntimeColumnIndex = cursor.getColumnIndex("has_downtime");
        newMapper.markedColumnIndex = cursor.getColumnIndex("marked");
        newMapper.updateStatusColumnIndex = cursor.getColumnIndex("update_status");
        newMapper.hasChildrenColumnIndex = cursor.getColumnIndex("has_children");
        newMapper.lastServerUpdateTimeColumnIndex = cursor.getColumnIndex("last_server_update_time");
        newMapper.lastServerUpdateErrorMessageColumnIndex = cursor.getColumnIndex("last_server_update_error_message");
        // Both time fields are read from columns named without the millis suffix the field names
        // carry.
        newMapper.timeStartInMillisColumnIndex = cursor.getColumnIndex("time_start");
        newMapper.timeUpInMillisColumnIndex = cursor.getColumnIndex("timeup");
        newMapper.activeResponsibleColumnIndex = cursor.getColumnIndex("active_responsible");

        return newMapper;
    }
}
