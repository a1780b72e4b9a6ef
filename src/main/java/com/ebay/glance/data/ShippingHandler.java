/*
 * Reads user-address XML to save the default shipping address's postal code and country as
 * preferences, and feeds shipping sections of item XML to a NotificationItem. saveDefaultAddress
 * finds each addressType whose text is Shipping and hands the same parser to parseShipping, which
 * looks for an addressStatus of DEFAULT before the enclosing userAddress closes and then passes on
 * to parseZip. parseZip stores postalCode and country through DataManager as it meets them and
 * succeeds once both are stored. All three helpers advance one shared parser, so each resumes
 * where the previous one stopped.
 */
package com.ebay.glance.data;

import android.content.Context;

import com.ebay.glance.library.notifications.NotificationItem;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ShippingHandler
{
	public static boolean saveDefaultAddress(Context context, String xmlData)
	{
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	         
	        XmlPullParser xpp = factory.newPullParser();
	         
	         
	        xpp.setInput( new StringReader (xmlData) );
	        int eventType = xpp.getEventType();
	        
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	        	if (eventType == XmlPullParser.START_TAG)
	        	{
	        		String name = xpp.getName();
	        		
	        		if (name.equalsIgnoreCase("addressType"))
	        		{
	        			eventType = xpp.next();
	        			
	        			// If this address is not the default one, parseShipping returns false and
	        			// the scan moves on to the next addressType, so a later shipping address
	        			// can still succeed.
	        			if (eventType == XmlPullParser.TEXT && xpp.getText().equalsIgnoreCase("Shipping"))
	        			{
	        				if (parseShipping(context, xpp))
	        					return true;
	        			}
	        		}
	        	}
	        	
	        	eventType = xpp.next();
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private static boolean parseShipping(Context context, XmlPullParser xpp)
	{
		try
		{
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
	        {
				// getName is null for text events, so those are skipped; the name checks below
				// apply to start and end tags alike.
				String name = xpp.getName();
				if (name != null)
				{
					if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("userAddress"))
					{
						return false;
					}
					
					if (name.equalsIgnoreCase("addressStatus"))
					{
						eventType = xpp.next();
						
						if (eventType == XmlPullParser.TEXT)
						{
							if (xpp.getText().equalsIgnoreCase("DEFAULT"))
							{
								// From here the result of saveDefaultAddress rests on parseZip.
								return parseZip(context, xpp);
							}
							
							return false;
						}
					}
					
				}
				
				eventType = xpp.next();
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	private static boolean parseZip(Context context, XmlPullParser xpp)
	{
		boolean zipGood = false;
		boolean countryGood = false;
		try
		{
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT)
	        {
				String name = xpp.getName();
				if (name != null)
				{
					if (eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("userAddress"))
					{
						return false;
					}
					
					// Checked only when the next named event arrives, so success is reported one
					// tag after the second value is stored.
					if (zipGood && countryGood)
						return true;
					
					if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("postalCode"))
					{
						eventType = xpp.next();
						
						if (eventType == XmlPullParser.TEXT)
						{						
							String zip = xpp.getText();
							
							// Each value is saved as soon as it is read, so a postal code may be
							// stored even when the call later returns false for a missing country.
							DataManager.setPreference(context, DataManager.USER_POSTAL_CODE, zip);
							
							zipGood = true;
						}
					}
					else if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("country"))
					{
						eventType = xpp.next();
						
						if (eventType == XmlPullParser.TEXT)
						{						
							String country = xpp.getText();
							
							DataManager.setPreference(context, DataManager.USER_COUNTRY_CODE, country);
							
							countryGood = true;
						}
					}
				}
				
				eventType = xpp.next();
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Reached at the end of the document or after an exception; still true if both values were
		// stored before that.
		return zipGood && countryGood;
	}
	
	public static void updateNotificationWithShipping(NotificationItem item, String xmlData)
	{
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	         
	        XmlPullParser xpp = factory.newPullParser();
	         
	         
	        xpp.setInput( new StringReader (xmlData) );
	        int eventType = xpp.getEventType();
	        
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	        	if (eventType == XmlPullParser.START_TAG)
	        	{
	        		String name = xpp.getName();
	        		
	        		if (name.equalsIgnoreCase("ShippingDetails") || name.equalsIgnoreCase("ShippingCostSummary"))
	        		{
	        			// The item reads from the shared parser here, and this loop resumes from
	        			// wherever it leaves the parser.
	        			item.parseShippingItem(xpp);
	        		}
	        	}
	        	
	        	eventType = xpp.next();
	        }
		}
		catch (Exception ex)
		{
			// Errors are printed and end the scan.
			ex.printStackTrace();
		}
	}
}
