/*
 * Maps each event update state to a fixed integer, which the events table stores in its
 * update_status column.
 */
package ru.yandex.golem.db;

public enum EventUpdateStatus {

    UPDATE_NOT_STARTED(0),

    UPDATE_IN_PROGRESS(1),

    UPDATE_FAILED(2);

    EventUpdateStatus(int value) {
        this.value = value;
    }

    public int getValue() { return value; }

    private final int value;
}
