/*
 * Builds a request for the getAddresses operation of AddressBookService at the address book URL.
 * The network worker calls setHeaders just before sending, and the header names come from string
 * resources. Whether it goes out as GET or POST depends on the post data set on it.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;

import org.apache.http.client.methods.HttpRequestBase;

public class AddressBookRequest extends NetworkRequest {

	/**
	 * Kept so header names can be looked up when setHeaders runs.
	 */
	Context currentContext;
	
	public AddressBookRequest(String token, Context context) {
		super(token, "getAddresses", "AddressBookService");
		this.mRequestUrl = NetworkManager.ADDRESS_BOOK_URL;
		currentContext = context;
	}

	@Override
	public void setHeaders(HttpRequestBase httpRequest, String appID,
			String deviceID, String dev_name, String cert_name) {

		// The device id, dev name and cert name are not used here; the app id is sent as the
		// consumer id.
		httpRequest.setHeader(currentContext.getString(R.string.mobile_app_info), "tz=-7.00;ver=3.1.0");
		httpRequest.setHeader(
				currentContext.getString(R.string.consumer_id),
				appID);
		httpRequest.setHeader(
				currentContext.getString(R.string.global_id),
				"EBAY-US");
		httpRequest.setHeader(
				currentContext.getString(R.string.operation_name), this.getOperationName());
		httpRequest.setHeader(
				currentContext.getString(R.string.iaftoken),
				this.mNetToken);
		httpRequest.setHeader(
				currentContext.getString(R.string.rlogid), "1");
		httpRequest.setHeader(
				currentContext.getString(R.string.service_name),
				this.getServiceName());
		httpRequest.setHeader(
				currentContext.getString(R.string.service_version),
				"1.0.0");
		httpRequest.setHeader(
				currentContext.getString(R.string.data_format),
				"XML");
	}
}
