/*
 * Stand-in for the accessory SDK's SAPeerAgent: the watch-side agent a connection is made with.
 */
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {

	private final String name;

	public SAPeerAgent(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
