package com.ebay.glance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.s2handset.R;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host around the app as the guide describes: Android creates the bound MessageProvider,
 * the launcher starts MainHandsetActivity, and the main looper is idled while the app's
 * background threads work.
 */
public class AppRun {

	public final Application app = RuntimeEnvironment.getApplication();
	public MessageProvider provider;
	public ActivityController<MainHandsetActivity> controller;

	/** Forgets what an earlier run in this process left in the app's static fields. */
	public AppRun() throws Exception {
		setStatic(MessageProvider.class, "mIsBound", false);
		MessageProvider.grid = null;
		MessageProvider.mAgent = null;
		EbaySignInFragment.isSigningIn = false;
		Utilities.clearReceivedNotifications();
		DataManager.deleteToken(app);
		provider = Robolectric.buildService(MessageProvider.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageProvider.class), provider.onBind(new Intent()));
	}

	public MainHandsetActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainHandsetActivity.class, launcher).setup();
		return controller.get();
	}

	public Fragment screen() {
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout);
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	public void awaitScreen(final Class<?> type) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(screen());
			}
		});
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
