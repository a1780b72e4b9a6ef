/*
 * Turns XML feed strings into NotificationItem objects and fills their protected fields.
 * parseReminders and parseWatchedList walk a whole document with a namespace-aware pull parser.
 * They start a new item at each "item" start tag and hand every other start tag to parseItem,
 * which NotificationItem.parseXml also uses for a single item. parseItem copies one element's
 * text, and for prices its first attribute as the currency, into the matching field. It returns a
 * flag that callers pass back in, so an item can keep only its first ShippingServiceCost. The list
 * parsers print any exception and return the items finished before it.
 */
package com.ebay.glance.library.notifications;

import android.util.Log;

import com.ebay.glance.library.MessageId;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationUtils {

    /**
     * Parses a list of reminders, grouped by payment, shipping and feedback sections.
     */
    static public ArrayList<NotificationItem> parseReminders(String userID, String data) {
        // A section tag sets the type for every later item until the next section tag. For
        // example, paymentToSend, item, item, shippingNeeded, item yields two PAYMENT_TO_SEND
        // items and one SHIPPING_NEEDED item; items before any section get type -1.
        ArrayList<NotificationItem> parsedData = new ArrayList<NotificationItem>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(data));

            int eventType = xpp.getEventType();
            NotificationItem item = null;
            int type = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("paymentToSend")) {
                        type = MessageId.PAYMENT_TO_SEND;
                    } else if (xpp.getName().equalsIgnoreCase("shippingNeeded")) {
                        type = MessageId.SHIPPING_NEEDED;
                    } else if (xpp.getName().equalsIgnoreCase("feedbackToSend")) {
                        type = MessageId.FEEDBACK_TO_SEND;
                    } else if (xpp.getName().equalsIgnoreCase("item")) {
                        // An item is stored only when the next one starts, and the last one after
                        // the loop; an item still open when an exception hits is dropped.
                        if (item != null) parsedData.add(item);
                        item = new NotificationItem(type, null);
                    } else {
                        // Reminders always pass false and drop the returned flag, so each
                        // ShippingServiceCost overwrites the last, and isReminder lets
                        // currentPrice set the price. A recognized field tag before the first item
                        // reaches parseItem with a null item, and the resulting exception ends
                        // parsing.
                        parseItem(userID, xpp, item, eventType, false, true);
                    }
                }
                eventType = xpp.next();
            }
            if (item != null) parsedData.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedData;
    }

    /**
     * Parses a watched list; every item gets the new item type (NEW_ITEMS).
     */
    static public ArrayList<NotificationItem> parseWatchedList(String userID, String data) {
        ArrayList<NotificationItem> parsedData = new ArrayList<NotificationItem>();
        try {
            boolean foundShipping = false;
            NotificationItem item = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(data));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("item")) {
                        if (item != null) parsedData.add(item);
                        // The flag is reset for each item, so every item keeps its own first
                        // shipping cost.
                        foundShipping = false;
                        item = new NotificationItem(MessageId.NEW_ITEMS, null);
                    } else {
                        // As a non-reminder parse, currentPrice tags are ignored here, so the
                        // price must come from ConvertedCurrentPrice.
                        foundShipping = parseItem(userID, xpp, item, eventType, foundShipping, false);
                    }
                }
                eventType = xpp.next();
            }
            if (item != null) parsedData.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedData;
    }

    /**
     * Common item parser for the tag the parser is on. Only the first
     * shipping cost of an item is taken.
     * @return whether a shipping cost has been read for the item
     */
    static public final boolean parseItem(String userID, XmlPullParser xpp, NotificationItem item, int eventType,
            boolean foundShipping, boolean isReminder) throws XmlPullParserException, IOException {

        // Tag names match without regard to case, and item must be non-null for any name handled
        // here. Each branch calls next() once and stores the text only if that event is TEXT, so
        // an empty element leaves the field unchanged and the caller's next() moves past the end
        // tag.
        if (xpp.getName().equalsIgnoreCase("ItemID")) {
            if (xpp.next() == XmlPullParser.TEXT) item.ItemID = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("EndTime")) {
            if (xpp.next() == XmlPullParser.TEXT) item.EndTime = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("buyItNowPrice")) {
            // Price tags take their currency code from the first attribute before the text is
            // read; a tag with no attributes throws to the caller's catch.
            item.BuyItNowPriceCurrency = xpp.getAttributeValue(0);
            if (xpp.next() == XmlPullParser.TEXT) item.BuyItNowPrice = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("currentPrice")) {
            // Only reminder items take the non-converted price
            if (isReminder) {
                item.ConvertedCurrentPriceCurrency = xpp.getAttributeValue(0);
                if (xpp.next() == XmlPullParser.TEXT) item.ConvertedCurrentPrice = xpp.getText();
            }
        } else if (xpp.getName().equalsIgnoreCase("SalesTaxPercent")) {
            // Non-numeric text throws NumberFormatException, which ends the caller's parse;
            // BidCount behaves the same way.
            if (xpp.next() == XmlPullParser.TEXT) item.SalesTaxPercent = Float.parseFloat(xpp.getText());
        } else if (xpp.getName().equalsIgnoreCase("SalesTaxState")) {
            if (xpp.next() == XmlPullParser.TEXT) item.SalesTaxState = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("ShippingServiceCost")) {
            // Once the flag is true, later cost tags are skipped without consuming their text, and
            // the caller's loop simply steps over it.
            if (!foundShipping) {
                item.ShippingServiceCostCurrency = xpp.getAttributeValue(0);
                if (xpp.next() == XmlPullParser.TEXT) item.ShippingServiceCost = xpp.getText();
                foundShipping = true;
            }
        } else if (xpp.getName().equalsIgnoreCase("FreeShipping")) {
            // Needs exactly "true", case-sensitive, unlike HasReservePrice, ReserveMet and
            // BuyItNowAvailable, which ignore case.
            if (xpp.next() == XmlPullParser.TEXT) item.FreeShipping = xpp.getText().equals("true");
        } else if (xpp.getName().equalsIgnoreCase("AutoPay")) {
            if (xpp.next() == XmlPullParser.TEXT) item.AutoPay = xpp.getText().equals("true");
        } else if (xpp.getName().equalsIgnoreCase("ShippingType")) {
            if (xpp.next() == XmlPullParser.TEXT) item.ShippingType = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("ConvertedCurrentPrice")) {
            item.ConvertedCurrentPriceCurrency = xpp.getAttributeValue(0);
            if (xpp.next() == XmlPullParser.TEXT) item.ConvertedCurrentPrice = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("ConvertedReservePrice")) {
            item.ConvertedReservePriceCurrency = xpp.getAttributeValue(0);
            if (xpp.next() == XmlPullParser.TEXT) item.ConvertedReservePrice = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("Title")) {
            if (xpp.next() == XmlPullParser.TEXT) item.Title = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("MinimumToBid")) {
            item.MinimumToBidCurrency = xpp.getAttributeValue(0);

            int eType = xpp.next();
            if (eType == XmlPullParser.TEXT) {
                item.MinimumToBid = xpp.getText();
                Log.w("NotificationUtils", "MinimumToBid " + item.MinimumToBid);
            } else {
                Log.w("NotificationUtils", "Got wrong event type for minimum " + eType);
            }
        } else if (xpp.getName().equalsIgnoreCase("HasReservePrice")) {
            if (xpp.next() == XmlPullParser.TEXT) item.HasReservePrice = xpp.getText().equalsIgnoreCase("true");
        } else if (xpp.getName().equalsIgnoreCase("ReserveMet")) {
            if (xpp.next() == XmlPullParser.TEXT) item.ReserveMet = xpp.getText().equalsIgnoreCase("true");
        } else if (xpp.getName().equalsIgnoreCase("BidCount")) {
            if (xpp.next() == XmlPullParser.TEXT) item.BidCount = Integer.parseInt(xpp.getText());
        } else if (xpp.getName().equalsIgnoreCase("ListingType")) {
            if (xpp.next() == XmlPullParser.TEXT) item.ListingType = xpp.getText();
        } else if (xpp.getName().equalsIgnoreCase("UserID")) {
            // Each UserID element overwrites isHighBidder, so the last one in the item decides; a
            // null userID always gives false.
            if (xpp.next() == XmlPullParser.TEXT) {
                String highBidder = xpp.getText();
                if (userID != null && userID.equals(highBidder)) {
                    item.isHighBidder = true;
                } else {
                    item.isHighBidder = false;
                }
            }
        } else if (xpp.getName().equalsIgnoreCase("BuyItNowAvailable")) {
            if (xpp.next() == XmlPullParser.TEXT) item.BuyItNowAvailable = xpp.getText().equalsIgnoreCase("true");
        }
        return foundShipping;
    }
}
