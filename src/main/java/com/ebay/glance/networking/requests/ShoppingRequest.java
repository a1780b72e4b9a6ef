/*
 * Builds a GetShippingCosts request sent to a URL chosen by the caller, with no service name and
 * no headers added.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import org.apache.http.client.methods.HttpRequestBase;

public class ShoppingRequest extends NetworkRequest {
	
	Context currentContext;
	
	public ShoppingRequest(String iafToken, String requestUrl, Context context){
		super(iafToken, "GetShippingCosts", null);
		mRequestUrl = requestUrl;
		currentContext = context;
	}
	
	// No headers are set for this request.
	@Override
	public void setHeaders(HttpRequestBase request, String appId,
			String deviceId, String devName, String certName) {
	}
}
