/*
 * Builds SOAP 1.2 calls to the user authentication service for the given operation and service.
 * setHeaders always sends the content type, the dev, cert and app credentials, a fixed global id,
 * protocol and version, and the service and operation names. It adds the consumer id, token,
 * device id and format headers only when a token is set.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;

import org.apache.http.client.methods.HttpRequestBase;

public class AuthenticationRequest extends NetworkRequest {

	/**
	 * Needed at send time to look up header names from string resources.
	 */
	Context currentContext;
	
	public AuthenticationRequest(String token, String operationName, String serviceName, Context context) {
		super(token, operationName, serviceName);
		mRequestUrl = NetworkManager.BASE_AUTH_URL;
		currentContext = context;
	}

	/**
	 * Sets the headers for this request. This must be implemented for each
	 * server request.
	 */
	@Override
	public void setHeaders(HttpRequestBase httpRequest, String app_name, String device_Id,
			String dev_name, String cert_name) {
		httpRequest.setHeader("Content-Type", "application/soap+xml; charset=UTF-8");
		httpRequest.setHeader(
				currentContext.getString(R.string.dev_name),
				dev_name);
		httpRequest.setHeader(
				currentContext.getString(R.string.cert_name),
				cert_name);
		httpRequest.setHeader(
				currentContext.getString(R.string.sec_app_name),
				app_name);
		httpRequest.setHeader(
				currentContext.getString(R.string.global_id),
						"EBAY-US");
		httpRequest.setHeader(
				currentContext.getString(R.string.msg_protocol),
						"SOAP12");
		httpRequest.setHeader(
				currentContext.getString(R.string.service_version),
						"1.0.0");
		httpRequest.setHeader(
				currentContext.getString(R.string.service_name),
						this.getServiceName());
		httpRequest.setHeader(
				currentContext.getString(R.string.operation_name),
						this.getOperationName());
		// A request made with a null token sends only the app credentials and the fixed headers.
		// Once a token is set, the device id from the network manager is sent too.
		if (this.mNetToken != null) {
			httpRequest.setHeader(
					currentContext.getString(R.string.consumer_id),
					app_name);
			httpRequest.setHeader(
					currentContext.getString(R.string.iaftoken),
					this.mNetToken);
			httpRequest.setHeader(
					currentContext.getString(R.string.device_id),
					device_Id);
			httpRequest.setHeader(
					currentContext.getString(R.string.data_format),
							"XML");
		}
	}

}
