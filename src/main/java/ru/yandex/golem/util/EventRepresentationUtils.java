/*
 * Turns an Event into the display strings and list background the UI uses. Titles join object name
 * and event type name. User and monitor messages become empty when null or blank. The shrinking
 * variants cut long text to a fixed length ending in an ellipsis. The background follows a fixed
 * precedence of downtime, then marked, then critical priority.
 */
package ru.yandex.golem.util;

import android.content.Context;
import android.text.TextUtils;

import ru.yandex.golem.R;
import ru.yandex.golem.model.Event;
import ru.yandex.golem.model.Priority;

public final class EventRepresentationUtils {

    public static final String EMPTY_STRING = "";

    private static final int EVENT_TITLE_LENGTH = 50;

    private static final int EVENT_DESCRIPTION_LENGTH = 60;

    public static final String buildTitleAndShrinkIfNeeded(Event event) {
        return shrinkTextLengthIfNeeded(buildTitle(event), EVENT_TITLE_LENGTH);
    }

    public static final String buildTitle(Event event) {
        // Null fields appear as the text "null" through string concatenation.
        String eventTitle = event.objectName + " - " + event.eventTypeName;
        return eventTitle;
    }

    public static final String buildLatestUserMessage(Event event, Context context) {
        String result;
        if (!eventHasLatestUserMessage(event)) {
            result = EMPTY_STRING;
        } else {
            String latestMessage = getLatestUserMessageOrEmptyString(event);
            String username = buildLatestUserMessageUsername(event);
            // The user_message resource is formatted with the message and the username as its two
            // arguments.
            result = context.getString(R.string.user_message, latestMessage, username);
        }
        return result;
    }

    private static String buildLatestUserMessageUsername(Event event) {
        return event.latestUserMessageUserName;
    }

    public static final String buildLatestUserMessageAndShrinkLengthIfNeeded(Event event, Context context) {
        String result;
        if (!eventHasLatestUserMessage(event)) {
            result = EMPTY_STRING;
        } else {
            // Only the message is cut to 60 characters; the username and resource text are added
            // after, so the result can be longer than 60.
            String shrinkedMessage = shrinkTextLengthIfNeeded(getLatestUserMessageOrEmptyString(event), EVENT_DESCRIPTION_LENGTH);
            String username = buildLatestUserMessageUsername(event);
            result = context.getString(R.string.user_message, shrinkedMessage, username);
        }
        return result;
    }

    public static final String buildLatestDetailedMonitorMessage(Event event) {
        // Unlike the user and monitor messages, a blank but non-null detailed message is returned
        // as is.
        return event.latestDetailedMonitorMessage == null ? "" : event.latestDetailedMonitorMessage;
    }

    public static final String buildLatestMonitorMessageAndShrinkLengthIfNeeded(Event event) {
        return !eventHasLatestMonitorMessage(event) ? EMPTY_STRING : shrinkTextLengthIfNeeded(getLatestMonitorMessageOrEmptyString(event), EVENT_DESCRIPTION_LENGTH);
    }

    public static boolean eventHasLatestUserMessage(Event event) {
        // Whitespace-only text counts as no message.
        return event.latestUserMessage != null && !TextUtils.isEmpty(event.latestUserMessage.trim());
    }

    public static boolean eventHasLatestMonitorMessage(Event event) {
        return event.latestMonitorMessage != null && !TextUtils.isEmpty(event.latestMonitorMessage.trim());
    }

    private static final String getLatestUserMessageOrEmptyString(Event event) {
        return !eventHasLatestUserMessage(event) ? "" : String.valueOf(event.latestUserMessage);
    }

    private static final String getLatestMonitorMessageOrEmptyString(Event event) {
        return !eventHasLatestMonitorMessage(event) ? EMPTY_STRING : String.valueOf(event.latestMonitorMessage);
    }

    public static int getItemBackgroundResorceId(Event event) {
        // Yellow is the default and is kept for a null event; downtime wins over marked, and
        // marked wins over critical priority.
        int resourceId = R.drawable.yellow_list_item_background;
        if (event != null) {
            if (event.hasDowntime) {
                resourceId = R.drawable.gray_list_item_background;
            } else if (event.marked) {
                resourceId = R.drawable.green_list_item_background;
            } else if (event.priority == Priority.CRITICAL) {
                resourceId = R.drawable.red_list_item_background;
            }
        }
        return resourceId;
    }

    private static final String shrinkTextLengthIfNeeded(String text, int maxLength) {
        // Keeps maxLength - 3 characters and appends "...", so a 70-character text with limit 60
        // becomes 57 characters plus "...", 60 in all. A limit of 3 or less leaves the text
        // untouched.
        return text.length() > maxLength && maxLength > 3 ? text.substring(0, maxLength - 3) + "..." : text;
    }

}
