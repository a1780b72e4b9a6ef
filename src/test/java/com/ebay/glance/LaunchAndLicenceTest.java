/*
 * Covers the screens right after launch. A new user sees the licence and the watch service gets
 * bound, while an accepted licence goes straight to sign-in. Agreeing is stored and moves on,
 * Cancel finishes the activity, and back steps through links followed inside the licence page
 * before it leaves.
 */
package com.ebay.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.fragments.EULAFragment;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.s2handset.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndLicenceTest {

	@Rule
	public final AppRun run = new AppRun();

	@Test
	public void newUserIsShownTheLicenceAndTheWatchLinkIsBound() throws Exception {
		run.launch();
		run.awaitScreen(EULAFragment.class);
		// A single binding, to the provider that AppRun registered.
		assertEquals(1, shadowOf(run.app).getBoundServiceConnections().size());
	}

	@Test
	public void acceptedLicenceWithoutTokenGoesToSignIn() throws Exception {
		DataManager.setPreference(run.app, DataManager.EULA_ACCEPTED, true);
		run.launch();
		run.awaitScreen(EbaySignInFragment.class);
	}

	@Test
	public void agreeStoresAcceptanceAndMovesOnToSignIn() throws Exception {
		run.launch();
		run.awaitScreen(EULAFragment.class);
		View page = run.screen().getView();
		WebView web = (WebView) page.findViewById(R.id.webView);
		// Agree and Cancel stay hidden until the page reports that loading has finished, which the
		// test fires on the client itself.
		assertEquals(View.GONE, page.findViewById(R.id.eulaButtons).getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/eBay_EULA.htm");
		run.await(() -> page.findViewById(R.id.eulaButtons).getVisibility() == View.VISIBLE);

		page.findViewById(R.id.buttonAgree).performClick();
		run.awaitScreen(EbaySignInFragment.class);
		assertTrue(DataManager.getBooleanPreference(run.app, DataManager.EULA_ACCEPTED));
	}

	@Test
	public void cancelClosesTheApp() throws Exception {
		MainHandsetActivity activity = run.launch();
		run.awaitScreen(EULAFragment.class);
		run.screen().getView().findViewById(R.id.buttonCancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backStepsBackThroughFollowedLinks() throws Exception {
		MainHandsetActivity activity = run.launch();
		run.awaitScreen(EULAFragment.class);
		WebView web = (WebView) run.screen().getView().findViewById(R.id.webView);
		String start = "file:///android_asset/eBay_EULA.htm";
		// follow calls the client's override hook as a tapped link would, then loads the link so
		// the shadow records it.
		follow(web, start + "#privacy");
		follow(web, start + "#terms");

		// Back goes to the licence screen first, which returns to the previous link instead of
		// leaving.
		activity.onBackPressed();
		assertEquals(start + "#privacy", shadowOf(web).getLastLoadedUrl());
		// A link followed after going back drops the forward entry, so back from fees reaches
		// privacy, not terms.
		follow(web, start + "#fees");
		activity.onBackPressed();
		assertEquals(start + "#privacy", shadowOf(web).getLastLoadedUrl());
		activity.onBackPressed();
		assertEquals(start, shadowOf(web).getLastLoadedUrl());
		// Back at the start page, the licence screen is still in place.
		assertTrue(run.screen() instanceof EULAFragment);
	}

	private void follow(WebView web, String link) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		web.loadUrl(link);
	}
}
