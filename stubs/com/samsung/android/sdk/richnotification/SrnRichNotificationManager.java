/*
 * Stand-in for the rich-notification SDK's manager (a device link, not rebuilt here). It keeps
 * every notification it is given, in order, for a run to read. It is connected unless a run says
 * the watch's notification service is away.
 */
package com.samsung.android.sdk.richnotification;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SrnRichNotificationManager {

	public static boolean serviceConnected = true;

	private static final List<SrnRichNotification> notified = new ArrayList<SrnRichNotification>();

	public SrnRichNotificationManager(Context context) {
	}

	public boolean isConnected() {
		return serviceConnected;
	}

	public void start() {
	}

	public void stop() {
	}

	public void notify(SrnRichNotification notification) {
		synchronized (notified) {
			// This stub only records the notification; the SDK sends it to the connected watch.
			notified.add(notification);
		}
	}

	/** Every notification given so far, oldest first. */
	public static List<SrnRichNotification> getNotified() {
		synchronized (notified) {
			return new ArrayList<SrnRichNotification>(notified);
		}
	}

	public static void clearNotified() {
		synchronized (notified) {
			notified.clear();
		}
	}
}
