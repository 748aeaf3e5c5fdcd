/*
 * Checks EventFactory's JSON parsing on a two-element array. One element is a full event with a
 * nested object, a type, a user message and two children; the other carries only its href.
 */
package ru.yandex.golem.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class EventFactoryTest {
	private static final String EVENTS = "[{\"href\":\"/events/101/\","
			+ "\"object\":{\"href\":\"/objects/5/\",\"name\":\"host1\"},"
			+ "\"eventtype\":{\"href\":\"/eventtypes/7/\",\"name\":\"ping\"},"
			+ "\"priority\":\"critical\",\"has-downtime\":true,\"time-start\":1700000000,"
			+ "\"active-responsible\":\"jdoe\","
			+ "\"latest-user-message\":{\"message\":\"on it\",\"timestamp\":1700000400,\"source\":{\"name\":\"jdoe\"}},"
			+ "\"children\":[{\"href\":\"/events/102/\",\"priority\":\"unknown\"},{\"href\":\"/events/103/\"}]},"
			+ "{\"href\":\"/events/104/\"}]";

	@Test
	public void parsesServerEventsWithChildrenAndPositions() throws Exception {
		List<Event> events = EventFactory.eventsListFromJsonArray(EVENTS);

		assertEquals(2, events.size());
		Event root = events.get(0);
		assertEquals("/events/101/", root.id);
		assertEquals("host1", root.objectName);
		// eventTypeId takes the eventtype's href, not its name.
		assertEquals("/eventtypes/7/", root.eventTypeId);
		assertEquals(Priority.CRITICAL, root.priority);
		assertEquals(true, root.hasDowntime);
		// time-start is in seconds, so 1700000000 becomes 1700000000000 milliseconds.
		assertEquals(1700000000000L, root.timeStartInMillis);
		assertEquals("on it", root.latestUserMessage);
		assertEquals("jdoe", root.latestUserMessageUserName);
		// positionOnServer counts from 1 within each array: the roots are 1 and 2, and the second
		// child is 2.
		assertEquals(1, root.positionOnServer);
		assertEquals(2, root.children.size());
		assertEquals(Priority.UNKNOWN, root.children.get(0).priority);
		assertEquals(2, root.children.get(1).positionOnServer);

		Event plain = events.get(1);
		// An event with no priority field gets WARNING, while an explicit unknown stays UNKNOWN.
		assertEquals(Priority.WARNING, plain.priority);
		assertNull(plain.activeResponsible);
		assertNull(plain.latestMonitorMessage);
		assertEquals(2, plain.positionOnServer);
	}

	/**
	 * A priority string outside the known ones, here fatal, throws IllegalArgumentException.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void rejectsUnknownPriority() throws Exception {
		EventFactory.singleEventFromJson("{\"href\":\"/events/1/\",\"priority\":\"fatal\"}");
	}
}
