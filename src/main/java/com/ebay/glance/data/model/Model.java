/*
 * Holds the shared key name for message ids and the request and response names for gallery
 * thumbnail lists and downscaled images. It also declares an interface for types that convert to
 * and from JSON.
 */
package com.ebay.glance.data.model;

import org.json.JSONException;

public class Model {

	public static final String MSG_ID = "msgId";
	public static final String THUMBNAIL_LIST_RQST = "gallery-thumbnail-req";
	public static final String THUMBNAIL_LIST_RESP = "gallery-thumbnail-rsp";
	public static final String DOWNSCALE_IMG_RQST = "gallery-image-req";
	public static final String DOWNSCALE_IMG_RESP = "gallery-image-rsp";

	/************************ Interface ************************/
	public interface JsonSerializable {
		Object toJSON() throws JSONException;
		void fromJSON(Object jsonObject) throws JSONException;
	}

}
