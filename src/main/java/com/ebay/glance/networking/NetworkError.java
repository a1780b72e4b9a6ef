/*
 * Error id and message taken from a service reply; the default constructor leaves the message
 * empty and the id null.
 */
package com.ebay.glance.networking;

public class NetworkError {
	
	public NetworkError() {
		message = "";
	}
	
	public NetworkError(String errId, String msg) {
		errorId = errId;
		message = msg;
	}
	
	public String errorId;
	public String message;
	
}
