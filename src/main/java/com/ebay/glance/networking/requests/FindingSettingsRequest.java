/*
 * Builds a request for the retrieveFavoriteSearchWithAttributes operation of
 * FindingUserSettingsService at the finding settings URL. setHeaders adds the app id as the
 * consumer id, the token, and the operation and service names. It also adds fixed values for app
 * info, global id, log id, version and XML format.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;

import org.apache.http.client.methods.HttpRequestBase;

public class FindingSettingsRequest extends NetworkRequest {

	/**
	 * Kept to resolve header names from string resources when setHeaders runs.
	 */
	Context currentContext;
	
	public FindingSettingsRequest(String token, Context context) {
		super(token, "retrieveFavoriteSearchWithAttributes", "FindingUserSettingsService");
		this.mRequestUrl = NetworkManager.BASE_FINDING_SETTINGS_URL;
		currentContext = context;
	}

	/**
	 * Sets the headers for this request. This must be implemented for each
	 * server request.
	 */
	@Override
	public void setHeaders(HttpRequestBase httpRequest, String appName, String device_Id,
			String DEV_NAME, String CERT_NAME) {
		// Only appName and the token vary between calls; the device, dev and cert arguments are
		// ignored.
		httpRequest.setHeader(currentContext.getString(R.string.mobile_app_info), "tz=-7.00;ver=3.1.0");
		httpRequest.setHeader(
				currentContext.getString(R.string.consumer_id),
				appName);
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
