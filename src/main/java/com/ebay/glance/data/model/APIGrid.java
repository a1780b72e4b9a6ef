/*
 * Parses a JSON string of feature switches into public fields. Each flag is read with optBoolean,
 * which defaults to false, and the last step derives a test bucket from the first entry of the
 * "testSegmentationValues" array. Parsing errors are caught and printed, so a string that isn't
 * valid JSON leaves every field at its Java default.
 */
package com.ebay.glance.data.model;

import org.json.JSONObject;

public class APIGrid {
	public boolean BlockBiddingFlow;
	public boolean BlockSavedSearch;
	public boolean NewlyListed;
	public boolean BlockMessageNotifications;
	public boolean BlockWatchedEndingSoonNotifications;
	public boolean BlockBidItemEndingSoonNotification;
	public boolean BlockBestOfferNotification;
	public boolean BlockItemWonNotification;
	public boolean BlockBidNotification;
	public boolean BlockItemSoldNotification;
	public boolean IsCurrentVersion;
	public boolean isRunningABTest;
	public boolean isTestAcceptingNewUsers;
	public int TestActiveBucket;

	public APIGrid(String gridData) {
		try {
			JSONObject grid = new JSONObject(gridData);
			BlockBiddingFlow = grid.optBoolean("BlockBiddingFlow", false);
			BlockSavedSearch = grid.optBoolean("BlockSavedSearch", false);
			NewlyListed = grid.optBoolean("NewlyListed", false);
			BlockMessageNotifications = grid.optBoolean(
					"BlockMessageNotifications", false);
			BlockWatchedEndingSoonNotifications = grid.optBoolean(
					"BlockWatchedEndingSoonNotifications", false);
			BlockBidItemEndingSoonNotification = grid.optBoolean(
					"BlockBidItemEndingSoonNotification", false);
			BlockBestOfferNotification = grid.optBoolean(
					"BlockBestOfferNotification", false);
			BlockItemWonNotification = grid.optBoolean(
					"BlockItemWonNotification", false);
			BlockBidNotification = grid.optBoolean("BlockBidNotification",
					false);
			BlockItemSoldNotification = grid.optBoolean(
					"BlockItemSoldNotification", false);
			IsCurrentVersion = grid.optBoolean("IsCurrentVersion", false);
			isRunningABTest = grid.optBoolean("isRunningABTest", false);
			isTestAcceptingNewUsers = grid.optBoolean("isTestAcceptingNewUsers", false);
			// The bucket is the first value mod 2, so 7 gives 1 and 4 gives 0; Java keeps the
			// sign, so -3 gives -1. A missing array or a non-numeric entry throws into the catch
			// below. The flags already read keep their values, and this field stays 0.
			TestActiveBucket = (grid.optJSONArray("testSegmentationValues").getInt(0) % 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
