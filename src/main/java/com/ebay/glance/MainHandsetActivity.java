/*
 * Hosts one screen at a time in frame_layout and picks the first one: a launch carrying
 * EXTRA_GOTO_LOGIN goes to the licence or sign-in screen, and any other launch goes to the splash
 * screen. onCreate opens the analytics session and hands the application context to
 * MessageProvider and the secure ANDROID_ID to NetworkManager before any screen exists. The
 * session is closed and uploaded on destroy. Screens swap through showFragment, which any thread
 * may call; only the help screen goes on the back stack. The current screen gets each back press
 * first when it implements BackPressedListener.
 */
package com.ebay.glance;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.fragments.EULAFragment;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.fragments.HomeFragment;
import com.ebay.glance.fragments.InstructionsFragment;
import com.ebay.glance.fragments.SplashFragment;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.s2handset.R;
import com.localytics.android.LocalyticsSession;

/**
 * The one activity: a title bar over a container that holds one screen at a time.
 */
public class MainHandsetActivity extends FragmentActivity {

	/**
	 * Boolean extra read by both onCreate and onNewIntent; when it is true, the sign-in path runs
	 * instead of the splash screen.
	 */
	public static final String EXTRA_GOTO_LOGIN = "intent_extra.GOTO_LOGIN";

	public LocalyticsSession localyticsSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_handset);
		localyticsSession = new LocalyticsSession(getApplicationContext());
		localyticsSession.open();
		MessageProvider.setContext(getApplicationContext());
		NetworkManager.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

		findViewById(R.id.imageView_More).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInstructions();
			}
		});

		// On a restore the fragment manager brings back the screens it had.
		if (savedInstanceState != null) {
			return;
		}
		// Runs only on a fresh start, because a restore has already returned above.
		if (getIntent().getBooleanExtra(EXTRA_GOTO_LOGIN, false)) {
			gotoSignInFragment();
		} else {
			showFragment(new SplashFragment());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity acts only on the sign-in flag; without the
		// flag the current screen stays.
		if (intent.getBooleanExtra(EXTRA_GOTO_LOGIN, false)) {
			gotoSignInFragment();
		}
	}

	@Override
	protected void onDestroy() {
		localyticsSession.close();
		localyticsSession.upload();
		super.onDestroy();
	}

	/**
	 * The licence screen until it has been accepted, then the sign-in screen.
	 */
	public void gotoSignInFragment() {
		// The EULA_ACCEPTED flag decides the screen; agreeing on the licence screen stores it, so
		// later calls skip the licence.
		if (DataManager.getBooleanPreference(this, DataManager.EULA_ACCEPTED)) {
			showFragment(new EbaySignInFragment());
		} else {
			showFragment(new EULAFragment());
		}
	}

	/**
	 * The user travels in the fragment's arguments under ARGS_USER, which the fragment manager
	 * keeps across recreation.
	 */
	public void gotoHomeFragment(String user) {
		HomeFragment home = new HomeFragment();
		Bundle args = new Bundle();
		args.putString(HomeFragment.ARGS_USER, user);
		home.setArguments(args);
		showFragment(home);
	}

	private void showInstructions() {
		// Stays empty if the package lookup throws; the help screen is shown anyway.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unlike showFragment, this goes on the back stack, so back pops to the screen it
		// replaced; recreation restores both.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_layout, new InstructionsFragment(version))
				.addToBackStack(null)
				.commit();
	}

	/**
	 * Callers may be on a background thread, so the swap is posted to the UI thread.
	 */
	private void showFragment(final Fragment fragment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A swap posted just before the activity finishes is dropped rather than committed
				// to a dying activity.
				if (!isFinishing()) {
					// commitAllowingStateLoss lets a swap from a background caller land even after
					// the state is saved, though a restore can then lose it.
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_layout, fragment)
							.commitAllowingStateLoss();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
		// A listener that returns false falls through to the default handling, which pops the back
		// stack or finishes the activity.
		if (current instanceof BackPressedListener && ((BackPressedListener) current).SystemBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
