/*
 * Holds one listing notification: a MessageId type code, its arrival time and listing fields read
 * from XML, and turns them into display text. The fields are filled either through the title
 * constructor plus NotificationUtils writing the protected fields directly, or by parseXml, which
 * hands each start tag to NotificationUtils.parseItem. Each price getter builds a fresh US-format,
 * two-decimal NumberFormat with the matching currency code, parses the stored text and puts the
 * currency symbol in front. Each ...Value variant returns a float, or 0 when parsing fails.
 * Equality pairs the type with ItemID, or with Title when either side lacks an ID.
 */
package com.ebay.glance.library.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.ebay.glance.library.MessageId;
import com.ebay.glance.library.R;

import java.io.Serializable;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationItem implements Serializable, Cloneable {
	private static final long serialVersionUID = -5900907495182086085L;
    /**
     * MessageId code that selects the label in getTypeString and takes part in equality;
     * timeReceived is System.currentTimeMillis at construction.
     */
    protected int type;
    protected long timeReceived;

    /**
     * Listing fields keep the feed's raw text and are written directly by
     * NotificationUtils.parseItem. Each price string has a companion currency code, taken from the
     * element's first attribute and used later by the matching formatter.
     */
    protected String ItemID;
    protected String EndTime;
    protected String Title;
    protected String BuyItNowPrice;
    protected String BuyItNowPriceCurrency;
    protected String SalesTaxState;
    protected float SalesTaxPercent;
    protected boolean FreeShipping;
    protected boolean AutoPay;
    protected String ShippingType;
    protected String ShippingServiceCost;
    protected String ShippingServiceCostCurrency;
    protected String ShippingServiceName;
    protected String ConvertedCurrentPrice;
    protected String ConvertedCurrentPriceCurrency;
    protected String ConvertedReservePrice;
    protected String ConvertedReservePriceCurrency;
    protected int BidCount;
    protected boolean isHighBidder;
    protected boolean isPurchased;
    protected String MinimumToBid;
    protected String MinimumToBidCurrency;
    protected boolean HasReservePrice;
    protected boolean ReserveMet;
    protected boolean BuyItNowAvailable;
    protected String ListingType;
    
    /**
     * Sets only the type and title; the list parsers pass a null title and fill the rest tag by
     * tag.
     */
    public NotificationItem(int type, String title) {
        this.type = type;
        this.Title = title;
        timeReceived = System.currentTimeMillis();
    }

    /**
     * The type and arrival time are set before parseXml, so they hold even when the XML is
     * malformed and parsing stops early.
     */
    public NotificationItem(int type, String userID, String data) {
        this.type = type;
        timeReceived = System.currentTimeMillis();
        this.parseXml(userID, data);
    }

    /**
     * Creates a clone of the incoming item and parses the new data into it.
     * If cloning fails, the incoming item itself is updated and returned.
     */
    public static NotificationItem cloneItem(NotificationItem item, String userID, String data) {
        NotificationItem clone;
        try {
            // Object.clone copies every field, so fields whose tags are absent from data keep the
            // original's values. Since the fields are primitives or immutable strings, parsing
            // into the clone leaves the original untouched.
            clone=(NotificationItem)item.clone();
            clone.parseXml(userID, data);
        } catch (Exception e) {
            e.printStackTrace();
            clone=item;
            clone.parseXml(userID, data);
        }
        return clone;
    }

    /**
     * Parses XML for the notification item
     */
    public void parseXml(String userID, String xmlNotification) {
        // Each start tag goes to parseItem as a non-reminder, so currentPrice is ignored and
        // ConvertedCurrentPrice supplies the price. The returned flag is threaded through the loop
        // so only the first ShippingServiceCost in this document is kept.
        try {
            boolean foundShipping = false;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xmlNotification));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    foundShipping = NotificationUtils.parseItem(userID, xpp, this, eventType, foundShipping, false);
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Errors are only printed: fields set before the failing tag keep their new values,
            // and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    public long getTimeRecieved() {
        return timeReceived;
    }

    public int getType() {
        return type;
    }

    /**
     * @return The type of notification in human readable format
     */
    public String getTypeString(Context ctx) {
        // Type codes match the MessageId values set by NotificationUtils (FEEDBACK_TO_SEND,
        // SHIPPING_NEEDED, PAYMENT_TO_SEND for reminders, NEW_ITEMS for watched lists); any unlisted
        // code shows the error title.
        String title;
        switch (type) {
            case MessageId.WATCHED_ITEM_ENDING_SOON:
                title = ctx.getResources().getString(R.string.watched_ending);
                break;
            case MessageId.BID_ITEM_ENDING_SOON:
                title = ctx.getResources().getString(R.string.bid_ending);
                break;
            case MessageId.ITEM_SOLD:
                title = ctx.getResources().getString(R.string.item_sold);
                break;
            case MessageId.NEW_ITEMS:
                title = ctx.getResources().getString(R.string.new_items);
                break;
            case MessageId.OFFER_RECEIVED:
                title = ctx.getResources().getString(R.string.offer_recieved);
                break;
            case MessageId.COUNTER_OFFER_RECEIVED:
                title = ctx.getResources().getString(R.string.counter_offer_received);
                break;
            case MessageId.OUTBID:
                title = ctx.getResources().getString(R.string.outbid);
                break;
            case MessageId.MESSAGE:
                title = ctx.getResources().getString(R.string.messages_available);
                break;
            case MessageId.FEEDBACK_TO_SEND:
                title = ctx.getResources().getString(R.string.feedback_to_send);
                break;
            case MessageId.SHIPPING_NEEDED:
                title = ctx.getResources().getString(R.string.shipping_needed);
                break;
            case MessageId.PAYMENT_TO_SEND:
                title = ctx.getResources().getString(R.string.payment_to_send);
                break;
            case MessageId.ITEM_WON:
                title = ctx.getResources().getString(R.string.item_won);
                break;
    
            case MessageId.ITEM_SHIPPED:
                title = ctx.getResources().getString(R.string.notice_shipped);
                break;
            case MessageId.OFFER_DECLINED:
                title = ctx.getResources().getString(R.string.notice_offer_declined);
                break;
            case MessageId.BID_RECEIVED:
                title = ctx.getResources().getString(R.string.notice_bid_received);
                break;
            case MessageId.ITEM_PAID:
                title = ctx.getResources().getString(R.string.notice_item_paid);
                break;
            default:
                title = ctx.getResources().getString(R.string.title_error);
                break;
        }
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getItemID() {
        return ItemID;
    }

    public String getEndTime() {
        return EndTime;
    }

    public String getTitle() {
        return Title;
    }

    public boolean isHighBidder() {
        return isHighBidder;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
    }

    public boolean isAutoPay() {
        return AutoPay;
    }
    
    /**
     * Matches either fixed-price spelling without regard to case; a null ListingType counts as not
     * fixed price.
     */
    public boolean isFixedPriceItem() {
        return (ListingType != null) && (ListingType.equalsIgnoreCase("FixedPriceItem") ||
                ListingType.equalsIgnoreCase("FixedPrice"));
    }
    
    /**
     * Order matters: AutoPay rules out buy-now even for fixed-price listings, otherwise
     * fixed-price listings are always buyable, and other listings follow BuyItNowAvailable.
     */
    public boolean canBuyNow() {
        if (this.AutoPay) return false;
        if (isFixedPriceItem()) return true;
        return BuyItNowAvailable;
    }

    public float getTaxRate() {
        return SalesTaxPercent;
    }

    public String getTaxState() {
        return SalesTaxState;
    }

    public boolean hasFreeShipping() {
        // Either the flag or a ShippingType of exactly "Free" counts, matching the two routes to
        // the free label in getShippingMethod.
        return FreeShipping || (ShippingType != null && ShippingType.equals("Free"));
    }

    public String getShippingName() {
        return ShippingServiceName == null ? "" : ShippingServiceName;
    }

    public String getShippingMethod(Context ctx) {
        // The flag is checked first, so a free item reads as free whatever its ShippingType says.
        if (FreeShipping) {
            return ctx.getString(R.string.free);
        }
        if (ShippingType == null) {
            return ctx.getString(R.string.not_specified);
        } else if (ShippingType.equals("Calculated")) {
            return ctx.getString(R.string.calculated);
        } else if (ShippingType.equals("CalculatedDomesticFlatInternational")) {
            return ctx.getString(R.string.calculated_domestic_flat_international);
        } else if (ShippingType.equals("CustomCode")) {
            return ctx.getString(R.string.custom_code);
        } else if (ShippingType.equals("Flat")) {
            return ctx.getString(R.string.flat);
        } else if (ShippingType.equals("FlatDomesticCalculatedInternational")) {
            return ctx.getString(R.string.flat_domestic_calculated_international);
        } else if (ShippingType.equals("Free")) {
            return ctx.getString(R.string.free);
        } else if (ShippingType.equals("Freight")) {
            return ctx.getString(R.string.freight);
        } else if (ShippingType.equals("FreightFlat")) {
            return ctx.getString(R.string.freight_flat);
        } else if (ShippingType.equals("LocalPickup")) {
            return ctx.getString(R.string.pickup_text);
        } else if (ShippingType.equals("NotSpecified")) {
            return ctx.getString(R.string.not_specified);
        }
        // A ShippingType outside the known set yields an empty label.
        return "";
    }

    public boolean hasItemEnded() {
        try {
            // Reads EndTime as a GMT timestamp to the second; DateFormat.parse(String) ignores any
            // text after the seconds, such as a fraction or a zone suffix.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = df.parse(EndTime);
            return date.before(new Date());
        } catch (Exception e) {
        }
        // A null or unparseable EndTime ends up here, so such an item counts as ended.
        return true;
    }

    public boolean equals(Object o) {
        if (o instanceof NotificationItem) {
            // ItemID is compared only when both sides have one; otherwise Title is compared.
            if (((NotificationItem)o).ItemID != null && ItemID != null) {
                return ((NotificationItem)o).ItemID.equals(ItemID) && ((NotificationItem)o).type == type;
            }
            return TextUtils.equals(((NotificationItem)o).Title, Title) && ((NotificationItem)o).type == type;
        } else {
            return false;
        }
    }

    /**
     * This overload is chosen at compile time for NotificationItem arguments; delegating keeps it
     * identical to equals(Object).
     */
    public boolean equals(NotificationItem item) {
        return this.equals((Object)item);
    }

    public int hashCode() {
        // Equal items may match by ItemID or by Title, so only the type is common to both.
        return type;
    }

    public String getCurrentPrice() {
        // A null or empty price is replaced in the field itself with "0", which later value calls
        // also see. Example: "1234.5" with USD gives the symbol followed by "1,234.50".
        if (ConvertedCurrentPrice == null || ConvertedCurrentPrice.length() == 0) ConvertedCurrentPrice = "0";
        NumberFormat n = getConvertedCurrentPriceFormatter();
        try {
            return n.getCurrency().getSymbol() + n.format(n.parse(ConvertedCurrentPrice).floatValue());
        } catch (Exception e) {
            e.printStackTrace();
            // Text that does not parse is shown raw after the symbol.
            return n.getCurrency().getSymbol() + ConvertedCurrentPrice;
        }
    }
    
    public float getCurrentPriceValue() {
        try {
            NumberFormat n = getConvertedCurrentPriceFormatter();
            // Uses the same US formatter, so grouping commas are accepted: "1,234.50" gives
            // 1234.5. Null or unparseable text gives 0.
            return n.parse(ConvertedCurrentPrice).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    public String getReservePrice() {
        // Same scheme as getCurrentPrice, using the reserve currency; an empty field is also
        // rewritten to "0".
        if (ConvertedReservePrice == null || ConvertedReservePrice.length() == 0) ConvertedReservePrice = "0";
        NumberFormat n = getConvertedReservePriceFormatter();
        try {
            return n.getCurrency().getSymbol() + n.format(n.parse(ConvertedReservePrice).floatValue());
        } catch (Exception e) {
            e.printStackTrace();
            return n.getCurrency().getSymbol() + ConvertedReservePrice;
        }
    }
    
    public float getReservetPriceValue() {
        try {
            // Reserve counterpart of getCurrentPriceValue, giving 0 for null or bad text.
            NumberFormat n = getConvertedReservePriceFormatter();
            return n.parse(ConvertedReservePrice).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }
    
    public String getBuyNowPrice() {
        // Fixed-price listings show their current price as the buy-now price, and BuyItNowPrice is
        // not consulted.
        if (isFixedPriceItem()) {
            return getCurrentPrice();
        }
        if (BuyItNowPrice == null || BuyItNowPrice.length() == 0) BuyItNowPrice = "0";
        NumberFormat n = getBuyItNowPriceFormatter();
        try {
            return n.getCurrency().getSymbol() + n.format(n.parse(BuyItNowPrice).floatValue());
        } catch (Exception e) {
            e.printStackTrace();
            return n.getCurrency().getSymbol() + BuyItNowPrice;
        }
    }
    
    public float getBuyNowPriceValue() {
        // Matches getBuyNowPrice: fixed-price listings report the current price value.
        if (isFixedPriceItem()) {
            return getCurrentPriceValue();
        }
        try {
            NumberFormat n = getBuyItNowPriceFormatter();
            return n.parse(BuyItNowPrice).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }
    
    public String priceInBuyNowFormat(float value) {
        // Formats any value, such as a computed total, in the buy-it-now currency: 5f becomes the
        // symbol followed by "5.00".
        NumberFormat n = getBuyItNowPriceFormatter();
        return n.getCurrency().getSymbol() + n.format(value);
    }

    public String getShippingPrice() {
        // A null or empty cost is stored back as "0" before formatting, the same value
        // setAsLocalShipping writes.
        if (ShippingServiceCost == null || ShippingServiceCost.length() == 0) ShippingServiceCost = "0";
        NumberFormat n = getShippingServiceCostFormatter();
        try {
            return n.getCurrency().getSymbol() + n.format(n.parse(ShippingServiceCost).floatValue());
        } catch (Exception e) {
            e.printStackTrace();
            return n.getCurrency().getSymbol() + ShippingServiceCost;
        }
    }
    
    public float getShippingPriceValue() {
        try {
            NumberFormat n = getShippingServiceCostFormatter();
            // A null or unparseable cost gives 0.
            return n.parse(ShippingServiceCost).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        } 
    }

    public String getNextBidPrice() {
        // The symbol comes from the current-price currency, not from MinimumToBid's currency.
        NumberFormat n = getConvertedCurrentPriceFormatter();
        return n.getCurrency().getSymbol() + n.format(getNextBidPriceValue());
    }
    
    public float getNextBidPriceValue() {
        // The minimum stays 0 if MinimumToBid is null or does not parse.
        float minimum = 0.0f;
        if (MinimumToBid != null) {
            try {
                minimum = getMinimumToBidFormatter().parse(MinimumToBid).floatValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        float current = 0.0f;
        if (ConvertedCurrentPrice != null) {
            try {
                current = getCurrentPriceValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }      

        // With no bids, the next bid is the larger of the minimum and the current price; once bids
        // exist, the current price is raised 5 percent before comparing. Example: current 10.00
        // and minimum 10.25 give 10.50 with BidCount 3, but 10.25 with BidCount 0.
        float nextPrice = minimum;
        if (BidCount == 0) {
            if (current > nextPrice) nextPrice = current;
        } else {
            if (current * 1.05f > nextPrice) nextPrice = current * 1.05f;
        }
        
        // Round to the formatter's two decimals; keep the raw value if that text does not parse
        try {
            // The formatted text uses grouping, e.g. "1,234.50", which
            // Float.parseFloat rejects; the unrounded value is then returned.
            return Float.parseFloat(getConvertedCurrentPriceFormatter().format(nextPrice));
        } catch (Exception e) {
            return nextPrice;
        }
    }

    public int getBidCount() {
        return BidCount;
    }

    private NumberFormat getConvertedCurrentPriceFormatter() {
        // The feed's number format, a dot before exactly two decimals, in any locale; a currency
        // code that is not ISO 4217 makes Currency.getInstance throw.
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        if (ConvertedCurrentPriceCurrency != null) {
            Currency currency = Currency.getInstance(ConvertedCurrentPriceCurrency);
            numFormat.setCurrency(currency);
        }
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        return numFormat;
    }

    /**
     * Built the same way as the current-price formatter, keyed by the reserve currency; a null
     * code leaves the Locale.US currency in place.
     */
    private NumberFormat getConvertedReservePriceFormatter() {
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        if (ConvertedReservePriceCurrency != null) {
            Currency currency = Currency.getInstance(ConvertedReservePriceCurrency);
            numFormat.setCurrency(currency);
        }
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        return numFormat;
    }

    /**
     * Used only to parse MinimumToBid; because it is built inside getNextBidPriceValue's try, an
     * invalid code just leaves the minimum at 0.
     */
    private NumberFormat getMinimumToBidFormatter() {
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        if (MinimumToBidCurrency != null) {
            Currency currency = Currency.getInstance(MinimumToBidCurrency);
            numFormat.setCurrency(currency);
        }
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        return numFormat;
    }

    /**
     * Shared by getBuyNowPrice, getBuyNowPriceValue and priceInBuyNowFormat, so all three show the
     * same currency and two decimals.
     */
    private NumberFormat getBuyItNowPriceFormatter() {
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        if (BuyItNowPriceCurrency != null) {
            Currency currency = Currency.getInstance(BuyItNowPriceCurrency);
            numFormat.setCurrency(currency);
        }
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        return numFormat;
    }

    /**
     * The currency comes from the ShippingServiceCost element's first attribute, set by either
     * parseItem or parseShippingItem.
     */
    private NumberFormat getShippingServiceCostFormatter() {
        NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
        if (ShippingServiceCostCurrency != null) {
            Currency currency = Currency.getInstance(ShippingServiceCostCurrency);
            numFormat.setCurrency(currency);
        }
        numFormat.setMaximumFractionDigits(2);
        numFormat.setMinimumFractionDigits(2);
        return numFormat;
    }

    public void parseShippingItem(XmlPullParser parser) {
        try {
            // Walks from the parser's current event to the closing ShippingDetails tag, or to the
            // end of the document if there is none, and returns with the parser on that end tag.
            // Unlike parseItem, every cost tag it meets overwrites the previous one.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (name != null) {
                    if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("ShippingDetails")) {
                        return;
                    }
                    if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("ShippingServiceName")) {
                        // next() consumes the text event here, so the loop's own next() moves past
                        // it; an empty element leaves the field unchanged.
                        if (parser.next() == XmlPullParser.TEXT) ShippingServiceName = parser.getText();
                    } else if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("ShippingServiceCost")) {
                        // The cost element must carry its currency as its first attribute;
                        // otherwise getAttributeValue throws and the catch ends the walk.
                        ShippingServiceCostCurrency = parser.getAttributeValue(0);
                        if (parser.next() == XmlPullParser.TEXT) ShippingServiceCost = parser.getText();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAsLocalShipping(Context ctx) {
        // The LocalPickup type gives the pickup label in getShippingMethod, and the cost is "0".
        ShippingType = "LocalPickup";
        ShippingServiceName = ctx.getString(R.string.pickup_text);
        ShippingServiceCost = "0";
    }

}
