/*
 * Runs network requests one at a time on a background thread. queueNetworkRequest adds to a FIFO
 * queue and starts a worker if none is running. The worker lets each request set its headers from
 * the shared static credentials and device id, sends it through one HTTP client, and hands the
 * failing status, the exception or the response bytes back to the request. The manager is a lazily
 * created singleton that also formats shipping-cost URLs and pulls error details out of XML
 * replies.
 */
package com.ebay.glance.networking;

import android.net.Uri;

import com.ebay.glance.networking.requests.NetworkRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkManager {

	/**
	 * The four %s slots take, in order, the app id, the item id, the destination country code and
	 * the destination postal code.
	 */
	public static final String SHIPPING_REQUEST = "?&callname=GetShippingCosts&responseencoding=XML&appid=%s&siteid=0&version=849&ItemID=%s&DestinationCountryCode=%s&DestinationPostalCode=%s&IncludeDetails=true&QuantitySold=1";
	public static final String DEVICE_TYPE = "C2DM";
	public static final String CLIENT_ID = "AGLANCE_GCM";

	/**
	 * These public values are read each time a request is formatted or its headers are set, so
	 * changing one affects only later requests.
	 */
	public static String DEV_NAME = "YOUR_DEV_ID";
	public static String CERT_NAME = "YOUR_CERT_ID";
	public static String APP_NAME = "YOUR_APP_ID";
	public static String CRITTERCISM_KEY = "YOUR_CRITTERCISM_KEY";

	public static String BASE_AUTHENTICATED = "https://api.ebay.com/ws/api.dll";
	public static String BASE_SHOPPING_URL = "https://api.ebay.com/shopping";
	public static String BASE_NOTIFICATION_URL = "https://svcs.ebay.com/mobile/DeviceNotificationService/v1";
	public static String BASE_AUTH_URL = "https://svcs.ebay.com/services/mobile/v1/UserAuthenticationService";
	public static String API_GRID_URL = "http://apigrid.ebay.com/mobile/glance/glance_2.3.json";
	public static String REMINDERS_URL = "https://svcs.ebay.com/services/mobileor/v1/IPhoneApplicationProcessService";
	public static String BASE_FINDING_URL = "https://svcs.ebay.com/services/search/FindingService/v1";
	public static String BASE_FINDING_SETTINGS_URL = "https://svcs.ebay.com/services/search/FindingUserSettingsService/v1";
	public static String ADDRESS_BOOK_URL = "https://svcs.ebay.com/services/addressbookservice/v1/AddressBookService";
	public static boolean IS_DEBUG = false;

	private static String deviceId;
	private static NetworkManager networkManager = null;

	/**
	 * One client serves every request, with the timeouts set in the constructor.
	 */
	DefaultHttpClient httpClient;

	ArrayList<NetworkRequest> requestQueue = new ArrayList<NetworkRequest>();
	/**
	 * Holds the request being sent, or null between requests; getCurrentNetworkRequest reads it
	 * from other threads.
	 */
	NetworkRequest currentRequest;
	/**
	 * Null while no worker runs; queueNetworkRequest sets it and hasQueuedRequest clears it.
	 */
	Thread requestThread;

	Runnable requestRunnable = new Runnable() {

		@Override
		public void run() {
			while (hasQueuedRequest()) {

				currentRequest = null;
				try {
					synchronized (requestQueue) {
						// Taking from index 0 runs requests in the order they were queued.
						currentRequest = requestQueue.remove(0);
					}
					if (currentRequest != null) {

						HttpRequestBase httpRequest = currentRequest
								.getRequest();
						// A null request means building it failed, and the request has already
						// told its listener, so it is skipped.
						if (httpRequest != null) {
							currentRequest.setHeaders(httpRequest, APP_NAME,
									deviceId, DEV_NAME, CERT_NAME);
							httpRequest.addHeader("Cache-Control", "no-cache");

							HttpResponse response = httpClient
									.execute(httpRequest);
							StatusLine status = response.getStatusLine();

							// Any status other than 200 goes to the listener as a failure; the
							// reply is released unread.
							if (status.getStatusCode() != HttpStatus.SC_OK) {
								httpRequest.abort();
								currentRequest.sendFailure(status);
								continue;
							}

							HttpEntity entity = response.getEntity();
							ByteArrayOutputStream content = new ByteArrayOutputStream();
							// Read response into a buffered stream
							entity.writeTo(content);
							content.flush();
							entity.consumeContent();
							byte[] data = content.toByteArray();
							content.close();

							currentRequest.handleResponse(data);
							// Waits a quarter second before taking the next request.
							Thread.sleep(250);
							currentRequest = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Timeouts and I/O errors from execute or from reading the reply end here and
					// reach the listener as an exception.
					currentRequest.sendFailure(e);
					currentRequest = null;
				}

			}
		}
	};

	/**
	 * Looks at the queue under queueNetworkRequest's lock and clears requestThread when it is
	 * empty, so a request queued as the worker ends starts a fresh one.
	 */
	private synchronized boolean hasQueuedRequest() {
		if (requestQueue.size() != 0)
			return true;
		requestThread = null;
		return false;
	}

	private NetworkManager() {
		HttpParams httpParameters = new BasicHttpParams();
		// 30000 ms is 30 seconds, for both connecting and waiting on data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		httpClient = new DefaultHttpClient(httpParameters);

	}

	/**
	 * Each value is URI-encoded first, so a space becomes %20. For example, item 123 and country
	 * US give ItemID=123 and DestinationCountryCode=US, appended to the shopping base URL.
	 */
	public static String formatShippingRequest(String itemId,
			String countryCode, String postalCode) {
		return BASE_SHOPPING_URL
				+ String.format(SHIPPING_REQUEST, APP_NAME, Uri.encode(itemId),
						Uri.encode(countryCode), Uri.encode(postalCode));
	}

	/**
	 * Creates the single instance on its first call.
	 */
	public static NetworkManager getNetworkManager() {
		if (networkManager == null) {
			networkManager = new NetworkManager();
		}
		return networkManager;
	}

	/**
	 * Every later request receives this id through setHeaders.
	 */
	public static final void setDeviceId(String devId) {
		deviceId = devId;
	}

	/**
	 * At most one worker thread runs; a new one starts only after the last one has cleared
	 * requestThread.
	 */
	public synchronized void queueNetworkRequest(NetworkRequest request) {
		synchronized (requestQueue) {
			requestQueue.add(request);
		}
		if (requestThread == null) {
			requestThread = new Thread(requestRunnable);
			requestThread.start();
		}
	}

	public NetworkRequest getCurrentNetworkRequest() {
		return currentRequest;
	}

	/**
	 * Checks first for an errorId/message pair, then for an Errors block with ErrorCode and
	 * LongMessage. Only the first of each tag is read, and the text is trimmed. For example,
	 * "<errorId> 5 </errorId><message>Bad</message>" gives id "5" and message "Bad". Returns null
	 * when neither marker is found.
	 */
	public static NetworkError getError(String response) {
		NetworkError err = null;
		if (response.indexOf("errorId") != -1) {
			// The start index lands just past the opening tag: "<errorId>" is nine characters
			// long, so a tag at index 0 puts the value at index 9.
			int startIndex = "<errorId>".length()
					+ response.indexOf("<errorId>");
			int endIndex = response.indexOf("</errorId>");
			String errorId = response.substring(startIndex, endIndex);

			startIndex = "<message>".length() + response.indexOf("<message>");
			endIndex = response.indexOf("</message>");
			String message = response.substring(startIndex, endIndex);
			err = new NetworkError(errorId.trim(), message.trim());
		} else if (response.indexOf("<Errors>") != -1) {
			int startIndex = "<ErrorCode>".length()
					+ response.indexOf("<ErrorCode>");
			int endIndex = response.indexOf("</ErrorCode>");
			String errorId = response.substring(startIndex, endIndex);

			startIndex = "<LongMessage>".length()
					+ response.indexOf("<LongMessage>");
			endIndex = response.indexOf("</LongMessage>");
			String message = response.substring(startIndex, endIndex);

			err = new NetworkError(errorId.trim(), message.trim());
		}
		return err;
	}

}
