/*
 * Runs as the phone-side accessory service that links a paired watch app to the phone: it finds or
 * accepts a peer, keeps one socket, and sends JSON messages on a single channel. Outgoing traffic
 * goes through the static, synchronized sendPayload, which first checks a remotely loaded APIGrid
 * of block flags. Alerts can also be shown as rich notifications or broadcasts, and are queued
 * until a socket exists. Incoming watch requests arrive in MessageProviderSocket.onReceive, which
 * opens app links, starts request handlers or answers version checks. The grid is fetched over
 * HTTP and cached in a private file, and it is downloaded again unless that file is newer than the
 * server copy.
 */
package com.ebay.glance.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.ebay.glance.MainHandsetActivity;
import com.ebay.glance.Utilities;
import com.ebay.glance.data.model.APIGrid;
import com.ebay.glance.handlers.WatchRequestHandler;
import com.ebay.glance.library.MessageId;
import com.ebay.glance.library.R;
import com.ebay.glance.networking.NetworkManager;
import com.localytics.android.LocalyticsSession;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnImageAsset;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.SrnRichNotificationManager;
import com.samsung.android.sdk.richnotification.actions.SrnRemoteLaunchAction;
import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageProvider extends SAAgent {
	public static final String TAG = "SmartViewProviderService";

    /**
     * Every message this class writes uses this one channel id, whatever the payload type.
     */
    private static final int MESSAGE_CHANNEL_ID = 104;

    /**
     * Also serves as the wait limit for the grid reload in request VERSION_CHECK.
     */
    private static final long SOCKET_CONNECTION_TIMEOUT = 15000;
    
    /**
     * sendPayload sleeps this long after each write while it still holds its class lock, so queued
     * sends are spaced at least one second apart.
     */
    private static final long SOCKET_WRITE_WAIT_TIME = 1000;
    
    /**
     * Static so that the static helpers (grid loading, rich notifications) can reach a context;
     * onCreate fills it with the application context when no screen has set it.
     */
    public static Context mContext;
    /**
     * Set both by onCreate and by the binding callback, and cleared in onDestroy; static code
     * reaches the running service and its socket only through this.
     */
    public static MessageProvider mBackendService = null;
    
    /**
     * Stays null until processURL first parses a grid; VERSION_CHECK sets it back to null and
     * polls until a reload replaces it.
     */
    public static APIGrid grid = null;

    /** Last-Modified of the grid file, from processURL's HEAD request. */
    static long lastModified = 0;

    /** Binding concerning methods **/
    static boolean mIsBound = false;

	/**
	 * Shared by every bind call; a disconnect also resets mIsBound so that the next
	 * doBindServiceToConsumerService binds again.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBackendService = ((LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
        	mBackendService = null;
        	mIsBound = false;
        }
    };
    /** Binding concerning methods **/ 
    
    public static SAPeerAgent mAgent = null;
    
    //if it's on and the rich notification manager is connected, alerts are sent as rich notifications instead of a broadcast
    public static boolean mRichNotificationsEnabled = true;
    
    /**
     * Created in onCreate, or lazily in sendPayload if that failed; sendRichNotification starts
     * and stops it around each notification.
     */
    public static SrnRichNotificationManager mNotificationManager;
    
	/**
	 * Holds at most one live socket: a new connection closes the old one, and a lost connection or
	 * onDestroy closes it and sets it to null.
	 */
	MessageProviderSocket socketConnection = null;
    Handler mHandler = new Handler();
    private final IBinder mBinder = new LocalBinder();

	public static void setContext(Context context) {
		mContext = context;
	}
	public MessageProvider() {
        super("SmartViewProviderService", MessageProviderSocket.class);      
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"onCreate of Provider Service");
		// Publishing the instance first lets static callers reach it even if accessory setup below
		// fails.
		mBackendService = this;
		// The accessory framework may start this service before any screen has handed on a context.
		if (mContext == null) {
			setContext(getApplicationContext());
		}
        
		SA mAccessory = new SA();

		try {
			// initalize the SA
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// A true result ends onCreate here, so the notification manager is not created for
			// those SDK errors.
			if (processUnsupportedException(e)) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// A generic init failure stops the service but still falls through to create the
			// notification manager.
			stopSelf();
		}
		

		//Initialize the Rich Notification manager
		try {
			mNotificationManager = new SrnRichNotificationManager(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "Service Stopped.");
		
		closeConnection();
		
		mBackendService = null;
	}

	/**
	 * Returns true, so the caller aborts, for every case except an update that is only
	 * recommended. Only the vendor and device cases stop the service; missing or outdated
	 * libraries are just logged. Any other type keeps the default true.
	 */
	private boolean processUnsupportedException(SsdkUnsupportedException e) {
		e.printStackTrace();
		int errType = e.getType();
		boolean retVal = true;
		if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
				|| errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
			stopSelf();
		} else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
			Log.e(TAG,"You need to install Samsung Accessory SDK to use this application.");

		} else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
			Log.e(TAG,"You need to update Samsung Accessory SDK to use this application.");

		} else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
			Log.e(TAG,"We recommend that you update your Samsung Accessory SDK before using this application.");
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Safe to call repeatedly, because the field is nulled after the first close.
	 */
	public void closeConnection() {

		if(socketConnection != null) {
			socketConnection.close();
			socketConnection = null;
		}
	}

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
   
    /**
     * A second call is a no-op while mIsBound is true; bindService's result becomes the flag, so a
     * failed bind is tried again next time.
     */
    private static void doBindServiceToConsumerService(Context context) {
    	if (!mIsBound) {
    		mIsBound = context.bindService(new Intent(context, MessageProvider.class), mConnection, Context.BIND_AUTO_CREATE);
    	}
    }
    
    /**
     * Goes through the static instance, and the result arrives later in onFindPeerAgentResponse.
     */
    public void lookForPeerAgents() {
    	mBackendService.findPeerAgents();
    } 
    
	/**
	 * Only starts a bind if needed and reports true at once; the connection itself arrives later
	 * through mConnection.
	 */
	public static boolean ensureConnected(Context context, long timeout) {
		doBindServiceToConsumerService(context);
		return true;
	}
	
	/**
	 * Loads the grid synchronously on the calling thread, using the static mContext for the cache
	 * file.
	 */
	public static void retrieveGridApi(Context context) {

		try {
			processURL(mContext, new URL(NetworkManager.API_GRID_URL));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every check refreshes the grid first. The HEAD request runs on the calling thread. IDs not
	 * listed here are never blocked, and OFFER_RECEIVED and COUNTER_OFFER_RECEIVED share one flag.
	 */
	private static boolean isRequestBlocked(Context context, int payloadID) {
		retrieveGridApi(context);
		
		switch (payloadID) {
		case MessageId.MAKE_BID:
			return grid.BlockBiddingFlow;
		case MessageId.WATCHED_ITEM_ENDING_SOON:
			return grid.BlockWatchedEndingSoonNotifications;
		case MessageId.BID_ITEM_ENDING_SOON:
			return grid.BlockBidItemEndingSoonNotification;
		case MessageId.ITEM_SOLD:
			return grid.BlockItemSoldNotification;
		case MessageId.NEW_ITEMS:
			return grid.BlockSavedSearch;
		case MessageId.OFFER_RECEIVED:
		case MessageId.COUNTER_OFFER_RECEIVED:
			return grid.BlockBestOfferNotification;
		case MessageId.OUTBID:
			return grid.BlockBidNotification;
		case MessageId.MESSAGE:
			return grid.BlockMessageNotifications;
		case MessageId.ITEM_WON:
			return grid.BlockItemWonNotification;
		}
		return false;
	}
	
	/**
	 * Static and synchronized, so sends from the socket callbacks, the version-check task and
	 * screens run one at a time. Returns false when the socket needs reconnecting or the message
	 * id is blocked by the grid. For an alert with no socket, the payload is queued instead, so
	 * for that path it must be a JSON object string.
	 */
	public static synchronized boolean sendPayload(Context context, int payloadID, Object payload, boolean showNotification) {
		
		boolean retVal;
		
		// Plain messages need the service bound; alerts skip this because they can be shown
		// without the watch socket.
		if (!showNotification)
		{ 
			retVal = ensureConnected(context, SOCKET_CONNECTION_TIMEOUT);
			if (!retVal) return false;
		}
		else
		{ 
			retVal = true; /*assume this is true anyway, maybe we'll still be able to send the notification*/ 
		}
		
		// A socket that exists but has dropped triggers a reconnect to the last peer and ends this
		// send with false; the message is not retried.
		if (mBackendService != null && mBackendService.socketConnection != null && !mBackendService.socketConnection.isConnected())
		{
			mBackendService.requestServiceConnection(mAgent);
			retVal = false;
		}
		else if (isRequestBlocked(context, payloadID))
		{
			retVal = false;
		}
		else
		{ // successful connection
			// USER_ID is sent as JSON holding the user id, the bidding switch (either bidding
			// flag from the grid) and the archive setting.
			if (payloadID == MessageId.USER_ID) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("userId", payload);
					// Bidding is reported as removed when either grid bidding flag is set, e.g.
					// BlockBiddingFlow false and BlockBidNotification true gives true.
					obj.put("removeBidding", grid.BlockBiddingFlow || grid.BlockBidNotification);
					obj.put("archiveDisabled", Utilities.isArchiveDisabled(context));
					payload = obj.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			try {
				if (showNotification) {				
					//show the alert
					int notificationType = 1;
					int notificationId = 11;
					Long receivedTime = System.currentTimeMillis();
					String mainText = "eBay";
					String messageText = "Click to View";

					String launchToAccIntent = "9mfnUN6suT.eBayforGear";
					
					if (mNotificationManager == null)
						mNotificationManager = new SrnRichNotificationManager(mContext);
					
					// Falls back to the accessory alert broadcast when rich notifications are
					// switched off or the manager has not connected.
					if (mRichNotificationsEnabled && mNotificationManager.isConnected()) {
						sendRichNotification(payload);
					} else {
						
						Intent notificationIntent = new Intent("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM");
						notificationIntent.putExtra("NOTIFICATION_PACKAGE_NAME", context.getPackageName());
						notificationIntent.putExtra("NOTIFICATION_ITEM_ID_IDENTIFIER", notificationType);
						notificationIntent.putExtra("NOTIFICATION_ID", notificationId);
						notificationIntent.putExtra("NOTIFICATION_TIME", receivedTime);
						notificationIntent.putExtra("NOTIFICATION_MAIN_TEXT", mainText);
						notificationIntent.putExtra("NOTIFICATION_TEXT_MESSAGE", messageText);
						notificationIntent.putExtra(
								"NOTIFICATION_LAUNCH_TOACC_INTENT",
								launchToAccIntent);
						
						// Only receivers holding this permission get the broadcast.
						mBackendService.sendBroadcast(notificationIntent, "com.ebay.glance.permission.MSG_SECURE_RECEIVE");							
					}
					// With no connected socket to take it, the alert waits for the watch
					// (NOTIFICATION_RECEIVED).
					if (mBackendService == null || mBackendService.socketConnection == null) {
						Utilities.getReceivedNotifications().add(new JSONObject((String) payload));
						return retVal;
					}
									
				} 
				if (payload != null) {
					if (payload instanceof String) {
						// String payloads go out wrapped as {"messageId": id, "data": payload}, so
						// the watch reads the id from the same JSON.
						JSONObject jobj = new JSONObject();
						try {
							jobj.put("messageId", payloadID);
							jobj.put("data", payload);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mBackendService.socketConnection.send(
								MESSAGE_CHANNEL_ID, jobj.toString().getBytes());
					}
					else{
						// Other objects are written with Java serialization, the id as an int
						// first and then the object, and the stream bytes are sent.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
		
						oos.writeInt(payloadID);
						oos.writeObject(payload);
						oos.flush();
		
						mBackendService.socketConnection.send(MESSAGE_CHANNEL_ID,
								baos.toString().getBytes());
		
						oos.close();
						baos.close();
					}
					
				} else {
	
					// A null payload sends just {"messageId": id}, as used for CLEAR_MESSAGES and
					// SEND_TO_PHONE_SUCCESS.
					JSONObject jobj = new JSONObject();
					try {
						jobj.put("messageId", payloadID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mBackendService.socketConnection.send(MESSAGE_CHANNEL_ID, jobj.toString().getBytes());
				}
				// The pause runs under the class lock; a send that throws skips it and keeps the
				// earlier retVal.
				Thread.sleep(SOCKET_WRITE_WAIT_TIME);
				retVal = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}	

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket uThisConnection, int result) {
        // Any non-success result is only logged, and the existing socket is left in place.
        if (result == CONNECTION_SUCCESS) {
            mAgent = peerAgent;
        	MessageProviderSocket myConnection = (MessageProviderSocket) uThisConnection;
            // The old socket is closed before it is replaced, so at most one stays open.
            if(socketConnection != null)
            	socketConnection.close();
            socketConnection = myConnection;
            
            // On connect, the user id (USER_ID) is pushed when there is one, or CLEAR_MESSAGES when
            // it is missing or empty.
            String userId = DataManager.getUsernamePreference(this, "USER_ID");
        	if (userId != null && !userId.isEmpty()) {
        		sendPayload(this, MessageId.USER_ID, userId, false);
        	} else {
        		sendPayload(this, MessageId.CLEAR_MESSAGES, null, false);
        	}
            
            // Notifications queued while disconnected are sent as NOTIFICATION_RECEIVED in order,
            // then the queue is cleared.
            if(Utilities.getReceivedNotifications() != null && Utilities.getReceivedNotifications().size() > 0) {
                ArrayList<JSONObject> notifications = Utilities.getReceivedNotifications();
                
                for(int currNotif = 0; currNotif < notifications.size(); currNotif++) {
                	sendPayload(this, MessageId.NOTIFICATION_RECEIVED, notifications.get(currNotif).toString(), false);
                }	
                Utilities.clearReceivedNotifications();
            }
            
        } else {
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
        }
    }

	@Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
    	Log.i(TAG, "onFindPeerAgentResponse: " + result);
    	// A null peer means nothing was found, and no connection is requested.
    	if (peerAgent != null) {
    		requestServiceConnection(peerAgent);
    	}
    }
	
    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage,
    		int errorCode) {
    	super.onError(peerAgent, errorMessage, errorCode);
    	Log.e(TAG,"ERROR: " + errorCode + ": " + errorMessage);
    }
    
    /**
     * Fire-and-forget: the grid field is set when the thread finishes, and callers must poll it,
     * as VERSION_CHECK does.
     */
    public static void callAsynchronousTask(final Context context) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                	processURL(context, new URL(NetworkManager.API_GRID_URL));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();             
   }   
    
    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Every non-null peer is accepted and remembered as the reconnect target.
        if (peerAgent != null) {
        	mAgent = peerAgent;
            acceptServiceConnectionRequest(peerAgent);
            
        }
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        
    }

    /**
     * Inner class: the SDK builds sockets of this type, and through the outer instance they reach
     * socketConnection, the package manager and startActivity.
     */
    public class MessageProviderSocket extends SASocket {
        public static final String TAG = "SAGalleryProviderConnection";

        public MessageProviderSocket() {
            super(MessageProviderSocket.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
        	Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            
        	// Bytes are decoded with the platform default charset and then parsed as a JSON object
        	// carrying "messageId".
        	String text = new String(data);
        	// A fresh analytics session per message, opened and uploaded here and closed and
        	// uploaded at the end.
        	LocalyticsSession localyticsSession = new LocalyticsSession(getApplicationContext());
        	localyticsSession.open();
        	localyticsSession.upload();

			JSONObject obj = null;
			int requestType;
			try {
				obj = new JSONObject(text);
			} catch (JSONException e1) {
				Log.e(TAG, e1.getMessage());
				e1.printStackTrace();
			}
			try {
				requestType = obj.getInt("messageId");
				// A request type blocked by the grid returns here, before any handler or reply
				// runs.
				if (isRequestBlocked(getApplicationContext(), requestType)) return;
				switch (requestType) {
					case MessageId.USER_ID:
						// Handled just like a new connection: send the user id, or CLEAR_MESSAGES,
						// and then flush queued alerts.
						String userId = DataManager.getUsernamePreference(
								MessageProvider.this, "USER_ID");
						if (userId != null && !userId.isEmpty()) {
							sendPayload(MessageProvider.this,
									MessageId.USER_ID,
									userId, false);
						} else {
							sendPayload(
									MessageProvider.this,
									MessageId.CLEAR_MESSAGES,
									null, false);
						}
	
						if (Utilities.getReceivedNotifications() != null
								&& Utilities.getReceivedNotifications().size() > 0) {
							ArrayList<JSONObject> notifications = Utilities
									.getReceivedNotifications();
	
							// Same flush as after a connection: queued notifications go out as
							// NOTIFICATION_RECEIVED, then the queue is cleared.
							for (int currNotif = 0; currNotif < notifications
									.size(); currNotif++) {
								sendPayload(
										MessageProvider.this,
										MessageId.NOTIFICATION_RECEIVED,
										notifications.get(currNotif).toString(),
										false);
							}
							Utilities.clearReceivedNotifications();
						}
						break;
					case MessageId.TRACKING_MESSAGE:
						String messageData = obj.getString("messageData");
						localyticsSession.tagEvent(messageData);
						break;
					case MessageId.MAKE_BID:
								localyticsSession.tagEvent("MAKE_BID");
								String itemId = obj.getString("itemId");
								// The JSON number is narrowed to float, so very precise amounts
								// may round.
								float maxBid = (float)obj.getDouble("maxBid");
								boolean buyNow = obj.getBoolean("buyNow");
								
								WatchRequestHandler makeBidRequestHandler = new WatchRequestHandler();
								makeBidRequestHandler.makeBidOfferRequest(MessageProvider.this, itemId, maxBid, buyNow);
								break;
					case MessageId.WATCHED_ITEM_ENDING_SOON:
					case MessageId.BID_ITEM_ENDING_SOON:
					case MessageId.ITEM_SOLD:
					case MessageId.OFFER_RECEIVED:
					case MessageId.COUNTER_OFFER_RECEIVED:
					case MessageId.OUTBID:
					case MessageId.FEEDBACK_TO_SEND:
					case MessageId.SHIPPING_NEEDED:
					case MessageId.PAYMENT_TO_SEND:
					case MessageId.ITEM_WON:
					case MessageId.ITEM_SHIPPED:
					case MessageId.OFFER_DECLINED:
					case MessageId.BID_RECEIVED:
					case MessageId.ITEM_PAID:
	
						// These item-alert types reply SEND_TO_PHONE_SUCCESS, record the alert type and open
						// the item in the eBay app. They do this only when the app is installed.
						if (checkAppExists(localyticsSession)) {
	
							// The success reply goes out before the app link opens, so the watch
							// hears it even if the activity start fails later.
							sendPayload(getApplicationContext(), MessageId.SEND_TO_PHONE_SUCCESS, null, false);
							sendDetailTracking(localyticsSession, requestType);
							itemId = obj.getString("itemId");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri
									.parse("ebay://link?nav=item.view&id="
											+ itemId));
							startActivity(intent);
	
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// A half-second vibration confirms on the phone that the item was
							// opened.
							v.vibrate(500);
	
						}
						break;
					case MessageId.MESSAGE:
						if (checkAppExists(localyticsSession)) {
							sendPayload(getApplicationContext(), MessageId.SEND_TO_PHONE_SUCCESS, null, false);
							
							localyticsSession.tagEvent("App Link: user.messages");
		
							Intent intent1 = new Intent(Intent.ACTION_VIEW);
							intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent1.setData(Uri.parse("ebay://link?nav=user.messages"));
							startActivity(intent1);
						}
						break;
					case MessageId.NEW_ITEMS:
	
						if (checkAppExists(localyticsSession)) {
							sendPayload(getApplicationContext(), MessageId.SEND_TO_PHONE_SUCCESS, null, false);
							
							itemId = obj.getString("itemId");
							long itemLong = Long.parseLong(itemId);
							// A positive id opens that item; zero or a negative id, e.g. "0",
							// opens the saved searches list instead.
							if (itemLong >0) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri
										.parse("ebay://link?nav=item.view&id="
												+ itemId));
								startActivity(intent);
		
								Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								v.vibrate(500);
							}
							else {								
								localyticsSession.tagEvent("App Link: user.saved_searches");
			
								Intent intent1 = new Intent(Intent.ACTION_VIEW);
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent1.setData(Uri
										.parse("ebay://link?nav=user.saved_searches"));
								startActivity(intent1);
								
								Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								v1.vibrate(500);
							}
						} 

						break;
					case MessageId.LAUNCH_APP:
	
						if (checkAppExists(localyticsSession)) {
							// Uses the launch intent of the package checked by checkAppExists, so
							// it runs only once that package is found.
							Intent ebayIntent = MessageProvider.this
									.getPackageManager()
									.getLaunchIntentForPackage("com.ebay.mobile");
							ebayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(ebayIntent);
						}
						break;
					case MessageId.REQUEST_REMINDERS:
						WatchRequestHandler reminderRequestHandler = new WatchRequestHandler();
						reminderRequestHandler.requestReminders(MessageProvider.this);
						break;
					case MessageId.LAUNCH_COMPANION:
	
						// While a sign-in is already running nothing is launched; otherwise this
						// app's own launcher intent reopens it with the login extra, and CLEAR_TOP
						// collapses activities above it.
						if (!Utilities.isSigningIn()) {
							Intent ebayIntent = MessageProvider
									.this
									.getPackageManager()
									.getLaunchIntentForPackage(getPackageName());
							ebayIntent
									.putExtra("intent_extra.GOTO_LOGIN", true);
							ebayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(ebayIntent);
						}
						break;
					case MessageId.WATCHED_ITEMS:
						WatchRequestHandler requestHandler = new WatchRequestHandler();
						requestHandler.getWatchedItemsRequest(MessageProvider.this);
						break;
					case MessageId.ADD_TO_WATCH_LIST:
						itemId = obj.getString("itemId");
	
						WatchRequestHandler addToWatchedListRequestHandler = new WatchRequestHandler();
						addToWatchedListRequestHandler.addToWatchedListRequest(
								MessageProvider.this, itemId);
						break;
					case MessageId.REMOVE_FROM_WATCH_LIST:
						itemId = obj.getString("itemId");
	
						WatchRequestHandler removeFromWatchedListRequestHandler = new WatchRequestHandler();
						removeFromWatchedListRequestHandler.removeFromWatchedListRequest(
								MessageProvider.this, itemId);
						break;
					case MessageId.UPDATE_ITEM:
						itemId = obj.getString("itemId");
						
						WatchRequestHandler getUpdatedItemRequestHandler = new WatchRequestHandler();
						getUpdatedItemRequestHandler.getUpdateItemRequest(MessageProvider.this, itemId);
						
						break;
					case MessageId.VERSION_CHECK:
						
						// Runs off the socket thread because it can block for up to
						// SOCKET_CONNECTION_TIMEOUT while it waits for the grid.
						AsyncTask<Object, Object, Object> checkGlanceVersionTask =  new AsyncTask<Object, Object, Object>() 
						{
						    protected Object doInBackground(Object... params) 
						    {
						    	// Clearing the grid first makes the loop below wait for a fresh
						    	// parse instead of seeing the old grid.
						    	grid = null;
								callAsynchronousTask(getApplicationContext());
								long waitStart = System.currentTimeMillis();	
								// wait until the grid has been reloaded or the timeout passes
								while (grid == null){									
									try {
										Thread.sleep(100);
									} catch (Exception e){
										
									}
						    		long waitEnd = System.currentTimeMillis();									
						    		// Polls every 100 ms, so the 15 s limit allows about 150
						    		// checks before it gives up.
						    		if (waitEnd-waitStart > SOCKET_CONNECTION_TIMEOUT) break;
								}
								
								// The flag is sent as a string, e.g. "true", wrapped in the usual
								// data JSON.
								sendPayload(getApplicationContext(), MessageId.VERSION_CHECK, grid.IsCurrentVersion+"", false);
						        return null;
						    }
						    

						};
						
						checkGlanceVersionTask.execute(null, null);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	        localyticsSession.close();
            localyticsSession.upload();
        }
        
        /**
         * Unlisted types such as ITEM_SHIPPED or BID_RECEIVED tag the prefix with nothing added.
         */
        private void sendDetailTracking(LocalyticsSession localyticsSession, int requestType) {
        	String s = "App Link: item.view: ";
        	switch (requestType) {
        	case MessageId.OUTBID:
        		s += "Outbid";
        		break;
        	case MessageId.ITEM_WON:
        		s += "Item Won";
        		break;
        	case MessageId.OFFER_RECEIVED:
        		s += "Offer Received";
        		break;
        	case MessageId.COUNTER_OFFER_RECEIVED:
        		s += "Counter Offer Received";
        		break;
        	case MessageId.WATCHED_ITEM_ENDING_SOON:
        		s += "Watched item ending soon";
        		break;
        	case MessageId.ITEM_SOLD:
        		s += "Item Sold";
        		break;
        	case MessageId.PAYMENT_TO_SEND:
        		s += "Payment to send";
        		break;
        	case MessageId.SHIPPING_NEEDED:
        		s += "Shipping needed";
        		break;
        	case MessageId.FEEDBACK_TO_SEND:
        		s += "Feedback to send";
        		break;
        	case MessageId.BID_ITEM_ENDING_SOON:
        		s += "Bid item ending soon";
        		break;
        	} 
			localyticsSession.tagEvent(s);
        }
        
        @Override
        public void onServiceConnectionLost(int reason) {
        	Log.e(TAG, "onServiceConectionLost error code: " + reason);
            if (socketConnection != null) {
            	socketConnection.close();
            	socketConnection = null;
            }
        }
    }

    /**
     * Lets the static connection callback fetch this running instance after a local bind.
     */
    public class LocalBinder extends Binder {
    	public MessageProvider getService() {
            return MessageProvider.this;
        }
    }
    
    /**
     * A HEAD request reads the server's Last-Modified, and the body is downloaded and cached only
     * if that time is not older than the cache file's. Otherwise the cached text is read back.
     * Returns the text that was parsed into grid, or "" when the request fails first.
     */
    private static String processURL(Context context, URL url) {
    	HttpURLConnection urlConnection = null;
    	String returnVal = "";
    	try {
    		urlConnection = (HttpURLConnection)url.openConnection();
    		urlConnection.setRequestMethod("HEAD");
    		MessageProvider.lastModified = urlConnection.getLastModified();
    		File tempFile = getTempFile(context);
    		// Equal times still download: server 1000 and file 1000 give 0, which is >= 0. A new
    		// cache file has time 0, so the first call always downloads.
    		boolean shouldDownloadFile = (MessageProvider.lastModified - tempFile.lastModified()) >= 0;
    		if (shouldDownloadFile) {
    			urlConnection.disconnect();
    			// A second, plain GET connection is opened because the HEAD connection cannot
    			// return the body.
    			urlConnection = (HttpURLConnection)url.openConnection();
            	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            	StringBuilder total = new StringBuilder();
            	String line;
            	while ((line = reader.readLine()) != null) {
            		// Lines are joined without separators, which is fine for JSON but drops line
            		// breaks.
            		total.append(line);
            	}
    			returnVal = total.toString();
    			write(context, returnVal);
    		}
    		// reading from "a temp file" - which is inexpensive
    		else {
    			returnVal = read(context);
    		}
    		
    		// read returns null after an I/O error, and then the grid keeps its previous value.
    		if(returnVal != null) {
    			grid = new APIGrid(returnVal);          	
    			
    			if(grid.isRunningABTest) {
    				String testId = DataManager.getStringPreference(context, "USER_A_B_TEST_ID");
    				int userBucketId = DataManager.getIntegerPreference(context, "USER_A_B_TEST_BUCKET");
    				// A missing test id or a bucket stored as -1 means the user has no assignment,
    				// so nothing is tagged.
    				if(testId != null && userBucketId != -1)
    				{
	    				HashMap<String, String> localyticsAttributes = new HashMap<String, String>();
	        			localyticsAttributes.put("bucketId", testId + "-" + String.valueOf(userBucketId));
	        			try {
	        				((MainHandsetActivity)context).localyticsSession.tagEvent("TestInformation", localyticsAttributes);
	        			}
	        			catch(Exception e) {
	        				e.printStackTrace();
	        			}
    				}
        		}    			        			
    		}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        finally {
        	if(urlConnection!=null){urlConnection.disconnect();}
        }
    	return returnVal;
	}
	
	/**
	 * Creating the file with time 0 makes the first processURL comparison choose a download. An
	 * IOException is ignored, and the File object is still returned.
	 */
	private static File getTempFile(Context context) {
		File tempFile = null;
		try {
			tempFile = new File(context.getFilesDir(), "notification_override");
			if(!tempFile.exists()) {
				tempFile.createNewFile();
				tempFile.setLastModified(0);
			}
		}
		catch (IOException e) {
		}
		return tempFile;
	}
	
	private static void write(Context context, String content) 
	{
		File f = getTempFile(context);
		// The server time is stamped before the content is written so the cache compares against
		// the grid's own Last-Modified.
		f.setLastModified(MessageProvider.lastModified);
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			bw.write(content);
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's lines joined without separators, or null if reading fails.
	 */
	private static String read(Context context) 
	{
		String result = null;
		File f = getTempFile(context);
		try {
			BufferedReader bufferedReader = new BufferedReader(
					new FileReader(f));

			StringBuilder data = new StringBuilder("");
			String read;
			while ((read = bufferedReader.readLine()) != null) {
				data.append(read);
			}
			bufferedReader.close();

			result = data.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * When the target package is missing this opens its store page, tags the event and returns
	 * false, so callers skip their app link.
	 */
	private boolean checkAppExists(LocalyticsSession localyticsSession)  {
        PackageManager pm = MessageProvider.this.getPackageManager();
        try {
            pm.getPackageInfo("com.ebay.mobile", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
			localyticsSession.tagEvent("Go To eBay PlayStore");
            final String appPackageName = "com.ebay.mobile";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
        	return false;
        }
    	return true;
	}

	/**
	 * Expects a JSON object string; if parsing fails the empty object stays, and every optString
	 * gives "".
	 */
	static void sendRichNotification(Object item) {

		JSONObject payload = new JSONObject();
		try {
			payload = new JSONObject((String)item);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				
		// The manager is started before and stopped after this one notify, so no connection stays
		// open between alerts.
		mNotificationManager.start();
		SrnRichNotification noti = new SrnRichNotification(mContext);

		// The spoken readout and title use the alert's type text, and the body shows its title.
		noti.setReadout(payload.optString("typeString"), payload.optString("title"));
		SrnStandardTemplate smallHeaderTemplate = new SrnStandardTemplate(
				SrnStandardTemplate.HeaderSizeType.SMALL);
		smallHeaderTemplate.setBody(payload.optString("title"));
		noti.setPrimaryTemplate(smallHeaderTemplate);
		
		noti.setTitle(payload.optString("typeString"));
		
		List<SrnAction> actions = new ArrayList<SrnAction>();
		SrnRemoteLaunchAction launchAction = new SrnRemoteLaunchAction(mContext.getResources().getString(R.string.open_ebay_watch));
		Bitmap ebayBitmap = BitmapFactory.decodeResource(mContext.getResources(),com.ebay.glance.s2handset.R.drawable.ebay);
		SrnImageAsset watchIcon = new SrnImageAsset(mContext,"ebay_icon",ebayBitmap);
		launchAction.setIcon(watchIcon);		
		// The remote launch action opens the watch-side package named here, the same value that
		// the fallback broadcast carries.
		launchAction.setPackage("9mfnUN6suT.eBayforGear");
		actions.add(launchAction);
		try {
			// A failed permission check is only logged; the notification is still sent without its
			// action.
			noti.addActionsWithPermissionCheck(actions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		noti.setAlertType(SrnRichNotification.AlertType.VIBRATION);
		
		mNotificationManager.notify(noti);
		mNotificationManager.stop();
	}
}
