/*
 * A callback that the registry runs on the UI thread after server data changes.
 */
package ru.yandex.golem.push;

public interface ServerDataUpdatedListener {

	public void onServerDataUpdated();

}
