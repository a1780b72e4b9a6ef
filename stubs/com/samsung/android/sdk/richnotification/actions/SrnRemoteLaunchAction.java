/*
 * Stand-in for the rich-notification SDK's remote launch action: opens a watch app by package.
 */
package com.samsung.android.sdk.richnotification.actions;

import com.samsung.android.sdk.richnotification.SrnAction;
import com.samsung.android.sdk.richnotification.SrnImageAsset;

public class SrnRemoteLaunchAction extends SrnAction {

	private SrnImageAsset icon;
	private String packageName;

	public SrnRemoteLaunchAction(String label) {
		super(label);
	}

	public void setIcon(SrnImageAsset icon) {
		this.icon = icon;
	}

	public SrnImageAsset getIcon() {
		return icon;
	}

	public void setPackage(String packageName) {
		this.packageName = packageName;
	}

	public String getPackage() {
		return packageName;
	}
}
