/*
 * Turns a saved-search settings XML string into a list of FindingSetting records using a pull
 * parser. The outer loop scans for each favoriteSearchRecordWithAttributesResponse start tag; an
 * inner loop then reads events until that element's end tag, copying the text after each known
 * child tag into the record, which is added to the list only when its end tag is reached. Fields
 * whose child tag never appears stay null.
 */
package com.ebay.glance.data;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class FindingSetting {
	public String searchId;
	public String searchName;
	public String emailMe;
	public String createDate;
	public String searchFrequency;
	
	public static ArrayList<FindingSetting> parseSettingsXML(String settingsXML)
	{
		ArrayList<FindingSetting> retVal = new ArrayList<FindingSetting>();
		
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	         // Namespace awareness makes getName return local names without prefixes, so the
	         // case-insensitive tag checks below match prefixed tags too.
	         factory.setNamespaceAware(true);
	         
	         XmlPullParser xpp = factory.newPullParser();
	         
	         
	         xpp.setInput( new StringReader (settingsXML) );
	         int eventType = xpp.getEventType();
	         
	         while (eventType != XmlPullParser.END_DOCUMENT) 
	         {
	        	 if (eventType == XmlPullParser.START_TAG)
	        	 {
	        		 String name = xpp.getName();
	        		 
	        		 if (name.equalsIgnoreCase("favoriteSearchRecordWithAttributesResponse"))
	        		 {
	        			 FindingSetting set = new FindingSetting();
	        			 
	        			 // Consumes events up to the record's closing tag, so the outer next()
	        			 // afterwards resumes past the whole record.
	        			 while (true)
	        			 {
	        				 eventType = xpp.next();
	        				 
	        				 if (eventType == XmlPullParser.START_TAG)
	        				 {
		        				 String tName = xpp.getName();
		        				 
		        				 if (tName.equalsIgnoreCase("searchId"))
		        				 {
		        					 // The value is taken from the single event right after the
		        					 // start tag, so each child is expected to hold plain text.
		        					 eventType = xpp.next();
		        					 set.searchId = xpp.getText();
		        				 }
		        				 else if (tName.equalsIgnoreCase("searchName"))
		        				 {
		        					 eventType = xpp.next();
		        					 set.searchName = xpp.getText();
		        				 }
		        				 else if (tName.equalsIgnoreCase("emailMe"))
		        				 {
		        					 eventType = xpp.next();
		        					 set.emailMe = xpp.getText();
		        				 }
		        				 else if (tName.equalsIgnoreCase("createDate"))
		        				 {
		        					 eventType = xpp.next();
		        					 set.createDate = xpp.getText();
		        				 }
		        				 else if (tName.equalsIgnoreCase("searchFrequency"))
		        				 {
		        					 eventType = xpp.next();
		        					 set.searchFrequency = xpp.getText();
		        				 }	        					 
	        				 }
	        				 else if (eventType == XmlPullParser.END_TAG)
	        				 {
	        					 String tName = xpp.getName();
	        					 
	        					 if (tName.equalsIgnoreCase("favoriteSearchRecordWithAttributesResponse"))
	        					 {
	        						 retVal.add(set);
	        						 break;
	        					 }
	        				 }
	        			 }
	        		 }	        		 
	        	 }
	        	 eventType = xpp.next();
	         }
	         
		}
		catch (Exception ex)
		{
			// A parse error ends the scan, and the records completed before it are still returned.
			ex.printStackTrace();
		}
		
		return retVal;
	}
}
