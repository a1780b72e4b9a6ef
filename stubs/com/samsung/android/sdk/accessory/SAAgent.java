/*
 * Stand-in for the accessory SDK's SAAgent (a device link, not rebuilt here): an Android Service.
 * A connection creates the agent's own socket class and reports it through
 * onServiceConnectionResponse. A run plays the watch with connectWatch.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {

	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_FAILURE_NETWORK = 1;
	public static final int PEER_AGENT_FOUND = 0;
	public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;

	private final Class<? extends SASocket> socketClass;
	private SAPeerAgent connectedPeer;
	private SASocket socket;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	/** The watch asks this agent for a connection. */
	public void connectWatch(SAPeerAgent peer) {
		onServiceConnectionRequested(peer);
	}

	/** The socket of the latest connection, for a run to play the watch on. */
	public SASocket getWatchSocket() {
		return socket;
	}

	protected void findPeerAgents() {
		// This stub answers at once, and only with the peer of the last connection; the SDK
		// searches the connected devices and answers later.
		onFindPeerAgentResponse(connectedPeer, connectedPeer == null ? FINDPEER_DEVICE_NOT_CONNECTED : PEER_AGENT_FOUND);
	}

	protected void requestServiceConnection(SAPeerAgent peer) {
		if (peer == null) {
			onServiceConnectionResponse(null, null, CONNECTION_FAILURE_NETWORK);
		} else {
			connect(peer);
		}
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
		connect(peer);
	}

	private void connect(SAPeerAgent peer) {
		try {
			// The socket class is an inner class of the agent: its constructor takes the agent.
			Constructor<? extends SASocket> constructor = socketClass.getDeclaredConstructor(getClass());
			constructor.setAccessible(true);
			socket = constructor.newInstance(this);
		} catch (Exception e) {
			onError(peer, e.toString(), CONNECTION_FAILURE_NETWORK);
			return;
		}
		socket.setConnected(true);
		connectedPeer = peer;
		onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
	}

	protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

	protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
	}

	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		acceptServiceConnectionRequest(peerAgent);
	}

	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
	}

	protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
	}
}
