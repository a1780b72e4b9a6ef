/*
 * Maps each notification kind to a short server code string and to two view ids from R, one for a
 * checkbox and one for an overlay. typeFromValue and valueFromType are inverses over all thirteen
 * codes, so a kind turned into its code and back gives the same kind.
 */
package com.ebay.glance.data;

import com.ebay.glance.s2handset.R;

public enum NotificationType {
	WatchedItemEndingSoon, BidItemEndingSoon, MyMessageseBayMessageHeader, ItemSold, SavedSearchResult, Outbid, BestOfferPlaced,
		CounterOfferReceived, ItemWon, ItemShipped, OfferDeclined, BidReceived, ItemPaid;
	
	/**
	 * Compares the string against each code in turn; an unknown code returns null, and a null
	 * value throws a NullPointerException.
	 */
	public static NotificationType typeFromValue(String value)
	{
		return value.equals("WATCHITM") ? WatchedItemEndingSoon : 
				value.equals("BIDITEM") ? BidItemEndingSoon :
				value.equals("MSGM2MMSGHDR") ? MyMessageseBayMessageHeader :
				value.equals("ITMSOLD") ? ItemSold :
				value.equals("SVDSRCH") ? SavedSearchResult :
				value.equals("OUTBID") ? Outbid : 
				value.equals("ITMWON") ? ItemWon :
				value.equals("BESTOFR") ? BestOfferPlaced :
				value.equals("CNTROFFR") ? CounterOfferReceived :
				value.equals("ITMSHPD") ? ItemShipped :
				value.equals("BODECLND") ? OfferDeclined :
				value.equals("BIDRCVD") ? BidReceived : 
				value.equals("ITMPAID") ? ItemPaid : null;
	}
	
	/**
	 * A switch on a null enum value throws a NullPointerException, so callers must pass a
	 * constant.
	 */
	public static String valueFromType(NotificationType value)
	{
		switch (value)
		{
		case WatchedItemEndingSoon:
			return "WATCHITM";
		case BidItemEndingSoon:
			return "BIDITEM";
		case MyMessageseBayMessageHeader:
			return "MSGM2MMSGHDR";
		case ItemSold:
			return "ITMSOLD";
		case SavedSearchResult:
			return "SVDSRCH";
		case Outbid:
			return "OUTBID";
		case BestOfferPlaced:
			return "BESTOFR";
		case CounterOfferReceived:
			return "CNTROFFR";
		case ItemWon:
			return "ITMWON";
		case ItemShipped:
			return "ITMSHPD";
		case OfferDeclined:
			return "BODECLND";
		case BidReceived:
			return "BIDRCVD";
		case ItemPaid:
			return "ITMPAID";
		// Every constant has a case above, so the default is reached only if a constant is added
		// without a matching case here.
		default:
			return null;
		}	
	}
	
	/**
	 * SavedSearchResult uses the NewItems checkbox and BestOfferPlaced the OfferReceived checkbox;
	 * every other id follows the constant's name.
	 */
	public static int idFromType(NotificationType value)
	{
		switch (value)
		{
		case WatchedItemEndingSoon:
			return R.id.checkBox_WatchedItemEndingSoon;
		case BidItemEndingSoon:
			return R.id.checkBox_BidItemEndingSoon;
		case MyMessageseBayMessageHeader:
			return R.id.checkBox_MyMessageseBayMessageHeader;
		case ItemSold:
			return R.id.checkBox_ItemSold;
		case SavedSearchResult:
			return R.id.checkBox_NewItems;
		case Outbid:
			return R.id.checkBox_Outbid;
		case BestOfferPlaced:
			return R.id.checkBox_OfferReceived;
		case CounterOfferReceived:
			return R.id.checkBox_CounterOfferReceived;
		case ItemWon:
			return R.id.checkBox_ItemWon;
		case ItemShipped:
			return R.id.checkBox_ItemShipped;
		case OfferDeclined:
			return R.id.checkBox_OfferDeclined;
		case BidReceived:
			return R.id.checkBox_BidReceived;
		case ItemPaid:
			return R.id.checkBox_ItemPaid;
		default:
			// 0 is never a valid resource id, so it marks a constant without a case.
			return 0;
		}
	}
	
	/**
	 * Returns the overlay view id for the kind, with the same null and default rules as
	 * idFromType.
	 */
	public static int overlayIdFromType(NotificationType value)
	{
		switch (value)
		{
		case WatchedItemEndingSoon:
			return R.id.watch_item_overlay;
		case BidItemEndingSoon:
			return R.id.bid_item_overlay;
		case MyMessageseBayMessageHeader:
			return R.id.message_received_overlay;
		case ItemSold:
			return R.id.item_sold_overlay;
		case SavedSearchResult:
			return R.id.new_items_overlay;
		case Outbid:
			return R.id.outbid_overlay;
		case BestOfferPlaced:
			return R.id.best_offer_overlay;
		case CounterOfferReceived:
			return R.id.counter_offer_overlay;
		case ItemWon:
			return R.id.item_won_overlay;
		case ItemShipped:
			return R.id.item_shipped_overlay;
		case OfferDeclined:
			return R.id.offer_declined_overlay;
		case BidReceived:
			return R.id.bid_received_overlay;
		case ItemPaid:
			return R.id.item_paid_overlay;
		default:
			return 0;
		}
	}
}
