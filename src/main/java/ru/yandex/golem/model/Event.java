package ru.yandex.golem.model;

import java.util.ArrayList;

public class Event {
	/**
	 * Stays -1 until the event is parsed from a server list or children array.
	 */
	public static final int UNKNOWN_POSITION_ON_SERVER = -1;
	// 1-based position of the event in the last server response
	public int positionOnServer = UNKNOWN_POSITION_ON_SERVER;

	// (Table id) in database
	public long dbId;
	// href
	public String id;
	// object name
	public String objectName;
	// object href
	public String objectId;
	// event type name
	public String eventTypeName;
	// event type href
	public String eventTypeId;
	public String latestUserMessage;
	public String latestUserMessageUserName;
	public long latestUserMessageTimeMillis;
	public String latestMonitorMessage;
	public String latestDetailedMonitorMessage;
	public long latestMonitorMessageTimeMillis;
	public Priority priority;
	public boolean hasDowntime;
	public boolean marked;
	public int updateStatus;

	public boolean hasChildren;
	// list of children if has
	public ArrayList<Event> children;
	public long lastServerUpdateTimeMillis;
	public String lastServerUpdateErrorMessage;

	public long timeStartInMillis;
	public long timeUpInMillis;

	public String activeResponsible;

}
