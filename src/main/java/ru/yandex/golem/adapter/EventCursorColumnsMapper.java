/*
 * Holds the column positions of an event cursor, one int per event field, so each row can be read
 * by index without a lookup by column name. The fields are public and writable;
 * EventCursorColumnsMapperFactory fills them in one pass over the column names, and the mapper is
 * then passed with the cursor to build each Event.
 */
package ru.yandex.golem.adapter;

public class EventCursorColumnsMapper {

    /**
     * Same value Android's Cursor.getColumnIndex returns for a missing column, so a column absent
     * from the cursor and a field never filled both read as -1.
     */
    private static final int UNDEFINED_COLUMN_INDEX = -1;

    public  int idColumnIndex                               = UNDEFINED_COLUMN_INDEX;
    public  int objectNameColumnIndex                       = UNDEFINED_COLUMN_INDEX;
    public  int objectHrefColumnIndex                       = UNDEFINED_COLUMN_INDEX;
    public  int eventTypeNameColumnIndex                    = UNDEFINED_COLUMN_INDEX;
    public  int eventTypeHrefColumnIndex                    = UNDEFINED_COLUMN_INDEX;
    public  int latestUserMessageColumnIndex                = UNDEFINED_COLUMN_INDEX;
    public  int latestUserMessageTimeColumnIndex            = UNDEFINED_COLUMN_INDEX;
    public  int latestUserMessageUsernameColumnIndex        = UNDEFINED_COLUMN_INDEX;
    public  int latestMonitorMessageColumnIndex             = UNDEFINED_COLUMN_INDEX;
    public  int latestDetailedMonitorMessageColumnIndex     = UNDEFINED_COLUMN_INDEX;
    public  int latestMonitorMessageTimeColumnIndex         = UNDEFINED_COLUMN_INDEX;
    public  int priorityColumnIndex                         = UNDEFINED_COLUMN_INDEX;
    public  int hrefColumnIndex                             = UNDEFINED_COLUMN_INDEX;
    public  int hasDowntimeColumnIndex                      = UNDEFINED_COLUMN_INDEX;
    public  int markedColumnIndex                           = UNDEFINED_COLUMN_INDEX;
    public  int updateStatusColumnIndex                     = UNDEFINED_COLUMN_INDEX;
    public  int hasChildrenColumnIndex                      = UNDEFINED_COLUMN_INDEX;
    public  int lastServerUpdateTimeColumnIndex             = UNDEFINED_COLUMN_INDEX;
    public  int lastServerUpdateErrorMessageColumnIndex     = UNDEFINED_COLUMN_INDEX;
    public  int timeStartInMillisColumnIndex                = UNDEFINED_COLUMN_INDEX;
    public  int timeUpInMillisColumnIndex                   = UNDEFINED_COLUMN_INDEX;
    public  int activeResponsibleColumnIndex                = UNDEFINED_COLUMN_INDEX;
}
