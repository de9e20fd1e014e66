// Stand-in for the maker's logging SDK, which is not served here: one notification centre per key;
// a posted notification goes at once, on the caller's thread, to the observers added for its id.
package com.solvevia.shloggingsdk;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationCenter {
	public static final int recordEvent = 1;

	private static final Map<Integer, NotificationCenter> instances = new ConcurrentHashMap<>();

	private final Map<Integer, List<NotificationCenterDelegate>> observers = new ConcurrentHashMap<>();

	public interface NotificationCenterDelegate {
		void didReceivedNotification(int id, Object... args);
	}

	public static NotificationCenter getInstance(int key) {
		return instances.computeIfAbsent(key, k -> new NotificationCenter());
	}

	public void addObserver(NotificationCenterDelegate observer, int id) {
		observers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(observer);
	}

	public void postNotificationName(int id, Object... args) {
		List<NotificationCenterDelegate> list = observers.get(id);
		if (list == null) return;
		for (NotificationCenterDelegate observer : list) {
			observer.didReceivedNotification(id, args);
		}
	}
}
