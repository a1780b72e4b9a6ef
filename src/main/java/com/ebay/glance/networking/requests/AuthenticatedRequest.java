/*
 * Builds a call to the authenticated API endpoint for the given operation, with no service name.
 * setHeaders marks the body as SOAP 1.2 XML and sends the operation as the call name, a fixed
 * compatibility level and site id, and the token.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;

import org.apache.http.client.methods.HttpRequestBase;

public class AuthenticatedRequest extends NetworkRequest {

	Context currentContext;
	
	public AuthenticatedRequest(String token, String operationName, Context context) {
		super(token, operationName, null);
		mRequestUrl = NetworkManager.BASE_AUTHENTICATED;
		currentContext = context;
	}

	/**
	 * Sets the headers for this request. This must be implemented for each
	 * server request.
	 * 
	 * @param appName
	 */
	@Override
	public void setHeaders(HttpRequestBase httpRequest, String appName, String deviceId,
			String devName, String certName) {
		// Only the token and operation vary; the app, device, dev and cert values passed in are
		// not used.
		httpRequest.setHeader("Content-Type", "application/soap+xml; charset=UTF-8");
		httpRequest.setHeader(
				currentContext.getString(R.string.call_name),
				this.getOperationName());
		httpRequest.setHeader(
				currentContext.getString(R.string.compat_level),
				"729");
		httpRequest.setHeader(
				currentContext.getString(R.string.site_id),
						"0");
		httpRequest.setHeader(
				currentContext.getString(R.string.api_iaf),
				this.mNetToken);
	}

}
