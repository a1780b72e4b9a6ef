/*
 * Builds a network request aimed at the fixed reminders URL and, when asked for headers, fills an
 * Apache HttpClient request with SOAP 1.2 XML headers. Most header names are read from Android
 * string resources through the stored Context. The values are a mix of constants, the operation
 * and service names given to the base class, the caller's app and device ids, and the inherited
 * token.
 */
package com.ebay.glance.networking.requests;

import android.content.Context;

import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;

import org.apache.http.client.methods.HttpRequestBase;

public class RemindersRequest extends NetworkRequest {
	
	/**
	 * Used only for resource lookups in setHeaders; the constructor always sets it, and setHeaders
	 * needs it to be non-null.
	 */
	Context currentContext;
	
	public RemindersRequest(String iafToken, String operationName, String serviceName, Context context){
		super(iafToken, operationName, serviceName);
		// Unlike ShoppingRequest, the target URL is not passed in but always taken from
		// NetworkManager.
		mRequestUrl = NetworkManager.REMINDERS_URL;
		currentContext = context;
	}
	
	/**
	 * setHeader replaces any earlier header of the same name, so each name here ends up with
	 * exactly one value.
	 */
	@Override
	public void setHeaders(HttpRequestBase request, String appId,
			String deviceId, String devName, String certName) {
		String secAppNameStr = appId;
		String appVersionStr = "3.0.2";
        String rLogIDStr = "1";
        
        request.setHeader("Accept-Encoding","text/xml;charset=UTF-8");
        request.setHeader(currentContext.getString(R.string.soap_action),"http://www.ebay.com/marketplace/mobile/v1/services/setWindowsTileNotificationPreferences");
        request.setHeader(currentContext.getString(R.string.mobile_app_version), appVersionStr);
        request.setHeader(currentContext.getString(R.string.data_format), "XML");
        request.setHeader(currentContext.getString(R.string.operation_name), this.getOperationName());
        request.setHeader(currentContext.getString(R.string.msg_protocol), "SOAP12");
        request.setHeader(currentContext.getString(R.string.sec_app_name),secAppNameStr );
        request.setHeader(currentContext.getString(R.string.service_version), "1.0.0");
        request.setHeader(currentContext.getString(R.string.device_id), deviceId);
        request.setHeader(currentContext.getString(R.string.iaftoken), mNetToken);
        request.setHeader(currentContext.getString(R.string.site_id), "0");
        request.setHeader("User-Agent", "eBayiPhone/3.0.2");
        request.setHeader(currentContext.getString(R.string.mobile_app_info), "timezone=-7.00");
        request.setHeader(currentContext.getString(R.string.service_name), this.getServiceName());
        request.setHeader(currentContext.getString(R.string.rlogid), rLogIDStr);
        request.setHeader(currentContext.getString(R.string.global_id), "EBAY-US");
        request.setHeader("Content-Type","text/xml;charset=UTF-8");
	}
}
