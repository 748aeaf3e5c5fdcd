/*
 * Kinds of target a downtime can be set on.
 */
package ru.yandex.golem.model;

public enum DowntimeTarget {
	OBJECT,
	EVENT_TYPE,
	EVENT
}
