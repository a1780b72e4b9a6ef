package com.ebay.glance.data;

import android.os.Bundle;
import android.util.Log;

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
	
	public PayloadData()
	{
		
	}
	
	/**
	 * Any key absent from the bundle leaves its field null.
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
	 * Maps the event code to a number; unknown codes give 1, and a null evt throws.
	 */
	public int getNotificationEvent()
	{
		final String methodTag = "getNotificationEvent";
		Log.d(methodTag, "evt: " + evt);
		
		int retVal = evt.equals("WATCHITM") ? 3 : 
			evt.equals("BIDITEM") ? 4 :
				evt.equals("ITMSOLD") ? 5 : 
					evt.equals("SVDSRCH") ? 6 : 
						evt.equals("OUTBID") ? 9 : 
							evt.equals("ITMWON") ? 19 :
								evt.equals("BESTOFR") ? 7 :
									evt.equals("M2MMSGHDR") ? 10 :
										evt.equals("CNTROFFR") ? 8 :
											evt.equals("ITMSHPD") ? 26 :
												evt.equals("BODECLND") ? 27 :
													evt.equals("BIDRCVD") ? 28 : 
														evt.equals("ITMPAID") ? 29 : 1;
		
		return retVal;
	}
}
