/*
 * Receives a callback, with no arguments, on each tick of a periodic timer.
 */
package ru.yandex.golem.adapter;

public interface PeriodicTimerListener {

    public void onTimerTick();
}
