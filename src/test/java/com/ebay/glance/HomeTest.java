/*
 * Exercises the home screen against the local marketplace server. A first visit after sign-in
 * activates the user and saves thirteen alert types, a later visit ticks only what the server
 * returns, and changes on screen reach the server. The tests also cover the install banner against
 * the shop buttons, help opened mid-animation or mid-load, recreation, and the token file.
 * firstVisit is the common start, and saved copies the server's map for the user under its lock.
 */
package com.ebay.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.NotificationType;
import com.ebay.glance.fragments.HomeFragment;
import com.ebay.glance.fragments.InstructionsFragment;
import com.ebay.glance.s2handset.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Rule
	public final AppRun run = new AppRun();

	/** Signs in and waits until the first visit has saved the defaults on the stand-in. */
	private View firstVisit() throws Exception {
		run.signIn(run.market.password);
		run.awaitScreen(HomeFragment.class);
		// Both must hold before a test touches the screen: the defaults flag cleared and the
		// loading overlay gone.
		run.await(() -> !DataManager.getBooleanPreference(run.app, DataManager.SET_DEFAULT_NOTIFICATIONS)
				&& run.screen().getView().findViewById(R.id.layout_overlay).getVisibility() == View.GONE);
		return run.screen().getView();
	}

	private Map<String, String> saved() {
		// The server writes this map from its own threads, so it is copied while holding the same
		// lock.
		synchronized (run.market.preferences) {
			return new LinkedHashMap<String, String>(run.market.preferences.get(run.market.userId));
		}
	}

	private boolean ticked(View home, NotificationType type) {
		return ((CheckBox) home.findViewById(NotificationType.idFromType(type))).isChecked();
	}

	@Test
	public void firstVisitActivatesTheDeviceAndSavesAllTypes() throws Exception {
		View home = firstVisit();
		assertTrue(run.market.activatedUsers.contains(run.market.userId));
		// Thirteen saved entries, with WATCHITM and BIDITEM each carrying 15.
		assertEquals(13, saved().size());
		assertEquals("15", saved().get("WATCHITM"));
		assertEquals("15", saved().get("BIDITEM"));
		for (NotificationType type : NotificationType.values()) {
			assertTrue(type.name(), ticked(home, type));
			assertEquals(View.GONE, home.findViewById(NotificationType.overlayIdFromType(type)).getVisibility());
		}
	}

	@Test
	public void laterVisitWithStoredTokenTicksTheServersSet() throws Exception {
		firstVisit();
		// The server now holds two types: WATCHITM with 30 and OUTBID with no value.
		LinkedHashMap<String, String> set = new LinkedHashMap<String, String>();
		set.put("WATCHITM", "30");
		set.put("OUTBID", null);
		run.market.preferences.put(run.market.userId, set);
		run.controller.pause().stop().destroy();
		// a new process: the token comes from the encrypted file
		AppRun.setStatic(DataManager.class, "netToken", null);

		run.launch();
		run.awaitScreen(HomeFragment.class);
		// Waits until the server's set has been applied to the boxes.
		run.await(() -> ticked(run.screen().getView(), NotificationType.Outbid));
		View home = run.screen().getView();
		for (NotificationType type : NotificationType.values()) {
			// Exactly the two saved types are ticked with overlays hidden; every other type shows
			// its overlay.
			boolean expected = type == NotificationType.WatchedItemEndingSoon || type == NotificationType.Outbid;
			assertEquals(type.name(), expected, ticked(home, type));
			assertEquals(expected ? View.GONE : View.VISIBLE,
					home.findViewById(NotificationType.overlayIdFromType(type)).getVisibility());
		}
		// WATCHITM's 30 becomes the stored watched-ending time.
		assertEquals(30, DataManager.getIntegerPreference(run.app, DataManager.WATCHED_ENDING_TIME));
	}

	@Test
	public void changesAreSavedOnTheServer() throws Exception {
		final View home = firstVisit();
		// Unticking removes OUTBID (13 to 12 entries); ticking it again brings back 13.
		home.findViewById(R.id.checkBox_Outbid).performClick();
		run.await(() -> saved().size() == 12 && !saved().containsKey("OUTBID"));
		home.findViewById(R.id.checkBox_Outbid).performClick();
		run.await(() -> saved().size() == 13);

		home.findViewById(R.id.textView_BidItemEndingSoon).performClick();
		// The fifth choice is 60 minutes, saved as BIDITEM 60 and shown as 1 hour.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		run.await(() -> "60".equals(saved().get("BIDITEM")));
		assertEquals("1 hour", ((TextView) home.findViewById(R.id.textView_BidItemEndingSoon)).getText().toString());

		((View) home.findViewById(R.id.switch_notifications)).performClick();
		// Turning alerts off is stored locally at once and hides the country row.
		assertFalse(DataManager.getBooleanPreference(run.app, DataManager.NOTIFICATIONS_ENABLED));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.country_layout).getVisibility());

		home.findViewById(R.id.country_change).performClick();
		// Item 19 is site id 20, shown as United Kingdom.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(19);
		assertEquals(20, DataManager.getIntegerPreference(run.app, DataManager.USER_SITE_ID));
		assertEquals("United Kingdom", ((TextView) home.findViewById(R.id.country_name_textview)).getText().toString());
	}

	@Test
	public void storeBannerWhenTheMarketplaceAppIsMissing() throws Exception {
		View home = firstVisit();
		// Without the marketplace app, the banner shows and the shop button is hidden; the banner
		// starts a store intent for that app.
		assertEquals(View.VISIBLE, home.findViewById(R.id.app_install_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.shopIneBayButton).getVisibility());
		home.findViewById(R.id.install_banner_button).performClick();
		Intent store = shadowOf(run.app).getNextStartedActivity();
		assertEquals("market://details?id=com.ebay.mobile", store.getDataString());
	}

	@Test
	public void shopButtonsWhenTheMarketplaceAppIsInstalled() throws Exception {
		PackageInfo marketplaceApp = new PackageInfo();
		marketplaceApp.packageName = "com.ebay.mobile";
		// Installed before sign-in so the first home load sees it.
		shadowOf(run.app.getPackageManager()).installPackage(marketplaceApp);
		View home = firstVisit();
		assertEquals(View.GONE, home.findViewById(R.id.app_install_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.shopIneBayButton).getVisibility());

		// a later visit with alerts off still offers the bottom shop button
		((View) home.findViewById(R.id.switch_notifications)).performClick();
		run.controller.pause().stop().destroy();
		run.launch();
		run.awaitScreen(HomeFragment.class);
		assertEquals(View.VISIBLE, run.screen().getView().findViewById(R.id.bottomShopIneBayButton).getVisibility());
	}

	@Test
	public void helpOpenedWhileAlertsSwitchAnimatesThenBackKeepsAlertsOff() throws Exception {
		View home = firstVisit();
		MainHandsetActivity activity = run.controller.get();
		((View) home.findViewById(R.id.switch_notifications)).performClick();
		// Help opens while the switch is still animating; idleFor then lets one second of
		// animation time pass.
		activity.findViewById(R.id.imageView_More).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		run.awaitScreen(InstructionsFragment.class);

		// Returning must leave alerts off and show the empty-list background.
		activity.findViewById(R.id.header_button).performClick();
		run.awaitScreen(HomeFragment.class);
		assertFalse(DataManager.getBooleanPreference(run.app, DataManager.NOTIFICATIONS_ENABLED));
		assertEquals(View.VISIBLE, run.screen().getView().findViewById(R.id.no_list_bg).getVisibility());
	}

	@Test
	public void instructionsShowTheVersionAndBackReturns() throws Exception {
		firstVisit();
		MainHandsetActivity activity = run.controller.get();
		activity.findViewById(R.id.imageView_More).performClick();
		run.awaitScreen(InstructionsFragment.class);
		// The version name is shown with a leading v.
		assertEquals("v2.3", ((TextView) activity.findViewById(R.id.version_textview)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header_button).getVisibility());

		activity.findViewById(R.id.header_button).performClick();
		run.awaitScreen(HomeFragment.class);
		// The header button shows only while help is on screen.
		assertEquals(View.GONE, activity.findViewById(R.id.header_button).getVisibility());
	}

	@Test
	public void instructionsSurviveRecreationAndBackReturnsHome() throws Exception {
		firstVisit();
		run.controller.get().findViewById(R.id.imageView_More).performClick();
		run.awaitScreen(InstructionsFragment.class);
		// Recreation restores help from saved state, since onCreate returns early on a restore,
		// and the back stack still leads home.
		run.controller.recreate();
		run.awaitScreen(InstructionsFragment.class);
		MainHandsetActivity activity = run.controller.get();
		assertEquals("v2.3", ((TextView) activity.findViewById(R.id.version_textview)).getText().toString());

		activity.findViewById(R.id.header_button).performClick();
		run.awaitScreen(HomeFragment.class);
	}

	@Test
	public void helpOpenedWhileHomeFirstLoadsThenBackTicksAllBoxes() throws Exception {
		// The latch keeps the server waiting until it is counted down, so home is still loading
		// when help opens.
		run.market.hold = new CountDownLatch(1);
		MainHandsetActivity activity = run.signIn(run.market.password);
		run.awaitScreen(HomeFragment.class);
		// Waits for the activation request so that help replaces home mid-load.
		run.await(() -> run.market.calls.toString().contains("activateUserOnDevice"));
		activity.findViewById(R.id.imageView_More).performClick();
		run.awaitScreen(InstructionsFragment.class);
		run.market.hold.countDown();
		// Lets the held load finish, and idle drains the network worker, while help is showing.
		run.idle();

		activity.findViewById(R.id.header_button).performClick();
		run.awaitScreen(HomeFragment.class);
		for (NotificationType type : NotificationType.values()) {
			// After back, home must still tick every type from the load that finished behind help.
			run.await(() -> ticked(run.screen().getView(), type));
		}
	}

	@Test
	public void tokenFileKeepsLongTokensAndEmptyOrMissingMeansSignedOut() throws Exception {
		// With the cached token cleared, a missing file and an empty key.bin both read as signed
		// out.
		AppRun.setStatic(DataManager.class, "netToken", null);
		assertNull(DataManager.getToken(run.app));
		new FileOutputStream(new File(run.app.getCacheDir(), "key.bin")).close();
		assertNull(DataManager.getToken(run.app));

		// A 300-character token must come back unchanged from the file once the cached copy is
		// cleared.
		String token = new String(new char[300]).replace('\0', 'T');
		DataManager.saveToken(run.app, token);
		AppRun.setStatic(DataManager.class, "netToken", null);
		assertEquals(token, DataManager.getToken(run.app));
	}
}
