/*
 * Shows alert dialogs from any thread by posting the build to the given activity's UI thread. A
 * plain error is dismissed on OK. A fatal error cannot be cancelled, and its OK finishes the
 * activity.
 */
package com.ebay.glance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alerts shown from any thread: each one is posted to the activity's UI thread.
 */
public class DialogManager {

	/**
	 * The message is plain text, and OK has no listener, so it only dismisses the dialog.
	 */
	public static void showError(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setPositiveButton(com.ebay.glance.library.R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * OK closes the activity.
	 */
	public static void showFatalError(final Activity activity, final int messageId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(messageId)
						.setCancelable(false)
						.setPositiveButton(com.ebay.glance.library.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						})
						.show();
			}
		});
	}
}
