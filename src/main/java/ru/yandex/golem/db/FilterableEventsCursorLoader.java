/*
 * Loads the event rows of one parent from the content provider, narrowed by optional filters. The
 * constructors fix the URI, the column projection and an ascending position_on_server sort. They
 * then build the SQL selection and its arguments together, so that each ? placeholder lines up
 * with its argument.
 */
package ru.yandex.golem.db;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

import java.util.ArrayList;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.model.Priority;

public class FilterableEventsCursorLoader extends CursorLoader {

    /**
     * This is always the first clause, so the parent id is always argument zero.
     */
    private final static String ALL_EVENTS_SELECTION = EventsTable.Columns.IMMEDIATE_PARENT_ID + "=?";

    /**
     * This clause needs no argument; it keeps only rows whose downtime and marked flags are both
     * 0.
     */
    private final static String FILTER_WITH_DOWNTIME_OR_MARKED_PART = " AND " + EventsTable.Columns.HAS_DONWTIME + "=0"
                                                                      + " AND " + EventsTable.Columns.MARKED + "=0";

    private final static String FILTER_RESPONSIBLE = " AND " + EventsTable.Columns.ACVITE_RESPONSIBLE + "=?";

    private final static String FILTER_WARNINGS_PART = " AND " + EventsTable.Columns.PRIORITY + "!=?";

    private static final String ORDER_BY = EventsTable.Columns.POSITION_ON_SERVER + " ASC";

    /**
     * The shorter constructors pass false for every filter they omit.
     */
    public FilterableEventsCursorLoader(Context context, long immediateParentEventDbId) {
        this(context, immediateParentEventDbId, false);
    }

    public FilterableEventsCursorLoader(Context context,
                                        long immediateParentEventDbId,
                                        boolean filterWithDowntimeOrMarked) {
        this(context, immediateParentEventDbId, filterWithDowntimeOrMarked, false, false);
    }

    public FilterableEventsCursorLoader(Context context,
                                        long immediateParentEventDbId,
                                        boolean filterWithDowntimeOrMarked,
                                        boolean filterWarnings,
                                        boolean filterResponsible) {
        super(context);

        Uri uri = GolemContentProvider.EVENTS_TABLE_URI;
        String[] projection = GolemContentProviderHelper.SELECT_EVENTS_COLUMNS;

        setUri(uri);
        setProjection(projection);
        setSortOrder(ORDER_BY);

        initializeSelectionAndSelectionArguments(immediateParentEventDbId,
                                                 filterWithDowntimeOrMarked,
                                                 filterWarnings,
                                                 filterResponsible);
    }

    /**
     * Clauses and arguments are appended in the same order, which matters because selection
     * arguments bind to ? placeholders by position. Example: parent 5 with all three filters and
     * login "u" gives immediate_parent_id=? AND has_downtime=0 AND marked=0 AND
     * active_responsible=? AND priority!=? with the arguments 5, u and the warning level.
     */
    private void initializeSelectionAndSelectionArguments(long immediateParentEventDbId,
                                                          boolean filterWithDowntimeOrMarked,
                                                          boolean filterWarnings,
                                                          boolean filterResponsible) {
        StringBuilder query = new StringBuilder();
        // A capacity of 3 is the most arguments the selection can need.
        ArrayList<String> queryArgs = new ArrayList<>(3);

        query.append(ALL_EVENTS_SELECTION);
        queryArgs.add(String.valueOf(immediateParentEventDbId));

        if (filterWithDowntimeOrMarked) {
            query.append(FILTER_WITH_DOWNTIME_OR_MARKED_PART);
        }
        if (filterResponsible){
            String userLogin = GolemApplication.getPreferences().getUserLogin();
            // Without a stored login the responsible filter is left out entirely rather than
            // matched against null.
            if (userLogin != null){
                query.append(FILTER_RESPONSIBLE);
                queryArgs.add(userLogin);
            }
        }
        // This clause must stay after the responsible clause so that its argument comes last.
        if (filterWarnings) {
            query.append(FILTER_WARNINGS_PART);
            queryArgs.add(String.valueOf(Priority.WARNING.getLevel()));
        }


        setSelection(query.toString());
        setSelectionArgs(queryArgs.toArray(new String[queryArgs.size()]));
    }
}
