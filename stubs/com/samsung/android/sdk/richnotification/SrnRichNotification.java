/*
 * Stand-in for the rich-notification SDK's notification: it holds what the app sets.
 */
package com.samsung.android.sdk.richnotification;

import android.content.Context;

import com.samsung.android.sdk.richnotification.templates.SrnStandardTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds whatever the app sets and returns it unchanged through getters; the constructor ignores
 * its context, and added actions append to one live list.
 */
public class SrnRichNotification {

	public enum AlertType {
		SILENCE, SOUND, VIBRATION, SOUND_AND_VIBRATION
	}

	private String title;
	private String readoutTitle;
	private String readout;
	private SrnStandardTemplate primaryTemplate;
	private final List<SrnAction> actions = new ArrayList<SrnAction>();
	private AlertType alertType;

	public SrnRichNotification(Context context) {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setReadout(String title, String readout) {
		this.readoutTitle = title;
		this.readout = readout;
	}

	public String getReadoutTitle() {
		return readoutTitle;
	}

	public String getReadout() {
		return readout;
	}

	public void setPrimaryTemplate(SrnStandardTemplate template) {
		this.primaryTemplate = template;
	}

	public SrnStandardTemplate getPrimaryTemplate() {
		return primaryTemplate;
	}

	public void addActionsWithPermissionCheck(List<SrnAction> actions) {
		this.actions.addAll(actions);
	}

	public List<SrnAction> getActions() {
		return actions;
	}

	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}

	public AlertType getAlertType() {
		return alertType;
	}
}
