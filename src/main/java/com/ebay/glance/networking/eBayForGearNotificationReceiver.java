/*
 * Handles incoming notification broadcasts only when the user has notifications enabled. It builds
 * a PayloadData from the intent extras and routes it by event id. Item events and new-item events
 * go to a WatchRequestHandler. A plain message becomes a NotificationItem, which MessageProvider
 * sends from a background task.
 */
package com.ebay.glance.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ebay.glance.Utilities;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.data.PayloadData;
import com.ebay.glance.handlers.WatchRequestHandler;
import com.ebay.glance.library.MessageId;
import com.ebay.glance.library.notifications.NotificationItem;

public class eBayForGearNotificationReceiver extends
		WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// With the preference off, the broadcast is dropped and no result code is set.
		if (DataManager.getBooleanPreference(context, "NOTIFICATIONS_ENABLED")) {
			PayloadData notification = new PayloadData(intent.getExtras());
			// Listed events fetch item details; NEW_ITEMS fetches the new items of a saved search;
			// MESSAGE is forwarded at once; any other event is ignored.
			switch (notification.getNotificationEvent()) {

			case MessageId.WATCHED_ITEM_ENDING_SOON:
			case MessageId.BID_ITEM_ENDING_SOON:
			case MessageId.ITEM_SOLD:
			case MessageId.OFFER_RECEIVED:
			case MessageId.COUNTER_OFFER_RECEIVED:
			case MessageId.OUTBID:
			case MessageId.ITEM_WON:
			case MessageId.ITEM_SHIPPED:
			case MessageId.OFFER_DECLINED:
			case MessageId.BID_RECEIVED:
			case MessageId.ITEM_PAID:
			{
				WatchRequestHandler handler = new WatchRequestHandler();
				handler.getItemDetailsRequest(context, notification);
				break;
			}
			case MessageId.NEW_ITEMS:
			{
				WatchRequestHandler handler = new WatchRequestHandler();
				handler.getNewItemsRequest(context, notification);
				break;
			}
			case MessageId.MESSAGE: 
			{
				// onReceive runs on the app's main thread, so the payload is sent from the task's
				// background thread.
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected Object doInBackground(Object... params) {
						// The params arrive in the order given to execute: context first, then the
						// item.
						Context context = (Context) params[0];
						NotificationItem notItem = (NotificationItem) params[1];
						MessageProvider.sendPayload(context, notItem.getType(), Utilities.NotificationItemToJSONObject(notItem, context).toString(), true);
						return null;
					}
				}.execute(context, new NotificationItem(notification.getNotificationEvent(), notification.title));
				break;
			}
			}
			// Reports success once the event has been handled, including for events no case
			// matches.
			setResultCode(Activity.RESULT_OK);
		}

	}

}
