/*
 * Stand-in for the rich-notification SDK's standard template: a header size and a body text.
 */
package com.samsung.android.sdk.richnotification.templates;

public class SrnStandardTemplate {

	public enum HeaderSizeType {
		SMALL, MEDIUM, FULL_SCREEN
	}

	private final HeaderSizeType headerSize;
	private String body;

	public SrnStandardTemplate(HeaderSizeType headerSize) {
		this.headerSize = headerSize;
	}

	public HeaderSizeType getHeaderSize() {
		return headerSize;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
