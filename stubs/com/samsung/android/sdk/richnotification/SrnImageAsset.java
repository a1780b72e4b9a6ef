/*
 * Stand-in for the rich-notification SDK's image asset: a named bitmap.
 */
package com.samsung.android.sdk.richnotification;

import android.content.Context;
import android.graphics.Bitmap;

public class SrnImageAsset {

	private final String id;
	private final Bitmap bitmap;

	public SrnImageAsset(Context context, String id, Bitmap bitmap) {
		this.id = id;
		this.bitmap = bitmap;
	}

	public String getId() {
		return id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
