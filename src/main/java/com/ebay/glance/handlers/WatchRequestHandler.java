/*
 * Builds XML and SOAP request bodies for marketplace web-service calls, queues them on the shared
 * NetworkManager, and acts as the listener for its own replies, which receivedResponse handles
 * according to the single requestType field. Several entry points start chains that the reply
 * handler continues. Item details lead to a shipping lookup and then a payload. Saved-search ids
 * lead to a settings fetch, one find request per id, one shipping lookup per found item, a
 * NEW_ITEMS payload and finally a watch-list fetch. Because context, payloadData,
 * notificationData, the indices and requestType are plain fields, one instance serves one chain at
 * a time.
 */
package com.ebay.glance.handlers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ebay.glance.Utilities;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.FindingSetting;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.data.PayloadData;
import com.ebay.glance.data.ShippingHandler;
import com.ebay.glance.library.MessageId;
import com.ebay.glance.library.R;
import com.ebay.glance.library.notifications.NotificationItem;
import com.ebay.glance.library.notifications.NotificationUtils;
import com.ebay.glance.library.notifications.SavedSearchItem;
import com.ebay.glance.networking.NetworkError;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.networking.NetworkResponseListener;
import com.ebay.glance.networking.requests.AddressBookRequest;
import com.ebay.glance.networking.requests.AuthenticatedRequest;
import com.ebay.glance.networking.requests.FindingRequest;
import com.ebay.glance.networking.requests.FindingSettingsRequest;
import com.ebay.glance.networking.requests.NetworkRequest;
import com.ebay.glance.networking.requests.RemindersRequest;
import com.ebay.glance.networking.requests.ShoppingRequest;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.StatusLine;
import org.json.JSONObject;

/**
 * Each public method resets requestType and context before queuing, so starting a new request on
 * an instance that is still waiting for a reply changes how that earlier reply is read.
 */
public class WatchRequestHandler implements NetworkResponseListener {
    /**
     * Set by every entry method and used by all response branches for the token, user preferences
     * and MessageProvider.
     */
    private Context context;

    /**
     * Kept for the item-details chain, which needs its notification event, and for the
     * saved-search chain, which needs the sid list and the fallback title; the address-book and
     * update-item requests clear it.
     */
    private PayloadData payloadData;
    /**
     * Queue of search ids still to fetch, built by splitting payloadData.sid on commas;
     * makeNewItemsRequest removes ids from the front.
     */
    private List<String> SIDs;
    /**
     * Saved searches parsed from the FINDING_SETTINGS reply, used only to look up a display name
     * for each search id.
     */
    private List<FindingSetting> savedSearches;
    /**
     * One SavedSearchItem for each search id requested, in request order; while NEWLY_LISTED is
     * pending, the last element belongs to the id whose reply is awaited.
     */
    private List<SavedSearchItem> savedSearchData;

    /**
     * Item whose shipping request is in flight; the shipping replies, the 16000 error case and
     * skipFailedStep all read it.
     */
    private NotificationItem notificationData;
    /**
     * With searchIndex, forms a cursor over savedSearchData in the shipping phase: searchIndex
     * picks the search and itemIndex the item within it.
     */
    int itemIndex;
    int searchIndex;

    /**
     * Decides how receivedResponse and skipFailedStep read the next reply; chain steps change it
     * before queuing their follow-up request.
     */
    private RequestType requestType;
    /**
     * Set by cancel; receivedResponse drops exactly one reply and then clears it.
     */
    private boolean requestCancelled = false;

    enum RequestType {
        ITEM_DETAILS,
        SHIPPING_DETAILS,
        ADDRESS_DETAILS,
        BID_OFFER,
        FINDING_SETTINGS,
        NEWLY_LISTED,
        NEWLY_LISTED_SHIPPING_DETAILS,
        WATCHED_ITEMS,
        ADD_REMOVE_WATCH_LIST,
        REMINDERS, UPDATE_ITEM, MESSAGE_DETAILS
    }

    /**
     * First step of the item-details chain: the GetItem reply becomes a NotificationItem tagged
     * with payloadData's event and is passed on to getItemShippingRequest.
     */
    public void getItemDetailsRequest(Context context, PayloadData payloadData) {
        this.requestType = RequestType.ITEM_DETAILS;
        this.context = context;
        this.payloadData = payloadData;
        NetworkRequest getItemDetailRequest = new AuthenticatedRequest(DataManager.getToken(context), "GetItem", context);
        // xmlText escapes the id, so characters such as < or & cannot break the request XML.
        getItemDetailRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<ItemID>" + xmlText(payloadData.itm) + "</ItemID>" +
                "</GetItemRequest>");
        getItemDetailRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(getItemDetailRequest);
    }

    /**
     * The reply is saved by ShippingHandler as the default address and no payload is sent.
     */
    public void getAddressBookRequest(Context context) {
        this.requestType = RequestType.ADDRESS_DETAILS;
        this.context = context;
        payloadData = null;
        NetworkRequest getAddressBookRequest = new AddressBookRequest(DataManager.getToken(context), context);
        getAddressBookRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<getAddressesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<addressType>Shipping</addressType>" +
                "</getAddressesRequest>");
        getAddressBookRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(getAddressBookRequest);
    }


    /**
     * Second step of the item-details chain, also callable directly; the stored country and postal
     * code preferences go into the shipping request so the result is tied to the user's location.
     */
    public void getItemShippingRequest(Context context, NotificationItem itemNotification) {
        this.requestType = RequestType.SHIPPING_DETAILS;
        this.context = context;
        notificationData = itemNotification;

        String postData = NetworkManager.formatShippingRequest(itemNotification.getItemID()
                , DataManager.getStringPreference(context, "USER_COUNTRY_CODE")
                , DataManager.getStringPreference(context, "USER_POSTAL_CODE"));
        NetworkRequest getItemShippingRequest = new ShoppingRequest(DataManager.getToken(context), postData, context);
        getItemShippingRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(getItemShippingRequest);
    }

    /**
     * Sends GetItem for the given id; the response is sent as UPDATE_ITEM without a shipping
     * lookup.
     */
    public void getUpdateItemRequest(Context context, String itemId) {
        this.requestType = RequestType.UPDATE_ITEM;
        this.context = context;
        payloadData = null;
        NetworkRequest getUpdateItemRequest = new AuthenticatedRequest(DataManager.getToken(context), "GetItem", context);
        getUpdateItemRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<ItemID>" + xmlText(itemId) + "</ItemID>" +
                "</GetItemRequest>");
        getUpdateItemRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(getUpdateItemRequest);
    }

    /**
     * Also the last step of the saved-search chain; the reply is parsed into items and sent as
     * WATCHED_ITEMS.
     */
    public void getWatchedItemsRequest(Context context) {
        this.requestType = RequestType.WATCHED_ITEMS;
        this.context = context;
        NetworkRequest watchListRequest = new AuthenticatedRequest(DataManager.getToken(context), "GetMyeBayBuying", context);
        watchListRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<GetMyeBayBuyingRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<WatchList><Include>true</Include></WatchList>" +
                "</GetMyeBayBuyingRequest>");
        watchListRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(watchListRequest);
    }

    /**
     * Replies of type ADD_REMOVE_WATCH_LIST skip both error parsing and the success switch in
     * receivedResponse, so nothing is sent back for them.
     */
    public void addToWatchedListRequest(Context context, String id) {
        this.requestType = RequestType.ADD_REMOVE_WATCH_LIST;
        this.context = context;

        NetworkRequest addItemToWatchedListRequest = new AuthenticatedRequest(DataManager.getToken(context), "AddToWatchList", context);
        addItemToWatchedListRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<AddToWatchListRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<ItemID>" + xmlText(id) + "</ItemID>" +
                "</AddToWatchListRequest>");
        addItemToWatchedListRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(addItemToWatchedListRequest);

    }

    /**
     * Shares ADD_REMOVE_WATCH_LIST with the add request, so its reply is likewise ignored.
     */
    public void removeFromWatchedListRequest(Context context, String id) {
        this.requestType = RequestType.ADD_REMOVE_WATCH_LIST;
        this.context = context;

        NetworkRequest removeItemFromWatchedListRequest = new AuthenticatedRequest(DataManager.getToken(context), "RemoveFromWatchList", context);
        removeItemFromWatchedListRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<RemoveFromWatchListRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<ItemID>" + xmlText(id) + "</ItemID>" +
                "</RemoveFromWatchListRequest>");
        removeItemFromWatchedListRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(removeItemFromWatchedListRequest);
    }

    /**
     * Starts the saved-search chain; when payloadData.sid is null the method does nothing, and no
     * reply or payload follows.
     */
    public void getNewItemsRequest(Context context, PayloadData payloadData) {
        if (payloadData.sid != null) {
            this.requestType = RequestType.FINDING_SETTINGS;
            this.context = context;
            this.payloadData = payloadData;
            // A fresh list keeps results from an earlier run on this instance out of the next
            // NEW_ITEMS payload.
            this.savedSearchData = new ArrayList<SavedSearchItem>();

            NetworkRequest savedSearchSIDRequest = new FindingSettingsRequest(DataManager.getToken(context), context);
            savedSearchSIDRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<retrieveFavoriteSearchWithAttributesRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\"/>");
            savedSearchSIDRequest.setResponseListener(this);
            NetworkManager.getNetworkManager().queueNetworkRequest(savedSearchSIDRequest);
        }
    }


    /**
     * Visits the found items one at a time: each call queues one shipping request, and the reply
     * or failure handling raises itemIndex and calls back here until every search is done.
     */
    private void requestSearchItemInfo() {
        // Past the last item of the current search, move on to the next search and restart at its
        // first item; with no searches left, the finish step below runs.
        if (searchIndex < savedSearchData.size() && itemIndex >= savedSearchData.get(searchIndex).getItemCount()) {
            searchIndex++;
            itemIndex = 0;
        }

        // All searches are done, so the collected results are sent once as NEW_ITEMS, and
        // the handler then goes on to the watch-list request.
        if (searchIndex >= savedSearchData.size()) {
            MessageProvider.sendPayload(context, MessageId.NEW_ITEMS
                    , Utilities.SavedSearchItemListToJSONObject(savedSearchData, context)
                            .toString(), false);
            getWatchedItemsRequest(context);
            return;
        }

        // A null item removes the whole search, including items already given shipping, so that
        // search is left out of the NEW_ITEMS payload.
        notificationData = savedSearchData.get(searchIndex).getItemAt(itemIndex);
        if (notificationData == null) {
            savedSearchData.remove(searchIndex);
            itemIndex = 0;
            // The same finish as above applies when the removed search was the last one.
            if (searchIndex >= savedSearchData.size()) {
                MessageProvider.sendPayload(context, MessageId.NEW_ITEMS
                        , Utilities.SavedSearchItemListToJSONObject(savedSearchData, context)
                                .toString(), false);
                getWatchedItemsRequest(context);
                return;
            } else {
                // The recursion rechecks the same searchIndex, which after the removal points at
                // the following search.
                requestSearchItemInfo();
                return;
            }
        }

        // Uses the same request format as getItemShippingRequest; its reply arrives while
        // requestType is NEWLY_LISTED_SHIPPING_DETAILS.
        String postData = NetworkManager.formatShippingRequest(notificationData.getItemID()
                , DataManager.getStringPreference(context, "USER_COUNTRY_CODE")
                , DataManager.getStringPreference(context, "USER_POSTAL_CODE"));
        NetworkRequest getItemShippingRequest = new ShoppingRequest(DataManager.getToken(context), postData, context);
        getItemShippingRequest.setResponseListener(this);
        NetworkManager.getNetworkManager().queueNetworkRequest(getItemShippingRequest);
    }


    /**
     * Each call takes the front search id, appends its SavedSearchItem and queues a find request;
     * once the queue is empty it switches to the shipping phase.
     */
    private void makeNewItemsRequest() {
        if (SIDs.size() != 0) {
            String sid = SIDs.remove(0);

            // The title falls back to payloadData.title; if several saved searches share the id,
            // the last match in the list wins.
            String title = payloadData.title;
            for (FindingSetting savedSearch : savedSearches) {
                if (savedSearch.searchId != null && savedSearch.searchId.equals(sid)) {
                    title = savedSearch.searchName;
                }
            }
            // Appended before the request is queued, because the NEWLY_LISTED reply and both
            // failure paths address the pending search as the last element.
            savedSearchData.add(new SavedSearchItem(MessageId.NEW_ITEMS
                    , DataManager.getUsernamePreference(context, "USER_ID"), title));

            NetworkRequest newItemsRequest = new FindingRequest(DataManager.getToken(context), context);
            // Listings started up to one day back are asked for, or 30 days back when
            // NetworkManager.IS_DEBUG is set; the 30L keeps 30 × 86,400,000 = 2,592,000,000 ms
            // from overflowing int.
            long millisDate = System.currentTimeMillis();
            if (NetworkManager.IS_DEBUG)
                millisDate -= 30L * (1000 * 60 * 60 * 24);
            else
                millisDate -= 1 * (1000 * 60 * 60 * 24);
            Date startTime = new Date(millisDate);
            // The pattern writes a literal 'Z', so the time is formatted in GMT.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String strTime = dateFormat.format(startTime);
            // Only the first page of 15 entries is requested for each search, limited to listings
            // that started after strTime.
            newItemsRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                    "<findItemsForFavoriteSearchRequest xmlns=\"http://www.ebay.com/marketplace/search/v1/services\"> " +
                    "<searchId>" + xmlText(sid) + "</searchId>" +
                    "<paginationInput><pageNumber>1</pageNumber>" +
                    "<entriesPerPage>" + 15 + "</entriesPerPage></paginationInput>" +
                    "<startTimeFrom>" + strTime + "</startTimeFrom>" +
                    "</findItemsForFavoriteSearchRequest>");
            newItemsRequest.setResponseListener(this);
            NetworkManager.getNetworkManager().queueNetworkRequest(newItemsRequest);
        } else {
            // Both indices restart at zero, and requestType changes before the first shipping
            // request is queued, so its reply is read as part of this phase.
            itemIndex = 0;
            searchIndex = 0;
            requestType = RequestType.NEWLY_LISTED_SHIPPING_DETAILS;
            requestSearchItemInfo();
        }
    }

    /**
     * Asks for the payment-to-send and shipping-needed reminders, 25 per page, for the stored user
     * id; the reply is sorted and sent, and then the address book is fetched.
     */
    public void requestReminders(Context context) {
        this.requestType = RequestType.REMINDERS;
        this.context = context;

        NetworkRequest reminderRequest = new RemindersRequest(DataManager.getToken(context)
                , "getReminders", "IPhoneApplicationProcessService", context);
        reminderRequest.setResponseListener(this);
        reminderRequest.setPostData(
                "<soap:Envelope xmlns:ser=\"http://www.ebay.com/marketplace/mobileor/v1/services\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + "<ser:getRemindersRequest>"
                        + "<ser:includeSelector>buyingReminder.paymentToSend</ser:includeSelector>"
                        + "<ser:includeSelector>sellingReminder.shippingNeeded</ser:includeSelector>"
                        + "<ser:userID>"
                        + xmlText(DataManager.getUsernamePreference(context, "USER_ID")) + "</ser:userID>"
                        + "<ser:page><ser:entriesPerPage>25</ser:entriesPerPage></ser:page>"
                        + "</ser:getRemindersRequest>"
                        + "</soap:Body></soap:Envelope>");
        NetworkManager.getNetworkManager().queueNetworkRequest(reminderRequest);
    }

    /**
     * isBuyItNowOption chooses the Purchase action over Bid, and the quantity is fixed at 1; a
     * float such as 12.5f is written as "12.5" in MaxBid.
     */
    public void makeBidOfferRequest(Context context, String itemID, float bidValue, boolean isBuyItNowOption) {
        this.requestType = RequestType.BID_OFFER;
        this.context = context;

        NetworkRequest bidItemRequest = new AuthenticatedRequest(DataManager.getToken(context), "PlaceOffer", context);
        bidItemRequest.setResponseListener(this);
        bidItemRequest.setPostData("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<PlaceOfferRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">"
                + "<ErrorLanguage>en_US</ErrorLanguage>"
                + "<ItemID>" + xmlText(itemID) + "</ItemID>"
                + "<EndUserIP>" + getIpAddress() + "</EndUserIP>"
                + "<Offer><Action>" + (isBuyItNowOption ? "Purchase" : "Bid") + "</Action>"
                + "<MaxBid>" + bidValue + "</MaxBid>"
                + "<Quantity>1</Quantity>"
                + "</Offer>"
                + "</PlaceOfferRequest>");
        NetworkManager.getNetworkManager().queueNetworkRequest(bidItemRequest);
    }

    /**
     * Supplies the EndUserIP element of the PlaceOffer body as a constant string.
     */
    public String getIpAddress() {
        return "192.168.0.1";
    }

    /**
     * String.valueOf turns a null into the text "null", and htmlEncode escapes <, >, &, and both
     * quote characters.
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void receivedResponse(byte[] response) {
        // Only one reply is dropped; the flag resets, so later replies on this instance are
        // handled again.
        if (requestCancelled) {
            requestCancelled = false;
            return;
        }
        String responseString = new String(response);
        // Watch-list add and remove replies fall through both branches, so they produce no payload
        // and no error message.
        if (requestType != RequestType.ADD_REMOVE_WATCH_LIST) {
            NetworkError error = NetworkManager.getError(responseString);
            if (error != null) {
                // A non-numeric error id is treated as 16000, so it takes the local-shipping path
                // below.
                int errorId = 0;
                try {
                    errorId = Integer.parseInt(error.errorId);
                } catch (Exception e) {
                    errorId = 16000;
                    e.printStackTrace();
                }
                Log.w("WRH", "ERROR DATA " + responseString);
                try {
                    switch (errorId) {
                        case 21916984: // user token validation
                        case 21917053:
                            // The stored token is deleted and CLEAR_MESSAGES is sent; no follow-up
                            // request is queued, so any running chain stops here.
                            DataManager.deleteToken(context);
                            MessageProvider.sendPayload(context, MessageId.CLEAR_MESSAGES, null, false);
                            break;
                        // During the find phase, error 100 drops the pending search's entry and
                        // continues with the next id; for other request types this error sends
                        // nothing.
                        case 100:
                            if (requestType == RequestType.NEWLY_LISTED) {
                                savedSearchData.remove(savedSearchData.size() - 1);
                                makeNewItemsRequest();
                            }
                            break;
                        case 16000:
                            // notificationData is the item from the latest shipping request; in
                            // the search phase the walk moves to the next item, and otherwise the
                            // item is sent with the same true flag that the success path uses.
                            notificationData.setAsLocalShipping(context);
                            if (requestType == RequestType.NEWLY_LISTED_SHIPPING_DETAILS) {
                                itemIndex++;
                                requestSearchItemInfo();
                            } else
                                MessageProvider.sendPayload(context, notificationData.getType()
                                        , Utilities.NotificationItemToJSONObject(notificationData, context).toString()
                                        , true);
                            break;
                        default:
                            // A message containing "Action:" is replaced by the localized
                            // action_block_error string.
                            if (error.message.contains("Action:")) {
                                MessageProvider.sendPayload(context, MessageId.ERROR
                                        , context.getString(R.string.action_block_error), false);
                            } else if (error.errorId.equals("12210") && responseString.indexOf("<MinimumToBid") != -1) {
                                int startOfMinToBid = responseString.indexOf("<MinimumToBid");
                                int endOfStartTag = responseString.indexOf(">", startOfMinToBid);
                                int startOfEndTag = responseString.indexOf("</MinimumToBid>");
                                String bidValue = responseString.substring(endOfStartTag + 1, startOfEndTag);

                                int startOfCurrency = responseString.indexOf("currencyID=");
                                int endAttr = responseString.indexOf(">", startOfCurrency);
                                String currencyCode = responseString.substring(startOfCurrency + 12, endAttr - 1);

                                // The parsed value is rounded to exactly two fraction digits.
                                // Formatting and parsing use the feed's dot decimal in any locale.
                                NumberFormat currencyFormat = NumberFormat.getInstance(Locale.US);
                                if (currencyCode != null) {
                                    // On this plain number format the currency changes no digits;
                                    // it is read back below only for its symbol, and
                                    // Currency.getInstance throws for an unknown code, which leads
                                    // to the catch block at the end.
                                    currencyFormat.setCurrency(Currency.getInstance(currencyCode));
                                }
                                currencyFormat.setMaximumFractionDigits(2);
                                currencyFormat.setMinimumFractionDigits(2);
                                float minimumToBid = 0f;
                                if (bidValue != null) {
                                    try {
                                        minimumToBid = currencyFormat.parse(bidValue).floatValue();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                try {
                                    // Formatting and parsing back rounds the value, so 12.5
                                    // becomes "12.50" and then 12.5f; if the parse fails, the
                                    // unrounded value is kept.
                                    minimumToBid = Float.parseFloat(currencyFormat.format(minimumToBid));
                                } catch (Exception ex) {
                                }

                                // The ERROR payload carries the server message, its id, the
                                // numeric minimum and a display string made of the currency symbol
                                // followed by the formatted amount.
                                JSONObject reponse = new JSONObject();
                                reponse.put("errorMessage", error.message);
                                reponse.put("errorId", error.errorId);
                                reponse.put("minimumToBidValue", minimumToBid);
                                String minBidString = currencyFormat.getCurrency().getSymbol() + currencyFormat.format(minimumToBid);
                                reponse.put("minimumToBid", minBidString);
                                MessageProvider.sendPayload(context, MessageId.ERROR, reponse.toString(), false);
                            } else
                                MessageProvider.sendPayload(context, MessageId.ERROR, error.message, false);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageProvider.sendPayload(context, MessageId.ERROR, error.message, false);
                }
            } else {
                switch (requestType) {
                    case ITEM_DETAILS:
                        // The GetItem reply becomes an item under payloadData's event;
                        // getItemShippingRequest then sets SHIPPING_DETAILS, so its reply
                        // completes this chain.
                        NotificationItem itemDetailNotification = new NotificationItem(payloadData.getNotificationEvent()
                                , DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        getItemShippingRequest(context, itemDetailNotification);
                        break;
                    case SHIPPING_DETAILS:
                        // The reply's shipping data is merged into the item that is waiting and
                        // sent with the true flag, as on the 16000 and failure paths.
                        ShippingHandler.updateNotificationWithShipping(notificationData, responseString);
                        MessageProvider.sendPayload(context, notificationData.getType()
                                , Utilities.NotificationItemToJSONObject(notificationData, context).toString()
                                , true);
                        break;
                    case ADDRESS_DETAILS:
                        ShippingHandler.saveDefaultAddress(context, responseString);
                        break;
                    case BID_OFFER:
                        NotificationItem itemBidNotification = new NotificationItem(MessageId.MAKE_BID
                                , DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        MessageProvider.sendPayload(context, MessageId.MAKE_BID
                                , Utilities.NotificationItemToJSONObject(itemBidNotification, context).toString(), false);
                        break;
                    case FINDING_SETTINGS:
                        // requestType changes to NEWLY_LISTED before the first find request is
                        // queued; an id list of only commas, such as ",", splits to an empty list,
                        // and then no request and no NEW_ITEMS payload follow.
                        savedSearches = FindingSetting.parseSettingsXML(responseString);
                        this.requestType = RequestType.NEWLY_LISTED;
                        SIDs = new ArrayList<String>(Arrays.asList(payloadData.sid.split(",")));
                        if (SIDs.size() > 0)
                            makeNewItemsRequest();
                        break;
                    case NEWLY_LISTED:
                        // The last SavedSearchItem is the one appended for this id, so the reply
                        // fills it before the next id is requested.
                        savedSearchData.get(savedSearchData.size() - 1).parseFindRequest(
                                DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        makeNewItemsRequest();
                        break;
                    case NEWLY_LISTED_SHIPPING_DETAILS:
                        // After the merge, the cursor moves to the next item, and
                        // requestSearchItemInfo either queues its shipping request or finishes the
                        // chain.
                        ShippingHandler.updateNotificationWithShipping(notificationData, responseString);
                        itemIndex++;
                        requestSearchItemInfo();
                        break;
                    case WATCHED_ITEMS:
                        // In the saved-search chain, this reply is the last step after NEW_ITEMS
                        // has been sent.
                        ArrayList<NotificationItem> watchListData = NotificationUtils.parseWatchedList(DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        MessageProvider.sendPayload(context, MessageId.WATCHED_ITEMS
                                , Utilities.NotificationItemListToJSONObject(watchListData, context).toString(), false);
                        break;
                    case REMINDERS:
                        ArrayList<NotificationItem> allNotificaionItemData = NotificationUtils.parseReminders(
                                DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        ArrayList<NotificationItem> leaveFeedBack = new ArrayList<NotificationItem>();
                        ArrayList<NotificationItem> needToPay = new ArrayList<NotificationItem>();
                        ArrayList<NotificationItem> needToShip = new ArrayList<NotificationItem>();

                        // Reminders are sorted by type: FEEDBACK_TO_SEND goes to leaveFeedBack,
                        // PAYMENT_TO_SEND to needToPay and SHIPPING_NEEDED to needToShip; any other
                        // type is discarded.
                        for (int i = 0; i < allNotificaionItemData.size(); i++) {
                            NotificationItem reminder = allNotificaionItemData.get(i);
                            if (reminder.getType() == MessageId.FEEDBACK_TO_SEND) {
                                leaveFeedBack.add(reminder);
                            } else if (reminder.getType() == MessageId.PAYMENT_TO_SEND) {
                                needToPay.add(reminder);
                            } else if (reminder.getType() == MessageId.SHIPPING_NEEDED) {
                                needToShip.add(reminder);
                            }
                        }
                        MessageProvider.sendPayload(context, MessageId.REQUEST_REMINDERS
                                , Utilities.ReminderItemListToJSONObject(leaveFeedBack, needToPay, needToShip, context).toString()
                                , false);

                        // A separate handler instance fetches the addresses, so its requestType
                        // does not change this instance's state.
                        new WatchRequestHandler().getAddressBookRequest(context);
                        break;
                    case UPDATE_ITEM:
                        NotificationItem updatedItem = new NotificationItem(-1, DataManager.getUsernamePreference(context, "USER_ID"), responseString);

                        MessageProvider.sendPayload(context, MessageId.UPDATE_ITEM
                                , Utilities.NotificationItemToJSONObject(updatedItem, context).toString(), false);
                        break;
                    case MESSAGE_DETAILS:
                        NotificationItem itemMessageNotification = new NotificationItem(payloadData.getNotificationEvent()
                                , DataManager.getUsernamePreference(context, "USER_ID"), responseString);
                        itemMessageNotification.toString();
                        break;
                }
            }
        }
    }

    /**
     * Failures are logged and handed to skipFailedStep; requestCancelled is not checked on this
     * path.
     */
    @Override
    public void failedWithStatus(StatusLine status) {
        Log.e("Error with Watch request status ", status.getReasonPhrase());
        skipFailedStep();
    }

    @Override
    public void failedWithException(Exception ex) {
        Log.e("Error with Watch exception ", ex.toString());
        skipFailedStep();
    }

    /**
     * A step of a chain that failed is passed over as an error reply is: a search is dropped, an
     * item goes on without shipping, so the watch still gets the results and the watch list.
     */
    private void skipFailedStep() {
        // Dropping the pending search and moving on matches the handling of error 100, so one
        // failed search does not end the chain.
        if (requestType == RequestType.NEWLY_LISTED) {
            savedSearchData.remove(savedSearchData.size() - 1);
            makeNewItemsRequest();
        } else if (requestType == RequestType.NEWLY_LISTED_SHIPPING_DETAILS) {
            itemIndex++;
            requestSearchItemInfo();
        } else if (requestType == RequestType.SHIPPING_DETAILS) {
            // Any other request type, such as ITEM_DETAILS or FINDING_SETTINGS, ends here with
            // only the log line and no payload.
            MessageProvider.sendPayload(context, notificationData.getType()
                    , Utilities.NotificationItemToJSONObject(notificationData, context).toString(), true);
        }
    }

    /**
     * Only sets the flag; the queued request itself is not withdrawn here, and the next
     * receivedResponse call is the one that is ignored.
     */
    @Override
    public void cancel() {
        requestCancelled = true;
    }
}
