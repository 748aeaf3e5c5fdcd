package ru.yandex.golem.activity;

/**
 * Classes implementing this interface can be used to sign up for callback from
 * {@link EventDetailsActivity} which applies some quick action for some event.
 * 
 */
public interface ApplyQuickActionToEventListener {

    /**
     * Called with the event the quick action was applied to.
     */
    void apply(CompactEventInfo event);
}
