/*
 * Stand-in for the rich-notification SDK's action base class: an action has a label.
 */
package com.samsung.android.sdk.richnotification;

public abstract class SrnAction {

	private final String label;

	protected SrnAction(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
