/*
 * Stand-in for the accessory SDK's SASocket (a device link, not rebuilt here). What the app sends
 * is kept, in order, for a run to read; a run plays the watch by calling onReceive.
 */
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

public abstract class SASocket {

	private final List<String> sent = new ArrayList<String>();
	private boolean connected;

	protected SASocket(String name) {
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public void send(int channelId, byte[] data) {
		if (!connected) {
			throw new IllegalStateException("socket is not connected");
		}
		synchronized (sent) {
			// This stub only records the data, decoded in the default charset; the SDK sends it to
			// the peer.
			sent.add(new String(data));
		}
	}

	/** The messages sent on this socket so far, oldest first. */
	public List<String> getSentMessages() {
		synchronized (sent) {
			return new ArrayList<String>(sent);
		}
	}

	public void close() {
		connected = false;
	}

	public abstract void onError(int channelId, String errorString, int error);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);
}
