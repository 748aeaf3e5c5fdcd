/*
 * Event priority with the numeric level stored in the database; lookup by level is a linear scan
 * over the three constants.
 */
package ru.yandex.golem.model;

public enum Priority {
	UNKNOWN(-1),	
	CRITICAL(0),
	WARNING(1);
	
	private int level;

	Priority(int level)	{
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	public static Priority valueOf(int level) {		
		for (Priority priority : values()) {
			if (priority.getLevel() == level) {
				return priority;
			}
		}
		return WARNING; // fallback for unknown levels
	}
}
