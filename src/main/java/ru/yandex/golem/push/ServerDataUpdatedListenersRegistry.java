/*
 * Holds update listeners and, on notifyUpdateReceived, hands one shared Runnable to
 * GolemApplication.runOnUiThread, which calls each listener's onServerDataUpdated. The map works
 * as a set: listeners are keys and every value is null, so registering the same listener twice
 * leaves one entry. A listener that throws is logged, and the loop moves on so the rest are still
 * notified. Notification order follows HashMap iteration, not registration order.
 */
package ru.yandex.golem.push;

import java.util.HashMap;

import ru.yandex.golem.GolemApplication;
import ru.yandex.golem.util.Log;

public class ServerDataUpdatedListenersRegistry {

	private static final String LOG_TAG = ServerDataUpdatedListenersRegistry.class.getSimpleName();

	/**
	 * Keys are matched with the listeners' equals and hashCode; the map is not synchronized.
	 */
	private HashMap<ServerDataUpdatedListener, Object> listeners = new HashMap<ServerDataUpdatedListener, Object>();

	public void registerListener(ServerDataUpdatedListener listener) {
		listeners.put(listener, null);
		if (Log.isDebugEnabled(LOG_TAG)) {
			Log.d(LOG_TAG, "New server data update listener registered");
		}
	}

	public void unRegisterListener(ServerDataUpdatedListener listener) {
		listeners.remove(listener);
		if (Log.isDebugEnabled(LOG_TAG)) {
			Log.d(LOG_TAG, "New server data update listener removed");
		}
	}

	public void notifyUpdateReceived() {
		// The same Runnable instance is posted each time; it reads the listener map when it runs,
		// not when it is posted.
		GolemApplication.runOnUiThread(notifyUpdateReceivedRunnable);
	}

	private final Runnable notifyUpdateReceivedRunnable = new Runnable() {

		public void run() {
			if (Log.isDebugEnabled(LOG_TAG)) {
				Log.d(LOG_TAG, "About to start server data update listeners notification");
			}
			// When no listeners are registered, the loop and the "finished" debug line are both
			// skipped.
			if (listeners.isEmpty() == false) {
				for (ServerDataUpdatedListener listener : listeners.keySet()) {
					try {
						listener.onServerDataUpdated();
					} catch (Exception ex) {
						if (Log.isWarningEnabled(LOG_TAG)) {
							Log.w(LOG_TAG, "Got error while notifying listener on server data update: " + ex.getMessage(), ex);
						}
					}
				}
				if (Log.isDebugEnabled(LOG_TAG)) {
					Log.d(LOG_TAG, "Server data update listeners notification finished");
				}
			}
		}
	};

}
