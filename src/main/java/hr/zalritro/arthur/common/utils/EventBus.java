/*
 * Process-wide publish-and-subscribe hub for integer event ids, reached through one static
 * instance. A subscription groups listeners by event id and owner object. dispatch hands the data
 * to every listener whose id matches, whatever its owner, and unsubscribe drops all of an owner's
 * subscriptions at once. subscribe, unsubscribe and dispatch share one lock, and dispatchAsync
 * runs dispatch on BackgroundExecutor. IntentRequest and PermissionRequest are plain carriers of
 * their constructor values.
 */
package hr.zalritro.arthur.common.utils;

import android.content.Intent;

import hr.zalritro.arthur.common.App;

import java.util.ArrayList;
import java.util.List;

import util.BackgroundExecutor;

public class EventBus {
	public static class IntentRequest {
		public final Intent intent;
		public final App.ActivityResultCallback callback;

		public IntentRequest(Intent intent, App.ActivityResultCallback callback) {
			this.intent = intent;
			this.callback = callback;
		}
	}

	public static class PermissionRequest {
		public final String[] permissions;
		public final int requestCode;

		public PermissionRequest(String[] permissions, int requestCode) {
			this.permissions = permissions;
			this.requestCode = requestCode;
		}
	}

	public interface EventListener {
		void onEvent(Object data);
	}

	private static class Subscription {
		final Key key;
		final List<EventListener> listeners;

		private Subscription(Key key, List<EventListener> listeners) {
			this.key = key;
			this.listeners = listeners;
		}
	}

	private static class Key {
		final int eventId;
		final Object target;

		private Key(int eventId, Object target) {
			this.eventId = eventId;
			this.target = target;
		}
	}

	private static final EventBus instance = new EventBus();
	private final List<Subscription> subscriptions = new ArrayList<>();

	public static synchronized EventBus getInstance() {
		return instance;
	}

	private static boolean matchesKey(Object listener, Subscription s) {
		return s.key.target == listener;
	}

	private void dispatchLocal(int eventId, Object data) {
		dispatch(eventId, data);
	}

	/**
	 * Appends to the owner's existing list for that id. Adding the same listener twice makes it
	 * run twice per event.
	 */
	public synchronized void subscribe(Object listener, int eventId, EventListener el) {
		boolean exists = false;
		for (Subscription s : subscriptions) {
			// Owners are compared with ==, so a different object that is equal by equals gets its
			// own subscription.
			if (s.key.target == listener && s.key.eventId == eventId) {
				s.listeners.add(el);
				exists = true;
				break;
			}
		}

		if (!exists) {
			List<EventListener> singleton = new ArrayList<>();
			singleton.add(el);
			subscriptions.add(new Subscription(new Key(eventId, listener), singleton));
		}
	}

	/**
	 * Removes every subscription of this owner across all event ids.
	 */
	public synchronized void unsubscribe(Object listener) {
		subscriptions.removeIf(s -> matchesKey(listener, s));
	}

	/**
	 * Returns at once. The listeners then run on a background thread, not on the caller's thread.
	 */
	public void dispatchAsync(int eventId, Object data) {
		BackgroundExecutor.execute(() -> dispatchLocal(eventId, data));
	}

	/**
	 * Listeners run while the bus lock is held. A listener that subscribes or unsubscribes changes
	 * the lists, but iteration here runs over snapshots taken before each loop.
	 */
	public synchronized void dispatch(int eventId, Object data) {
		for (Subscription s : new ArrayList<>(subscriptions)) {
			if (s.key.eventId == eventId) {
				for (EventListener el : new ArrayList<>(s.listeners)) el.onEvent(data);
			}
		}
	}
}
