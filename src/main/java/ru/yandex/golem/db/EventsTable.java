/*
 * Holds the SQL schema of the events table as string constants: a create statement, two index
 * statements and a drop statement, all built from the column names in the nested Columns
 * interface. The index statements can only run after CREATE_SCRIPT, because they need the table to
 * exist. The content provider and the cursor loader in this package reuse TABLE_NAME and Columns
 * to build their URI, selection and sort order.
 */
package ru.yandex.golem.db;

public class EventsTable {

    public static final String TABLE_NAME = "events";
    /**
     * Flags such as marked, has_downtime and has_children are INTEGER columns that default to 0,
     * and the loader's "=0" filters rely on that default. update_status defaults to
     * UPDATE_NOT_STARTED.getValue(), so the column holds getValue() numbers, not enum names or
     * ordinals.
     */
    public static final String CREATE_SCRIPT =
            "CREATE TABLE " + TABLE_NAME + "( "
                    + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.TOP_LEVEL_PARENT_ID + " INTEGER DEFAULT 0, "
                    + Columns.IMMEDIATE_PARENT_ID + " INTEGER DEFAULT 0, "
                    + Columns.EVENT_ID + " TEXT, "
                    + Columns.MARKED + " INTEGER DEFAULT 0, "
                    + Columns.HAS_DONWTIME + " INTEGER DEFAULT 0, "
                    + Columns.HAS_CHILDREN + " INTEGER DEFAULT 0, "
                    + Columns.UPDATE_STATUS + " INTEGER DEFAULT " + EventUpdateStatus.UPDATE_NOT_STARTED.getValue() + ", "
                    + Columns.PRIORITY + " INTEGER DEFAULT 0, "
                    + Columns.TIME_UP + " INTEGER DEFAULT 0, "
                    + Columns.TIME_START + " INTEGER DEFAULT 0, "
                    + Columns.OBJECT_NAME + " TEXT DEFAULT NULL, "
                    + Columns.OBJECT_ID + " TEXT , "
                    + Columns.EVENTTYPE_NAME + " TEXT DEFAULT NULL, "
                    + Columns.EVENTTYPE_ID + " TEXT , "
                    + Columns.LATEST_MONITOR_MESSAGE + " TEXT DEFAULT NULL, "
                    + Columns.LATEST_DETAILED_MONITOR_MESSAGE + " TEXT DEFAULT NULL, "
                    + Columns.LATEST_MONITOR_MESSAGE_TIME + " INTEGER DEFAULT 0, "
                    + Columns.LATEST_USER_MESSAGE + " TEXT DEFAULT NULL, "
                    + Columns.LATEST_USER_MESSAGE_TIME + " INTEGER DEFAULT 0, "
                    + Columns.LATEST_USER_MESSAGE_USERNAME + " TEXT DEFAULT NULL, "
                    + Columns.LAST_SERVER_UPDATE_TIME + " INTEGER DEFAULT 0, "
                    + Columns.LAST_SERVER_UPDATE_ERROR_MESSAGE + " TEXT DEFAULT NULL, "
                    + Columns.ACVITE_RESPONSIBLE + " TEXT DEFAULT NULL, "
                    + Columns.POSITION_ON_SERVER + " INTEGER DEFAULT 0"
                    + ")";

    /**
     * Both indices cover the parent id columns, which the loader's immediate_parent_id=? selection
     * filters on.
     */
    public static final String[] CREATE_INDICES_SCRIPTS = {
            "CREATE INDEX top_level_parent_id_index ON events (" + Columns.TOP_LEVEL_PARENT_ID + ")",
            "CREATE INDEX immediate_parent_id_index ON events (" + Columns.IMMEDIATE_PARENT_ID + ")"
    };

    /**
     * IF EXISTS lets this run without error when the table was never created.
     */
    public static final String DROP_SCRIPT = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * These column names are shared by the schema, the provider and the loader. ID is named _id
     * because Android's cursor adapters look up a column of that name.
     */
    public interface Columns {
        String ID = "_id";
        String TOP_LEVEL_PARENT_ID = "top_level_parent_id";
        String IMMEDIATE_PARENT_ID = "immediate_parent_id";
        String EVENT_ID = "event_id";
        String MARKED = "marked";
        String HAS_DONWTIME = "has_downtime";
        String HAS_CHILDREN = "has_children";
        String UPDATE_STATUS = "update_status";
        String PRIORITY = "priority";
        String TIME_UP = "timeup";
        String TIME_START = "time_start";
        String OBJECT_NAME = "object_name";
        String OBJECT_ID = "object_id";
        String EVENTTYPE_NAME = "eventtype_name";
        String EVENTTYPE_ID = "eventtype_id";
        String LATEST_MONITOR_MESSAGE = "latest_monitor_message";
        String LATEST_DETAILED_MONITOR_MESSAGE = "latest_detailed_monitor_message";
        String LATEST_MONITOR_MESSAGE_TIME = "latest_monitor_message_time";
        String LATEST_USER_MESSAGE = "latest_user_message";
        String LATEST_USER_MESSAGE_TIME = "latest_user_message_time";
        String LATEST_USER_MESSAGE_USERNAME = "latest_user_message_username";
        String LAST_SERVER_UPDATE_TIME = "last_server_update_time";
        String LAST_SERVER_UPDATE_ERROR_MESSAGE = "last_server_update_error_message";

        String ACVITE_RESPONSIBLE = "active_responsible";

        /**
         * The loader sorts rows ascending by this column.
         */
        String POSITION_ON_SERVER = "position_on_server";
    };

}
