/*
 * Pairs a country name string with an int image id, both public and assigned by the constructor.
 */
package com.ebay.glance.data;

public class CountryListItem
{
	public String countryName;
	public int countryImageId;
	
	public CountryListItem(String name, int id)
	{
		countryName = name;
		countryImageId = id;
	}
}
