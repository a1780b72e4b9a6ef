/*
 * JUnit rule for one app run under Robolectric. before clears the app's static state, starts a
 * local MarketplaceServer, and registers a created MessageProvider so the activity's bind reaches
 * that instance. Tests then call launch or signIn, drive the screens, and use await, awaitScreen
 * and idle to let posted UI work and the network thread finish. after waits for the network worker
 * to end and stops the server even when that wait fails.
 */
package com.ebay.glance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.fragments.EbaySignInFragment;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.s2handset.R;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import marketplace.MarketplaceServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A rule for a run of the app: plays the host around the app as the guide describes: Android creates the bound MessageProvider,
 * the launcher starts MainHandsetActivity, and the main looper is idled while the app's
 * background threads work.
 */
public class AppRun extends ExternalResource {

	/**
	 * The same application object receives preferences, service bindings and started activities,
	 * so tests inspect it through its shadow.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	public MarketplaceServer market;
	public MessageProvider provider;
	public ActivityController<MainHandsetActivity> controller;

	/** Forgets what an earlier run in this process left in the app's static fields. */
	@Override
	protected void before() throws Exception {
		// mIsBound is private, so it is reset by reflection; the next two fields are assigned
		// directly.
		setStatic(MessageProvider.class, "mIsBound", false);
		MessageProvider.grid = null;
		MessageProvider.mAgent = null;
		EbaySignInFragment.isSigningIn = false;
		Utilities.clearReceivedNotifications();
		// Every run starts with no stored token.
		DataManager.deleteToken(app);
		market = new MarketplaceServer(app).start();
		// The service is created before any launch. Binding hands the activity this instance's
		// binder, so the tests and the app share one provider.
		provider = Robolectric.buildService(MessageProvider.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MessageProvider.class), provider.onBind(new Intent()));
	}

	public MainHandsetActivity launch() {
		// The launcher intent has no EXTRA_GOTO_LOGIN, so onCreate takes the splash path; setup
		// drives the activity through create, start and resume.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainHandsetActivity.class, launcher).setup();
		return controller.get();
	}

	/** The watch connects; what the app sends it from then on is kept on this socket. */
	public SASocket connectWatch() {
		provider.connectWatch(new SAPeerAgent("watch"));
		return provider.getWatchSocket();
	}

	/** The data of each message the watch got with this id, in order. */
	public List<String> watchGot(int messageId) throws Exception {
		List<String> data = new ArrayList<String>();
		// Every sent message is parsed as JSON with a messageId. A match without data adds null,
		// so positions still follow the send order.
		for (String message : provider.getWatchSocket().getSentMessages()) {
			JSONObject json = new JSONObject(message);
			if (json.getInt("messageId") == messageId) {
				data.add(json.optString("data", null));
			}
		}
		return data;
	}

	/** Launches with the licence accepted and signs in as the user would; home follows. */
	public MainHandsetActivity signIn(String password) throws Exception {
		// Set before launch, because the choice between licence and sign-in reads it; without it
		// the licence screen comes first.
		DataManager.setPreference(app, DataManager.EULA_ACCEPTED, true);
		launch();
		awaitScreen(EbaySignInFragment.class);
		enterCredentials(password);
		return controller.get();
	}

	/** Types the stand-in's user id and this password on the sign-in screen and taps Sign in. */
	public void enterCredentials(String password) {
		View view = screen().getView();
		((EditText) view.findViewById(R.id.editText_User)).setText(market.userId);
		((EditText) view.findViewById(R.id.editText_Pass)).setText(password);
		view.findViewById(R.id.button_signIn).performClick();
	}

	public Fragment screen() {
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_layout);
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	public void await(Callable<Boolean> condition) throws Exception {
		// The deadline uses wall time, since idling the looper does not advance it; the limit is
		// 20000 ms.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs posted UI tasks, such as showFragment's swap, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The short sleep gives background threads time to progress between idles.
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

	/** Waits for the app's network worker to finish what was queued. */
	public void idle() throws Exception {
		// requestThread is private; the wait treats null as the worker having nothing left.
		final Field worker = NetworkManager.class.getDeclaredField("requestThread");
		worker.setAccessible(true);
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return worker.get(NetworkManager.getNetworkManager()) == null;
			}
		});
	}

	/** Lets the app's network work end, then stops the stand-in. */
	@Override
	protected void after() {
		try {
			// Waiting first keeps a queued request from reaching the server after it stops.
			idle();
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			market.stop();
		}
	}

	/**
	 * Sets a static field by reflection, private ones included; the value must fit the field's
	 * type or set throws.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
