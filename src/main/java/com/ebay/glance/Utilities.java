/*
 * Converts notification items, saved searches and reminder lists into JSON objects with fixed key
 * names for the watch. It also keeps a process-wide list of alerts that wait for a watch
 * connection. Every converter catches and prints exceptions, so a failure yields a partly filled
 * or empty object instead of throwing. It also exposes the sign-in fragment's static signing-in
 * flag and the ARCHIVE_DISABLED preference.
 */
package com.ebay.glance;

import android.content.Context;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.library.notifications.NotificationItem;
import com.ebay.glance.library.notifications.SavedSearchItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON forms of the items sent to the watch, and the alerts that wait for it.
 */
public class Utilities {

	/**
	 * Preference key that isArchiveDisabled reads through DataManager.getBooleanPreference.
	 */
	public static final String ARCHIVE_DISABLED = "ARCHIVE_DISABLED";

	/**
	 * Alerts shown while no connected socket could take them, oldest first; they go to the watch
	 * as NOTIFICATION_RECEIVED when it connects.
	 */
	private static final ArrayList<JSONObject> receivedNotifications = new ArrayList<JSONObject>();

	/**
	 * Returns the shared list itself, so a caller that changes it changes the queue for everyone.
	 */
	public static ArrayList<JSONObject> getReceivedNotifications() {
		return receivedNotifications;
	}

	/**
	 * Empties the shared queue; the test rule calls this so one run's alerts never reach the next.
	 */
	public static void clearReceivedNotifications() {
		receivedNotifications.clear();
	}

	public static boolean isSigningIn() {
		return EbaySignInFragment.isSigningIn;
	}

	public static boolean isArchiveDisabled(Context context) {
		return DataManager.getBooleanPreference(context, ARCHIVE_DISABLED);
	}

	/**
	 * One key for each value of the item's getters. A value that cannot be read (a bad currency
	 * code, say) ends the object there.
	 */
	public static JSONObject NotificationItemToJSONObject(NotificationItem item, Context context) {
		// Keys are put in this order. The first getter or put that throws ends the object: keys
		// before it stay and none after it are added.
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", item.getType());
			obj.put("typeString", item.getTypeString(context));
			obj.put("timeReceived", item.getTimeRecieved());
			obj.put("itemId", item.getItemID());
			obj.put("title", item.getTitle());
			obj.put("endTime", item.getEndTime());
			obj.put("hasEnded", item.hasItemEnded());
			obj.put("currentPrice", item.getCurrentPrice());
			obj.put("currentPriceValue", item.getCurrentPriceValue());
			obj.put("reservePrice", item.getReservePrice());
			obj.put("reservePriceValue", item.getReservetPriceValue());
			obj.put("nextBidPrice", item.getNextBidPrice());
			obj.put("nextBidPriceValue", item.getNextBidPriceValue());
			obj.put("bidCount", item.getBidCount());
			obj.put("isHighBidder", item.isHighBidder());
			obj.put("isPurchased", item.isPurchased());
			obj.put("isAutoPay", item.isAutoPay());
			obj.put("isFixedPrice", item.isFixedPriceItem());
			obj.put("canBuyNow", item.canBuyNow());
			obj.put("buyNowPrice", item.getBuyNowPrice());
			obj.put("buyNowPriceValue", item.getBuyNowPriceValue());
			obj.put("freeShipping", item.hasFreeShipping());
			obj.put("shippingName", item.getShippingName());
			obj.put("shippingMethod", item.getShippingMethod(context));
			obj.put("shippingPrice", item.getShippingPrice());
			obj.put("shippingPriceValue", item.getShippingPriceValue());
			obj.put("taxRate", item.getTaxRate());
			obj.put("taxState", item.getTaxState());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Each element comes from NotificationItemToJSONObject, so a bad item adds a partial object
	 * instead of ending the array. An empty list gives an empty array, and a null list throws
	 * NullPointerException in the loop.
	 */
	private static JSONArray toJSONArray(List<? extends NotificationItem> items, Context context) {
		JSONArray array = new JSONArray();
		for (NotificationItem item : items) {
			array.put(NotificationItemToJSONObject(item, context));
		}
		return array;
	}

	/**
	 * Produces an object whose only key, items, holds the array; the key is missing only if that
	 * put throws.
	 */
	public static JSONObject NotificationItemListToJSONObject(List<NotificationItem> items, Context context) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("items", toJSONArray(items, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Each saved search by its title, with the items it found.
	 */
	public static JSONObject SavedSearchItemListToJSONObject(List<SavedSearchItem> searches, Context context) {
		JSONObject obj = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			// Copies each search's items through getItemCount and getItemAt so toJSONArray can be
			// reused. For example, a search titled T with two items becomes an object with title T
			// and a two-element items array.
			for (SavedSearchItem search : searches) {
				List<NotificationItem> items = new ArrayList<NotificationItem>();
				for (int i = 0; i < search.getItemCount(); i++) {
					items.add(search.getItemAt(i));
				}
				JSONObject searchObj = new JSONObject();
				searchObj.put("title", search.getTitle());
				searchObj.put("items", toJSONArray(items, context));
				array.put(searchObj);
			}
			// The searches key is put only after the loop, so a throw for any search leaves the
			// whole result empty.
			obj.put("searches", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Three arrays under fixed keys: feedback to leave, payments due and items to ship. A null
	 * list throws inside toJSONArray, and the catch then leaves only the keys put before it.
	 */
	public static JSONObject ReminderItemListToJSONObject(List<NotificationItem> leaveFeedback,
			List<NotificationItem> needToPay, List<NotificationItem> needToShip, Context context) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("feedbackToSend", toJSONArray(leaveFeedback, context));
			obj.put("paymentToSend", toJSONArray(needToPay, context));
			obj.put("shippingNeeded", toJSONArray(needToShip, context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
