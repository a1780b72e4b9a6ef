/*
 * Stand-in for the accessory SDK's SA entry point (a device link, not rebuilt here). This phone
 * side always supports the link, so initialize succeeds.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

	/**
	 * This stub never throws; the SDK throws on devices without support.
	 */
	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
