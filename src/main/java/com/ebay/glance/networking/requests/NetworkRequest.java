package com.ebay.glance.networking.requests;

import com.ebay.glance.networking.NetworkResponseListener;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * One service call. A subclass sets the URL and headers, optional post data makes it a POST, and
 * results go to the listener if one is set.
 */
public abstract class NetworkRequest {

	/**
	 * Must be set before the first getRequest, since the built request is cached.
	 */
	public String mRequestUrl;
	private String mPostData;
	private String mServiceName;
	private String mOperationName;
	protected String mNetToken;
	private HttpRequestBase request;
	private NetworkResponseListener mResponseListener;

	public NetworkRequest(String token, String operationName, String serviceName) {
		this.mNetToken = token;
		this.mOperationName = operationName;
		this.mServiceName = serviceName;
	}

	/**
	 * With null post data a GET is built, otherwise a POST carrying that string. If building
	 * fails, the listener is told and null is returned.
	 */
	protected HttpRequestBase buildHttpRequest() {
		HttpRequestBase request = null;
		try {
			if (this.mPostData == null) {
				request = new HttpGet(this.mRequestUrl);
			} else {
				request = new HttpPost(this.mRequestUrl);
				StringEntity stringEntity = new StringEntity(this.mPostData, "UTF-8");
				((HttpPost) request).setEntity(stringEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (this.mResponseListener != null) {
				this.mResponseListener.failedWithException(e);
			}
		}
		return request;
	}

	/**
	 * Notifies the subscribing listener that the response received has an error
	 * status
	 * 
	 * @param status
	 */
	public void sendFailure(StatusLine status) {
		if (mResponseListener != null) {
			mResponseListener.failedWithStatus(status);
		}
	}

	/**
	 * Notifies the subscribing listener that the response received successfully
	 * 
	 * @param contentData
	 */
	public void handleResponse(byte[] contentData) {
		if (mResponseListener != null) {
			mResponseListener.receivedResponse(contentData);
		}
	}

	/**
	 * Notifies the subscribing listener that the response failed with an
	 * exception
	 * 
	 * @param e
	 */
	public void sendFailure(Exception e) {
		if (mResponseListener != null) {
			mResponseListener.failedWithException(e);
		}
	}

	public NetworkResponseListener getResponseListener() {
		return mResponseListener;
	}

	/**
	 * Sets the listener that this request will forward its response to
	 * 
	 * @param listener
	 */
	public void setResponseListener(NetworkResponseListener listener) {
		this.mResponseListener = listener;
	}

	/**
	 * Gets the post data for the request. This is the XML data that is used as
	 * the body of the HTTP Post. If this is null, then the network request is a
	 * get request and not a post request.
	 * 
	 * @return
	 */
	public String getPostData() {
		return mPostData;
	}

	/**
	 * Sets the post data for the request. This is the XML data that is used as
	 * the body of the HTTP Post.
	 * 
	 * @param postData
	 */
	public void setPostData(String postData) {
		this.mPostData = postData;
	}

	/**
	 * Gets the service name for the request. This is the value that will be set
	 * in the service name header in the request.
	 * 
	 * @return
	 */
	public String getServiceName() {
		return mServiceName;
	}

	/**
	 * Sets the service name for the request
	 * 
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	/**
	 * Gets the operation name for the request.
	 * 
	 * @return
	 */
	public String getOperationName() {
		return mOperationName;
	}

	/**
	 * Sets the operation name for the request
	 * 
	 * @param operationName
	 */
	public void setOperationName(String operationName) {
		this.mOperationName = operationName;
	}

	/**
	 * Gets the HTTPRequest that is encapsulated by this network request class.
	 * The value is constructed on the first call and can be retrieved any
	 * number of times without a reconstruction of the HttpRequestBase
	 * 
	 * @return the constructed HttpRequestBase
	 */
	public HttpRequestBase getRequest() {
		// Because the result is cached, later changes to the post data or URL have no effect; only
		// a null result is rebuilt on the next call.
		if (this.request == null) {
			this.request = this.buildHttpRequest();
		}
		return request;
	}

	/**
	 * Sets the headers for this request. This must be implemented for each
	 * server request.
	 */
	public abstract void setHeaders(HttpRequestBase httpRequest, String appName, String deviceId,
			String dev_name, String cert_name);

}
