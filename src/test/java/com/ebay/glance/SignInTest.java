/*
 * Robolectric tests drive sign-in through the AppRun rule and check each outcome. A right password
 * stores the issued token, sends the user id to the watch and opens the home screen. A wrong
 * password or an error status shows a dialog, keeps the overlay hidden and leaves the user on
 * sign-in. A failed connection shows a dialog whose positive button finishes the activity. The
 * last two tests keep an earlier queued request pending on run.market.hold, so the sign-in answer
 * arrives only after help is opened or the activity is recreated.
 */
package com.ebay.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.fragments.HomeFragment;
import com.ebay.glance.fragments.InstructionsFragment;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.networking.requests.NotificationRequest;
import com.ebay.glance.s2handset.R;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public final AppRun run = new AppRun();

	@Test
	public void rightPasswordStoresTokenTellsWatchAndGoesHome() throws Exception {
		run.connectWatch();
		run.signIn(run.market.password);
		run.awaitScreen(HomeFragment.class);
		// The country code is awaited apart from the home screen, so the preference checks below
		// run only once it is non-empty.
		run.await(() -> DataManager.getStringPreference(run.app, DataManager.USER_COUNTRY_CODE).length() > 0);

		String issued = run.market.tokens.keySet().iterator().next();
		// Clearing the static netToken field before calling getToken keeps the check from
		// depending on that field's earlier value.
		AppRun.setStatic(DataManager.class, "netToken", null);
		assertEquals(issued, DataManager.getToken(run.app));
		assertEquals(run.market.userId, new JSONObject(run.watchGot(0).get(0)).getString("userId"));
		assertEquals("95125", DataManager.getStringPreference(run.app, DataManager.USER_POSTAL_CODE));
	}

	@Test
	public void wrongPasswordShowsErrorAndStaysOnSignIn() throws Exception {
		run.signIn("wrong");
		run.await(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(run.screen() instanceof EbaySignInFragment);
		assertEquals(View.GONE, run.screen().getView().findViewById(R.id.layout_overlay).getVisibility());
		assertEquals(null, DataManager.getToken(run.app));
	}

	@Test
	public void errorStatusShowsItsReasonAndSignInCanBeTriedAgain() throws Exception {
		String auth = NetworkManager.BASE_AUTH_URL;
		// Swapping /auth for /missing in the auth URL yields an error status, and the dialog is
		// expected to show its reason text, Not Found.
		NetworkManager.BASE_AUTH_URL = auth.replace("/auth", "/missing");
		run.signIn(run.market.password);
		run.await(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Not Found", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(View.GONE, run.screen().getView().findViewById(R.id.layout_overlay).getVisibility());

		ShadowDialog.getLatestDialog().dismiss();
		// Restoring the saved URL and retrying shows that the same screen can still sign in after
		// the error dialog is dismissed.
		NetworkManager.BASE_AUTH_URL = auth;
		run.enterCredentials(run.market.password);
		run.awaitScreen(HomeFragment.class);
	}

	@Test
	public void networkFailureShowsFatalErrorThatClosesTheApp() throws Exception {
		// Port 1 on the loopback address makes the connection itself fail, so no status comes back
		// at all.
		NetworkManager.BASE_AUTH_URL = "http://127.0.0.1:1/auth";
		MainHandsetActivity activity = run.signIn(run.market.password);
		run.await(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.await(() -> activity.isFinishing());
	}

	/** Taps Sign in behind a call that the stand-in holds, so the sign-in answer waits in the queue. */
	private void signInWhileAnswerWaits() throws Exception {
		// A latch of one keeps the held request pending until a test calls countDown.
		run.market.hold = new CountDownLatch(1);
		NotificationRequest held = new NotificationRequest(null, "getDeviceNotificationPreferences",
				"MobileDeviceNotificationService", run.app);
		held.setPostData("");
		NetworkManager.getNetworkManager().queueNetworkRequest(held);
		run.signIn(run.market.password);
	}

	@Test
	public void helpOpenedWhileSigningInThenTheAnswerGoesHome() throws Exception {
		signInWhileAnswerWaits();
		// Tapping the More image while the answer waits opens the instructions screen, and the
		// released answer must still reach home and store the token.
		run.controller.get().findViewById(R.id.imageView_More).performClick();
		run.awaitScreen(InstructionsFragment.class);
		run.market.hold.countDown();
		run.awaitScreen(HomeFragment.class);
		assertEquals(run.market.tokens.keySet().iterator().next(), DataManager.getToken(run.app));
	}

	@Test
	public void screenTurnedWhileSigningInCanSignInAgain() throws Exception {
		signInWhileAnswerWaits();
		// The activity is rebuilt before the held answer is released, so the answer stores no
		// token and signing in again from the new screen must reach home.
		run.controller.recreate();
		run.market.hold.countDown();
		run.idle();
		assertEquals(null, DataManager.getToken(run.app));
		run.enterCredentials(run.market.password);
		run.awaitScreen(HomeFragment.class);
	}
}
