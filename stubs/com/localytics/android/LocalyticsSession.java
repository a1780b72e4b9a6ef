/*
 * Stand-in for the Localytics analytics session (not served by the registry): it keeps the tagged
 * events, in order, for a run to read, and uploads nothing.
 */
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

	private static final List<String> events = new ArrayList<String>();

	public LocalyticsSession(Context context) {
	}

	public void open() {
	}

	public void close() {
	}

	/**
	 * This stub sends nothing, while the library uploads the stored events.
	 */
	public void upload() {
	}

	public void tagEvent(String event) {
		synchronized (events) {
			events.add(event);
		}
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		tagEvent(event + " " + attributes);
	}

	/** Every event tagged so far, oldest first. */
	public static List<String> getTaggedEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}
}
