/*
 * Feeds a list view from a list of country entries, each row showing the entry's name beside its
 * image resource. Rows, count and items all come from the one list the constructor stores by
 * reference.
 */
package com.ebay.glance.data.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.glance.data.CountryListItem;
import com.ebay.glance.s2handset.R;

import java.util.ArrayList;

public class CountryListAdapter extends BaseAdapter {

	private final ArrayList<CountryListItem> countries;

	public CountryListAdapter(ArrayList<CountryListItem> countries) {
		this.countries = countries;
	}

	/**
	 * Inflates a new country_list_item row on every call and fills it from the entry at position,
	 * so position must be below getCount().
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View countrySelectItem = inflater.inflate(R.layout.country_list_item, parent, false);
		TextView countryListItemText = (TextView) countrySelectItem.findViewById(R.id.country_item_text);
		ImageView countryItemImage = (ImageView) countrySelectItem.findViewById(R.id.country_item_image);
		countryListItemText.setText(countries.get(position).countryName);
		countryItemImage.setImageResource(countries.get(position).countryImageId);
		return countrySelectItem;
	}

	public int getCount() {
		return countries.size();
	}

	public Object getItem(int position) {
		return countries.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}


}
