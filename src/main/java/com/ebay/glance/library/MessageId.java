package com.ebay.glance.library;

/**
 * Integer ids for messages exchanged between the phone app and the wearable. Each value must be
 * unique and the same on both sides, so never renumber an existing id; add new ones after the
 * highest value in use, which is currently 30.
 */
public class MessageId {

    // For Apps -> Wearable
    public static final int USER_ID = 0;

    //Watched Item Ending Soon
    public static final int WATCHED_ITEM_ENDING_SOON = 3;

    //Bid Item Ending Soon
    public static final int BID_ITEM_ENDING_SOON = 4;

    //Item Sold
    public static final int ITEM_SOLD = 5;

    // New Items (Saved Searches?)
    public static final int NEW_ITEMS = 6;

    // Offer Received
    public static final int OFFER_RECEIVED = 7;

    // Counter Offer Received
    public static final int COUNTER_OFFER_RECEIVED = 8;

    // Outbid
    public static final int OUTBID = 9;

    // Generic Message
    public static final int MESSAGE = 10;

    // Launch App CEM Launches the App
    public static final int LAUNCH_APP = 11;

    // Tells the Phone App to clear all current notifications and get new ones.
    public static final int CLEAR_MESSAGES = 12;

    // User just clicked Track it on Mobile, ask the Phone App to track it.
    public static final int TRACKING_MESSAGE = 13;

    // Requesting Watched Item and Bid Item list now
    public static final int REQUEST_REMINDERS = 14;
    // Start the Companion App on the phone.
    public static final int LAUNCH_COMPANION = 15;

    // Feedback to Send
    public static final int FEEDBACK_TO_SEND = 16;


    // Shipping Needed
    public static final int SHIPPING_NEEDED = 17;

    // Payment to Send
    public static final int PAYMENT_TO_SEND = 18;

    // Item Won
    public static final int ITEM_WON = 19;

    // Watched Item
    public static final int WATCHED_ITEMS = 20;

    // Add to Watch List
    public static final int ADD_TO_WATCH_LIST = 21;

    // Remove from Watch List
    public static final int REMOVE_FROM_WATCH_LIST = 22;

    // Notification for To Update Item from Via AT A Glance
    // to eBay
    public static final int UPDATE_ITEM = 23;

    // Wearable App Version check
    public static final int VERSION_CHECK = 24;

    // Send the phone the address for an item page that should be sent.
    public static final int SEND_TO_PHONE_SUCCESS = 25;


    /**
     * Error reply. It shares the low range with USER_ID and MAKE_BID, so the values are not
     * grouped by direction.
     */
    public static final int ERROR = 1;

    // For use only on Wearable
    ///////////////////////////

    // Make Bid
    public static final int MAKE_BID = 2;

    /**
     * The ids from here to 30 continue after SEND_TO_PHONE_SUCCESS at 25, so 26 is the next free
     * value after that block.
     */
    public static final int ITEM_SHIPPED = 26;

    public static final int OFFER_DECLINED = 27;

    public static final int BID_RECEIVED = 28;

    public static final int ITEM_PAID = 29;

    /**
     * Highest id in use; the next new message takes 31.
     */
    public static final int NOTIFICATION_RECEIVED = 30;
}
