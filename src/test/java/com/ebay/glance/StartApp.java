/*
 * Runs the app in one Robolectric test with native graphics, so drawing the window gives real
 * pixels. start moves on only by waiting on run.screen() and clicking, and calls show once each
 * screen has settled. show fires any WebView's page-finished callback, then draws the decor view,
 * then walks the same tree to print it, so the picture and the text come from one state.
 */
package com.ebay.glance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ebay.glance.fragments.EULAFragment;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.fragments.HomeFragment;
import com.ebay.glance.fragments.SplashFragment;
import com.ebay.glance.s2handset.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: brings up the marketplace stand-in, plays the host (the launcher, Android's service
 * binding and the web engine), runs the app until its first screen settles, saves target/screen.png
 * and prints the text on the screen; then goes on as a user would, through the licence and sign-in
 * to home, saving and printing each screen.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public final AppRun run = new AppRun();

	@Test
	public void start() throws Exception {
		run.launch();
		// The null check is needed because null instanceof SplashFragment is false, so without it
		// the wait would end before any screen exists.
		run.await(() -> run.screen() != null && !(run.screen() instanceof SplashFragment));
		show("screen");

		// then as a user: agree to the licence, sign in with the stand-in's account, see home
		if (run.screen() instanceof EULAFragment) {
			run.screen().getView().findViewById(R.id.buttonAgree).performClick();
			run.awaitScreen(EbaySignInFragment.class);
			show("signin");
		}
		if (run.screen() instanceof EbaySignInFragment) {
			run.enterCredentials(run.market.password);
		}
		run.awaitScreen(HomeFragment.class);
		// Home is pictured only once layout_overlay is GONE.
		run.await(() -> run.screen().getView().findViewById(R.id.layout_overlay).getVisibility() == View.GONE);
		show("home");
	}

	/** Saves target/NAME.png and prints the text on the screen. */
	private void show(String name) throws Exception {
		View root = run.controller.get().getWindow().getDecorView();
		// Page callbacks go first so that whatever the app's WebViewClient changes in
		// onPageFinished shows in the picture.
		finishPages(root);
		run.await(() -> true);
		// The bitmap takes the laid-out size of the decor view; createBitmap throws if either size
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + run.screen().getClass().getSimpleName() + " (picture: target/" + name + ".png) ==");
		print(root);
	}

	/** Robolectric's WebView loads nothing: report each page finished, as the engine would. */
	private void finishPages(View view) {
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			if (shadowOf(web).getWebViewClient() != null && web.getUrl() != null) {
				shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishPages(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void print(View view) throws Exception {
		// isShown is false when this view or any ancestor is not visible, so a hidden container
		// skips its whole subtree.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			String asset = ((WebView) view).getUrl().replace("file:///android_asset/", "").replaceAll("#.*", "");
			try (InputStream in = view.getContext().getAssets().open(asset)) {
				// The \A delimiter makes the whole file one token; an empty asset makes next()
				// throw.
				String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				// (?s) lets the head block span lines; after it is removed every tag is stripped,
				// and entities stay as written.
				System.out.println(html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]+>", "").trim());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
