/*
 * Each test signs in through AppRun, connects a watch socket, then feeds in a push broadcast or a
 * watch JSON message. It then checks what the app sent the watch, read by message id through
 * run.watchGot, the alerts the rich-notification stub recorded, and the state in run.market (bids,
 * watch list, calls, tokens). Where a test changes the default time zone or locale, it puts the
 * old one back in a finally block.
 */
package com.ebay.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.fragments.HomeFragment;
import com.ebay.glance.networking.NetworkManager;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.richnotification.SrnRichNotification;
import com.samsung.android.sdk.richnotification.SrnRichNotificationManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watch link and push alerts, with the app signed in as a user signs in and the watch played
 * through the accessory stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

	/**
	 * The assertions expect the marketplace seed to hold these items: CAMERA ships at a cost, and
	 * CHAIR has no shipping cost, which the server answers as local pickup only.
	 */
	static final String CAMERA = "110000000001";
	static final String CHAIR = "110000000002";

	@Rule
	public final AppRun run = new AppRun();

	@Before
	public void setUp() {
		// The stub's notification list is static and outlives a test; clearing it lets each test
		// count from zero.
		SrnRichNotificationManager.clearNotified();
	}

	private void signIn() throws Exception {
		run.signIn(run.market.password);
		run.awaitScreen(HomeFragment.class);
		// Every test that signs in starts only once a country code is stored and
		// SET_DEFAULT_NOTIFICATIONS reads false.
		run.await(() -> DataManager.getStringPreference(run.app, DataManager.USER_COUNTRY_CODE).length() > 0
				&& !DataManager.getBooleanPreference(run.app, DataManager.SET_DEFAULT_NOTIFICATIONS));
	}

	private SASocket signedInWithWatch() throws Exception {
		signIn();
		return run.connectWatch();
	}

	private void push(String event, String key, String value) {
		// A push arrives as the GCM receive broadcast. evt picks the event, and key names the one
		// id it carries: itm for an item, sid for saved searches, usr for a member.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("evt", event);
		intent.putExtra("title", "Alert");
		intent.putExtra(key, value);
		run.app.sendOrderedBroadcast(intent, null);
	}

	private void watchSends(String json) {
		// The JSON goes in on channel 104 of the latest connection's socket, as bytes in the
		// default charset.
		run.provider.getWatchSocket().onReceive(104, json.getBytes());
	}

	private JSONObject awaitOne(final int messageId) throws Exception {
		// Only the first message with that id is parsed; later ones stay in run.watchGot for the
		// test to read.
		run.await(() -> run.watchGot(messageId).size() > 0);
		return new JSONObject(run.watchGot(messageId).get(0));
	}

	@Test
	public void itemEventReachesTheWatchWithShippingAndAnAlert() throws Exception {
		signedInWithWatch();
		push("OUTBID", "itm", CAMERA);
		JSONObject item = awaitOne(9);
		assertEquals(CAMERA, item.getString("itemId"));
		assertEquals("USPS Priority Mail", item.getString("shippingName"));
		assertEquals(5.5, item.getDouble("shippingPriceValue"), 0.001);
		List<SrnRichNotification> alerts = SrnRichNotificationManager.getNotified();
		assertEquals(1, alerts.size());
		assertEquals("Outbid", alerts.get(0).getTitle());
		assertEquals("Vintage film camera", alerts.get(0).getPrimaryTemplate().getBody());
	}

	@Test
	public void itemThatDoesNotShipArrivesAsLocalPickup() throws Exception {
		signedInWithWatch();
		push("ITMWON", "itm", CHAIR);
		// Won items come back under message id 19, where an outbid comes under 9. CHAIR's shipping
		// lookup fails with error 16000, and the app reports it as Local pickup at 0.
		JSONObject item = awaitOne(19);
		assertEquals("Local pickup", item.getString("shippingName"));
		assertEquals(0, item.getDouble("shippingPriceValue"), 0.001);
	}

	@Test
	public void nothingIsFetchedWhileAlertsAreOff() throws Exception {
		signedInWithWatch();
		DataManager.setPreference(run.app, DataManager.NOTIFICATIONS_ENABLED, false);
		// The list is cleared after sign-in, so any call recorded from here on comes from the
		// push.
		run.market.calls.clear();
		push("OUTBID", "itm", CAMERA);
		// An absence can't be awaited, so the run idles before both lists are checked.
		run.idle();
		assertTrue(run.market.calls.isEmpty());
		assertTrue(SrnRichNotificationManager.getNotified().isEmpty());
	}

	@Test
	public void savedSearchResultsThenTheWatchList() throws Exception {
		signedInWithWatch();
		TimeZone zone = TimeZone.getDefault();
		// With the default zone at GMT-08:00, a startTimeFrom written in local time with a Z
		// suffix would be eight hours off; the check below allows one minute either side of a day
		// ago in UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
		JSONArray searches;
		try {
			// Search 9999 is not in the seed and gets error 100, so only 2001 comes back.
			push("SVDSRCH", "sid", "2001,9999");
			searches = awaitOne(6).getJSONArray("searches");
		} finally {
			TimeZone.setDefault(zone);
		}
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("GMT"));
		long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
		assertEquals(dayAgo, utc.parse(run.market.startTimeFrom).getTime(), 60000);
		assertEquals(1, searches.length());
		assertEquals("Film cameras", searches.getJSONObject(0).getString("title"));
		JSONArray items = searches.getJSONObject(0).getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("110000000004", items.getJSONObject(0).getString("itemId"));
		assertEquals(4.0, items.getJSONObject(0).getDouble("shippingPriceValue"), 0.001);
		assertEquals(2.75, items.getJSONObject(1).getDouble("shippingPriceValue"), 0.001);

		JSONArray watched = awaitOne(20).getJSONArray("items");
		assertEquals(2, watched.length());
		assertEquals(CAMERA, watched.getJSONObject(0).getString("itemId"));
	}

	@Test
	public void failedSearchesAndShippingStillEndWithResultsAndTheWatchList() throws Exception {
		signedInWithWatch();
		push("SVDSRCH", "sid", "9999");
		assertEquals(0, awaitOne(6).getJSONArray("searches").length());
		run.await(() -> run.watchGot(20).size() == 1);

		// The server has no /missing context, so every shipping lookup fails; the search must
		// still carry both of its items.
		NetworkManager.BASE_SHOPPING_URL = NetworkManager.BASE_SHOPPING_URL.replace("/shopping", "/missing");
		push("SVDSRCH", "sid", "2001");
		run.await(() -> run.watchGot(6).size() == 2);
		JSONObject search = new JSONObject(run.watchGot(6).get(1)).getJSONArray("searches").getJSONObject(0);
		assertEquals(2, search.getJSONArray("items").length());
		run.await(() -> run.watchGot(20).size() == 2);
		push("OUTBID", "itm", CAMERA);
		assertEquals(CAMERA, awaitOne(9).getString("itemId"));
	}

	@Test
	public void memberMessageIsForwardedAtOnce() throws Exception {
		signedInWithWatch();
		run.market.calls.clear();
		push("M2MMSGHDR", "usr", "seller");
		assertEquals("Alert", awaitOne(10).getString("title"));
		for (String call : run.market.calls) {
			// Every recorded call must be to /grid, so the message is forwarded with no trading,
			// finding or notification call.
			assertTrue(call, call.startsWith("/grid"));
		}
	}

	@Test
	public void watchConnectingGetsTheUserIdThenTheAlertsThatWaited() throws Exception {
		signIn();
		push("OUTBID", "itm", CAMERA);
		// With no watch connected yet, the alert is counted in Utilities.getReceivedNotifications.
		run.await(() -> Utilities.getReceivedNotifications().size() == 1);
		SASocket socket = run.connectWatch();
		List<String> sent = socket.getSentMessages();
		// On connect the order is message 0 with the user id, then the waiting alert as 30, and
		// then the waiting list is empty. The data field is itself a JSON string and is parsed a
		// second time.
		assertEquals(0, new JSONObject(sent.get(0)).getInt("messageId"));
		assertEquals(run.market.userId, new JSONObject(new JSONObject(sent.get(0)).getString("data")).getString("userId"));
		assertEquals(30, new JSONObject(sent.get(1)).getInt("messageId"));
		assertEquals(CAMERA, new JSONObject(new JSONObject(sent.get(1)).getString("data")).getString("itemId"));
		assertTrue(Utilities.getReceivedNotifications().isEmpty());
	}

	@Test
	public void watchConnectingWhileSignedOutIsToldSo() throws Exception {
		SASocket socket = run.connectWatch();
		// When signed out, the first message on connect is 12, the same id that the rejected-token
		// test waits for.
		assertEquals(12, new JSONObject(socket.getSentMessages().get(0)).getInt("messageId"));
	}

	@Test
	public void bidOverTheMinimumRaisesThePrice() throws Exception {
		signedInWithWatch();
		// 25.0 is at or over CAMERA's minimum, so the server records it as the fourth bid, up from
		// a count of 3.
		watchSends("{\"messageId\":2,\"itemId\":\"" + CAMERA + "\",\"maxBid\":25.0,\"buyNow\":false}");
		JSONObject bid = awaitOne(2);
		assertEquals(25.0, bid.getDouble("currentPriceValue"), 0.001);
		assertTrue(bid.getBoolean("isHighBidder"));
		assertEquals(4, run.market.items.get(CAMERA).bidCount);
	}

	@Test
	public void bidUnderTheMinimumIsAnErrorWithTheMinimum() throws Exception {
		signedInWithWatch();
		Locale locale = Locale.getDefault();
		// In the German locale the decimal separator is a comma. 20.5 is below the minimum of 21,
		// and the app must still report errorId 12210 with minimumToBidValue 21.0.
		Locale.setDefault(Locale.GERMANY);
		JSONObject error;
		try {
			watchSends("{\"messageId\":2,\"itemId\":\"" + CAMERA + "\",\"maxBid\":20.5,\"buyNow\":false}");
			error = awaitOne(1);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("12210", error.getString("errorId"));
		assertEquals(21.0, error.getDouble("minimumToBidValue"), 0.001);
		assertEquals(3, run.market.items.get(CAMERA).bidCount);
	}

	@Test
	public void remindersThenTheAddressIsRefreshed() throws Exception {
		signedInWithWatch();
		// The postal code is emptied so the wait below shows that the address was fetched again
		// after the reminders.
		DataManager.setPreference(run.app, DataManager.USER_POSTAL_CODE, "");
		run.market.items.get("110000000006").currency = "GBP";
		watchSends("{\"messageId\":14}");
		JSONObject reminders = awaitOne(14);
		assertEquals("110000000006", reminders.getJSONArray("paymentToSend").getJSONObject(0).getString("itemId"));
		assertEquals("£60.00", reminders.getJSONArray("paymentToSend").getJSONObject(0).getString("currentPrice"));
		assertEquals("110000000007", reminders.getJSONArray("shippingNeeded").getJSONObject(0).getString("itemId"));
		assertEquals(0, reminders.getJSONArray("feedbackToSend").length());
		run.await(() -> DataManager.getStringPreference(run.app, DataManager.USER_POSTAL_CODE).equals("95125"));
	}

	@Test
	public void watchListIsReadAndChanged() throws Exception {
		signedInWithWatch();
		watchSends("{\"messageId\":20}");
		assertEquals(2, awaitOne(20).getJSONArray("items").length());
		watchSends("{\"messageId\":21,\"itemId\":\"110000000004\"}");
		// Each change is awaited on the server's list, since no reply to the watch is checked.
		run.await(() -> run.market.watchList.contains("110000000004"));
		watchSends("{\"messageId\":22,\"itemId\":\"" + CAMERA + "\"}");
		run.await(() -> !run.market.watchList.contains(CAMERA));
	}

	@Test
	public void updatedItemAndVersionCheck() throws Exception {
		signedInWithWatch();
		watchSends("{\"messageId\":23,\"itemId\":\"110000000003\"}");
		assertEquals("Mechanical wrist watch", awaitOne(23).getString("title"));
		watchSends("{\"messageId\":24}");
		run.await(() -> run.watchGot(24).size() > 0);
		assertEquals("true", run.watchGot(24).get(0));
	}

	@Test
	public void itemTypeOpensTheItemInTheMarketplaceApp() throws Exception {
		PackageInfo marketplaceApp = new PackageInfo();
		marketplaceApp.packageName = "com.ebay.mobile";
		shadowOf(run.app.getPackageManager()).installPackage(marketplaceApp);
		signedInWithWatch();
		watchSends("{\"messageId\":9,\"itemId\":\"" + CAMERA + "\"}");
		assertEquals(1, run.watchGot(25).size());
		assertEquals("ebay://link?nav=item.view&id=" + CAMERA, shadowOf(run.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void itemTypeWithoutTheMarketplaceAppOpensTheStore() throws Exception {
		signedInWithWatch();
		watchSends("{\"messageId\":9,\"itemId\":\"" + CAMERA + "\"}");
		assertEquals(0, run.watchGot(25).size());
		assertEquals("market://details?id=com.ebay.mobile", shadowOf(run.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchCompanionOpensSignInUnlessOneIsInFlight() throws Exception {
		run.launch();
		run.connectWatch();
		// While a sign-in is in flight, message 15 starts no activity.
		EbaySignInFragment.isSigningIn = true;
		watchSends("{\"messageId\":15}");
		assertNull(shadowOf(run.app).getNextStartedActivity());

		EbaySignInFragment.isSigningIn = false;
		// With the licence accepted, message 15 starts an activity whose intent asks for login;
		// handing it to the running activity must bring up sign-in.
		DataManager.setPreference(run.app, DataManager.EULA_ACCEPTED, true);
		watchSends("{\"messageId\":15}");
		Intent login = shadowOf(run.app).getNextStartedActivity();
		assertTrue(login.getBooleanExtra("intent_extra.GOTO_LOGIN", false));
		run.controller.newIntent(login);
		run.awaitScreen(EbaySignInFragment.class);
	}

	@Test
	public void typesTheGridBlocksAreDropped() throws Exception {
		signedInWithWatch();
		// setGrid also moves Last-Modified on, so the app sees a new grid. With both flags true,
		// the outbid push and the bid are dropped: no 9, no 2, no alert, and the bid count stays
		// 3.
		run.market.setGrid(run.market.grid.replace("\"BlockBidNotification\":false", "\"BlockBidNotification\":true")
				.replace("\"BlockBiddingFlow\":false", "\"BlockBiddingFlow\":true"));
		push("OUTBID", "itm", CAMERA);
		watchSends("{\"messageId\":2,\"itemId\":\"" + CAMERA + "\",\"maxBid\":25.0,\"buyNow\":false}");
		run.idle();
		assertTrue(run.watchGot(9).isEmpty());
		assertTrue(run.watchGot(2).isEmpty());
		assertTrue(SrnRichNotificationManager.getNotified().isEmpty());
		assertEquals(3, run.market.items.get(CAMERA).bidCount);
	}

	@Test
	public void rejectedTokenIsDeletedAndTheWatchTold() throws Exception {
		signedInWithWatch();
		// Forgetting every issued token makes the server reject the next call with TOKEN_REJECTED.
		run.market.tokens.clear();
		watchSends("{\"messageId\":20}");
		run.await(() -> run.watchGot(12).size() > 0);
		// With the static netToken set to null, getToken must also find no stored token.
		AppRun.setStatic(DataManager.class, "netToken", null);
		assertNull(DataManager.getToken(run.app));
	}
}
