/*
 * Collects the notification items of one saved search in an ordered list. parseFindRequest fills
 * the list from an XML find reply, making one NotificationItem per item element. The other methods
 * read, look up, replace or remove entries by position or by equals, all on the same itemList.
 */
package com.ebay.glance.library.notifications;

import com.ebay.glance.library.MessageId;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SavedSearchItem extends NotificationItem {

	List<NotificationItem> itemList = new ArrayList<NotificationItem>();
	
	public SavedSearchItem(int notType, String userID, String title) {
		super(notType, title);

	}

	/**
	 * Returns null instead of throwing when index is at or past the end; for example, index 3 on a
	 * three-item list gives null.
	 */
	public NotificationItem getItemAt(int index) {
		if (itemList.size() != 0 && itemList.size() > index) {
			return itemList.get(index);
		}
		return null;
	}

	public NotificationItem removeItemAt(int index) {
		if (itemList.size() != 0 && itemList.size() > index) {
			return itemList.remove(index);
		}
		return null;
	}

	public int getItemIndex(NotificationItem item) {
		return itemList.indexOf(item);
	}

	public int getItemCount() {
		return itemList.size();
	}

	/**
	 * Replaces in place, so order holds: for [a, b, c] and a b2 equal to b, b is removed at index
	 * 1 and b2 is inserted there, giving [a, b2, c]. Returns false when no entry is equal.
	 */
	public boolean updateItem(NotificationItem item) {
		int itemIndex = itemList.indexOf(item);
		if (itemIndex == -1) {
			return false;
		}
		itemList.remove(itemIndex);
		itemList.add(itemIndex, item);
		return true;
	}

	public void parseFindRequest(String userID, String itemData) {
		NotificationItem item = null;
		XmlPullParserFactory factory;

		try {
			boolean foundShipping = false;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(itemData));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					// The tag is matched ignoring case. Each item is added when the next item tag
					// opens, and the last one is added after the loop, so two item elements give
					// two entries.
					if (tag.equalsIgnoreCase("item")) {
						if (item != null) {
							itemList.add(item);
						}
						item = new NotificationItem(MessageId.NEW_ITEMS, null);
						// Reset per item so a shipping cost found for the previous item does not carry
						// over.
						foundShipping = false;
					} else {
						// ######## ITEM data ##########
						foundShipping = NotificationUtils.parseItem(userID, xpp, item, eventType, foundShipping, false);
					}
				}
				eventType = xpp.next();
			}
			if (item != null) {
				itemList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static final long serialVersionUID = 5702906695523998481L;

}
