/*
 * Holds the string fields of a push payload read from a Bundle and turns its event code into a
 * MessageId constant. Each field is filled from the Bundle entry named by the matching key
 * constant.
 */
package com.ebay.glance.data;

import android.os.Bundle;
import android.util.Log;

import com.ebay.glance.library.MessageId;

public class PayloadData
{
	private static final String BUNDLE_KEY_CLIENTID = "clientid";
	private static final String BUNDLE_KEY_ITM = "itm";
	private static final String BUNDLE_KEY_SID = "sid";
	private static final String BUNDLE_KEY_TITLE = "title";
	private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
	private static final String BUNDLE_KEY_RID = "rid";
	private static final String BUNDLE_KEY_SOUND = "sound";
	private static final String BUNDLE_KEY_EVT = "evt";
	private static final String BUNDLE_KEY_DEVICE = "device";
	private static final String BUNDLE_KEY_FROM = "from";
	private static final String BUNDLE_KEY_USR = "usr";
	
	public String clientid;
	public String itm;
	public String sid;
	public String title;
	public String collapse_key;
	public String rid;
	public String sound;
	public String evt;
	public String device;
	public String from;
	public String usr;
	
	/**
	 * Leaves every field null, so evt must be assigned before getNotificationEvent is used.
	 */
	public PayloadData()
	{
		
	}
	
	/**
	 * Bundle.getString returns null for a missing entry, so any field can be null; a null extras
	 * throws at the first read.
	 */
	public PayloadData(Bundle extras)
	{
		clientid = extras.getString(BUNDLE_KEY_CLIENTID);
		itm = extras.getString(BUNDLE_KEY_ITM);
		sid = extras.getString(BUNDLE_KEY_SID);
		title = extras.getString(BUNDLE_KEY_TITLE);
		collapse_key = extras.getString(BUNDLE_KEY_COLLAPSE_KEY);
		rid = extras.getString(BUNDLE_KEY_RID);
		sound = extras.getString(BUNDLE_KEY_SOUND);
		evt = extras.getString(BUNDLE_KEY_EVT);
		device = extras.getString(BUNDLE_KEY_DEVICE);
		from = extras.getString(BUNDLE_KEY_FROM);
		usr = extras.getString(BUNDLE_KEY_USR);
	}
	
	/**
	 * Maps the event code to its MessageId; unknown codes give 1, and a null evt throws.
	 */
	public int getNotificationEvent()
	{
		// The method name serves as the log tag.
		final String methodTag = "getNotificationEvent";
		Log.d(methodTag, "evt: " + evt);
		
		// The codes are tested in order and the first equal one wins; for evt OUTBID four
		// comparisons fail before MessageId.OUTBID is returned.
		return evt.equals("WATCHITM") ? MessageId.WATCHED_ITEM_ENDING_SOON : 
			evt.equals("BIDITEM") ? MessageId.BID_ITEM_ENDING_SOON :
				evt.equals("ITMSOLD") ? MessageId.ITEM_SOLD : 
					evt.equals("SVDSRCH") ? MessageId.NEW_ITEMS : 
						evt.equals("OUTBID") ? MessageId.OUTBID : 
							evt.equals("ITMWON") ? MessageId.ITEM_WON :
								evt.equals("BESTOFR") ? MessageId.OFFER_RECEIVED :
									evt.equals("M2MMSGHDR") ? MessageId.MESSAGE :
										evt.equals("CNTROFFR") ? MessageId.COUNTER_OFFER_RECEIVED :
											evt.equals("ITMSHPD") ? MessageId.ITEM_SHIPPED :
												evt.equals("BODECLND") ? MessageId.OFFER_DECLINED :
													evt.equals("BIDRCVD") ? MessageId.BID_RECEIVED : 
														evt.equals("ITMPAID") ? MessageId.ITEM_PAID : 1;
	}
}
