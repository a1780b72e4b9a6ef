package com.ebay.glance.networking;

import org.apache.http.StatusLine;

/**
 * Receives the outcome of a NetworkRequest; NetworkManager calls these from its worker thread, not
 * the thread that queued the request.
 */
public interface NetworkResponseListener {
	
	/**
	 * Notifies the listener that the network call had a failing status call
	 * @param statusLine
	 */
	public void failedWithStatus(StatusLine statusLine);
	
	/**
	 * Notifies the listener that the network call failed with an exception
	 * @param e the exception thrown because of the failure
	 */
	public void failedWithException(Exception e);
	
	/**
	 * Notifies the listener that the network call successfully returned
	 * @param contentData
	 */
	public void receivedResponse(byte[] contentData);
	
	/**
	 * Notifies the listener that the network call was cancelled
	 */
	public void cancel();
	
}
