/*
 * Runs the home screen where a signed-in user turns push notification types on and off, picks
 * warning times for ending items and chooses a country. When the SET_DEFAULT_NOTIFICATIONS
 * preference is set, onCreateView activates the device with every type on; otherwise it fetches
 * the server's stored choices. Both answers end up in enabledNotifications and are shown through
 * setCheckedBoxes. Each checkbox or time change edits that shared list and sends the complete list
 * back with setDeviceNotificationPreferences. Times, the master switch and the country index live
 * in DataManager preferences, and animations swap the notification list for an empty background as
 * the switch changes.
 */
package com.ebay.glance.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ebay.glance.DialogManager;
import com.ebay.glance.MainHandsetActivity;
import com.ebay.glance.data.CountryListItem;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.NotificationType;
import com.ebay.glance.data.model.CountryListAdapter;
import com.ebay.glance.networking.NetworkError;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.networking.NetworkResponseListener;
import com.ebay.glance.networking.requests.NetworkRequest;
import com.ebay.glance.networking.requests.NotificationRequest;
import com.ebay.glance.s2handset.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.StatusLine;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own listener for the master switch, every notification checkbox and all clickable
 * views, and dispatches on view id in onCheckedChanged and onClick.
 */
public class HomeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{

	
	/**
	 * Request code sent with the store intent, so onActivityResult can tell that return apart from
	 * others and check again whether the app package is now installed.
	 */
	private final int DOWNLOAD_APPLICATION_REQUEST_CODE = 0xFE01;

	/**
	 * Argument key for the user name: onCreateView shows it in the welcome line, and onStart runs
	 * the welcome animation only when it is present and non-empty.
	 */
	public static final String ARGS_USER = "ARGS_USER";
	
	/**
	 * Minute choices for the ending-soon dialogs. The dialog's row index picks the value, so the
	 * ending_times string array must list them in this order. They must also stay ascending,
	 * because onClick finds the current value with Arrays.binarySearch.
	 */
	private static final int[] TIME_VALUES = {5,10,15,30,60};
	/**
	 * Types currently turned on, in the order they are sent to the server. Checkbox handlers add
	 * and remove entries, while activation and parsePreferences replace the whole list before
	 * setCheckedBoxes mirrors it onto the screen.
	 */
	List<NotificationType> enabledNotifications;

	/**
	 * Built in onCreateView and reused by the switch handler; grows the notification section from
	 * zero height while fading it in, over 300 ms.
	 */
	AnimationSet showAnimationSet;
	/**
	 * Reverse of showAnimationSet; its end listener hides both sections and reveals the empty
	 * background and the bottom layout.
	 */
	AnimationSet hideAnimationSet;
	/**
	 * 500 ms alpha fades shared by every checkbox overlay; setFillAfter keeps the final alpha
	 * after the fade ends.
	 */
	Animation fadeInAnimation;
	Animation fadeOutAnimation;
	int screenHeight;

	// new country layout adapter and associated items
	int[] COUNTRY_IMAGES = {R.drawable.flags_australia,R.drawable.flags_austria,
									R.drawable.flags_belgium,R.drawable.flags_belgium,R.drawable.flags_canada,
									R.drawable.flags_canada,R.drawable.flags_france,R.drawable.flags_germany,
									R.drawable.flags_hongkong,R.drawable.flags_india,R.drawable.flags_ireland,
									R.drawable.flags_italy,R.drawable.flags_malaysia,R.drawable.flags_netherlands,
									R.drawable.flags_philippines,R.drawable.flags_poland,R.drawable.flags_singapore,
									R.drawable.flags_spain,R.drawable.flags_switzerland,R.drawable.flags_uk,
									R.drawable.flags_us
								};
	/**
	 * Adapter over one CountryListItem per country name, built in onCreateView and handed to the
	 * picker dialog.
	 */
	CountryListAdapter countryAdapter;
	/**
	 * Names from the country_list resource; index i pairs with COUNTRY_IMAGES[i], so that array
	 * needs at least as many entries as there are names.
	 */
	String[] countryNames;
	/**
	 * Zero-based index of the chosen country, one less than the stored USER_SITE_ID.
	 */
	int selected_country = 0;
	
	/**
	 * Builds the view, starts the server round-trip and sets each static piece of UI from stored
	 * preferences. The arguments bundle must be set, because ARGS_USER is read from it without a
	 * null check. The progress overlay is left visible until a network callback calls
	 * hideProgress.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Starts empty with room for every type; the server answer fills it.
		enabledNotifications = new ArrayList<NotificationType>
		(NotificationType.values().length);
		
		View ret = inflater.inflate(R.layout.home_fragment, container, false);

		// Giving the overlay a click listener makes it clickable, so taps landing on it are
		// consumed; onClick has no case for its id.
		ret.findViewById(R.id.layout_overlay).setOnClickListener(this);
		
		if(getActivity().findViewById(R.id.title_bar_layout).getVisibility() == View.GONE) {
			getActivity().findViewById(R.id.title_bar_layout).setVisibility(View.VISIBLE);
		}

		// While the flag is set, both ending times become 15 minutes, the master switch turns on,
		// and activateUserOnDevice enables every type. Otherwise the server's current choices are
		// fetched. The flag is cleared only after a successful setDeviceNotificationPreferences.
		if(DataManager.getBooleanPreference(getActivity(), "SET_DEFAULT_NOTIFICATIONS")) {
			// turn on all notifications with 15 minutes intervals
			DataManager.setPreference(getActivity(), "BID_ENDING_TIME", 15);
			DataManager.setPreference(getActivity(), "WATCHED_ENDING_TIME", 15);
			DataManager.setPreference(getActivity(), "NOTIFICATIONS_ENABLED", true);

			ret.findViewById(R.id.layout_overlay).setVisibility(View.VISIBLE);

			activateUserOnDevice();
		} else {
			getDeviceNotificationPreferences();
		}
		
		// build new country layout array list
		final ArrayList<CountryListItem> countries = new ArrayList<CountryListItem>();
		// The names come from the shared library's resources while the flags are this module's
		// drawables; the loop below pairs them by index.
		countryNames = getResources().getStringArray(com.ebay.glance.library.R.array.country_list);
		
		// Each name needs a flag at the same index; more names than COUNTRY_IMAGES entries would
		// throw ArrayIndexOutOfBoundsException.
		for(int i = 0; i < countryNames.length; i++){
			countries.add(new CountryListItem(countryNames[i], COUNTRY_IMAGES[i]));
		}
		countryAdapter = new CountryListAdapter(countries);
		
		// on activity load switch button
		Switch onOffSwitch = (Switch)ret.findViewById(R.id.switch_notifications);
		// The stored state is applied before the listener is attached, so loading the view does
		// not fire onCheckedChanged or replay the show or hide animation.
		onOffSwitch.setChecked(DataManager.getBooleanPreference(getActivity(), "NOTIFICATIONS_ENABLED"));
		onOffSwitch.setOnCheckedChangeListener(this);
		View notificationList = ret.findViewById(R.id.notification_layout);
		notificationList.invalidate();
				
		// Every NotificationType needs a CheckBox under the id that idFromType returns; otherwise
		// findViewById gives null and the listener call fails.
		for(NotificationType notificationType: NotificationType.values()) {
			CheckBox checkBox = (CheckBox) ret.findViewById(NotificationType.idFromType(notificationType));
			checkBox.setOnCheckedChangeListener(this);
		}
		// These four views open dialogs that onClick handles.
		ret.findViewById(R.id.textView_WatchedItemEndingSoon).setOnClickListener(this);
		ret.findViewById(R.id.textView_BidItemEndingSoon).setOnClickListener(this);
		ret.findViewById(R.id.country_change).setOnClickListener(this);
		ret.findViewById(R.id.bottom_country_change).setOnClickListener(this);
		
		
		// use value selected from settings
		int minutesTime = DataManager.getIntegerPreference(getActivity(), "WATCHED_ENDING_TIME");
		TextView textView = (TextView) ret.findViewById(R.id.textView_WatchedItemEndingSoon);
		if(minutesTime == 60) {
			textView.setText("1 " + getString(com.ebay.glance.library.R.string.hour));
		} else {
			textView.setText(minutesTime + " " + getString(com.ebay.glance.library.R.string.minutes));
		}
		minutesTime = DataManager.getIntegerPreference(getActivity(), "BID_ENDING_TIME");
		textView = (TextView) ret.findViewById(R.id.textView_BidItemEndingSoon);
		if(minutesTime == 60) {
			textView.setText("1 " + getString(com.ebay.glance.library.R.string.hour));
		} else {
			textView.setText(minutesTime + " " + getString(com.ebay.glance.library.R.string.minutes));
		}
		
		Bundle args = getArguments();
		String userName = args.getString(ARGS_USER);
		
		TextView welcomZone = (TextView) ret.findViewById(R.id.home_welcome_text);
		
		welcomZone.setText(getString(com.ebay.glance.library.R.string.welcome) + ", " + userName);
		
		// Shown again on both start paths, so the screen stays covered until a request callback
		// calls hideProgress.
		ret.findViewById(R.id.layout_overlay).setVisibility(View.VISIBLE);
		
		// getPackageInfo throws NameNotFoundException when the companion app package is not
		// installed, and that exception selects the install-banner branch.
		PackageManager pm = getActivity().getPackageManager();
        
		try {
			pm.getPackageInfo("com.ebay.mobile", PackageManager.GET_ACTIVITIES);
			// Installed: hide the install banner and wire both shop buttons to launch the app.
			ret.findViewById(R.id.app_install_layout).setVisibility(View.GONE);
			Button shopIneBayButton = (Button) ret.findViewById(R.id.shopIneBayButton);
			shopIneBayButton.setOnClickListener(this);
			Button bottomShopIneBayButton = (Button) ret.findViewById(R.id.bottomShopIneBayButton);
			bottomShopIneBayButton.setOnClickListener(this);

		} catch (PackageManager.NameNotFoundException e) {

			// Not installed: show the banner, push the notification list 150 pixels further down,
			// and set both shop buttons to GONE. Later code tests for GONE to keep these buttons
			// hidden, so they must not be set INVISIBLE here.
			ret.findViewById(R.id.app_install_layout).setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) notificationList.getLayoutParams();
			lp.topMargin += 150; 
			notificationList.setLayoutParams(lp);

			final Button installButton = (Button) ret.findViewById(R.id.install_banner_button);
			installButton.setOnClickListener(this);
			Button shopIneBayButton = (Button) ret.findViewById(R.id.shopIneBayButton);
			shopIneBayButton.setVisibility(View.GONE);
			Button bottomShopIneBayButton = (Button) ret.findViewById(R.id.bottomShopIneBayButton);
			bottomShopIneBayButton.setVisibility(View.GONE);

		}
		
		// fillAfter keeps the overlay at its final alpha, because the animation changes only how
		// the view is drawn and not its visibility.
		fadeInAnimation = new AlphaAnimation(0.0f,1.0f);
		fadeInAnimation.setDuration(500);
		fadeInAnimation.setFillAfter(true);

		fadeOutAnimation = new AlphaAnimation(1.0f,0.0f);
		fadeOutAnimation.setDuration(500);
		fadeOutAnimation.setFillAfter(true);
		
		final View animList = ret.findViewById(R.id.animated_section);
		final View regList = ret.findViewById(R.id.regular_section);
		final View bg = ret.findViewById(R.id.no_list_bg);
		// Passing true makes each set share one interpolator across its scale and alpha parts.
		showAnimationSet = new AnimationSet(true);
		hideAnimationSet = new AnimationSet(true);
		
		
		// Scales only the height, from 0 to 1. With the default pivot at the top-left, the section
		// appears to unroll downward.
		ScaleAnimation showAnimationScale = new ScaleAnimation(1.0f,1.0f,0.0f,1.0f);
		showAnimationScale.setDuration(300);
		AlphaAnimation showAnimationAlpha = new AlphaAnimation(0.0f, 1.0f);
		showAnimationAlpha.setDuration(300);
		// The listener sits on the alpha part, which runs the same 300 ms as the scale, so its
		// callbacks mark the start and end of the whole show effect.
		showAnimationAlpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				animList.setVisibility(View.VISIBLE);
				regList.setVisibility(View.GONE);
				bg.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the show effect, both sections and the country row are visible. The shop
				// button goes back to VISIBLE only if it was INVISIBLE; GONE means the app is not
				// installed, so it stays hidden.
				animList.setVisibility(View.VISIBLE);
				regList.setVisibility(View.VISIBLE);
				// to check for shop in eBay
				View countryLayout = ret.findViewById(R.id.country_layout);
				View shopInEbayButton = ret.findViewById(R.id.shopIneBayButton);				
				countryLayout.setVisibility(View.VISIBLE);
				if(shopInEbayButton.getVisibility() != View.GONE) {
					shopInEbayButton.setVisibility(View.VISIBLE);
				}
				
			}
		});
		showAnimationSet.addAnimation(showAnimationScale);
		showAnimationSet.addAnimation(showAnimationAlpha);
		
		// Mirror of the show effect: the height shrinks from 1 to 0 while the section fades out.
		ScaleAnimation hideAnimationScale = new ScaleAnimation(1.0f,1.0f,1.0f,0.0f);
		hideAnimationScale.setDuration(300);
		AlphaAnimation hideAnimationAlpha = new AlphaAnimation(1.0f, 0.0f);
		hideAnimationAlpha.setDuration(300);
		hideAnimationAlpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				animList.setVisibility(View.VISIBLE);
				regList.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// When the hide finishes, both sections leave the layout and the empty background
				// with its bottom layout takes their place.
				animList.setVisibility(View.GONE);
				regList.setVisibility(View.GONE);
				bg.setVisibility(View.VISIBLE);
				
				
				
				View noNotificationLayout = ret.findViewById(R.id.no_notification_bottom_layout);
				noNotificationLayout.setVisibility(View.VISIBLE);
				
			}
		});
		hideAnimationSet.addAnimation(hideAnimationScale);
		hideAnimationSet.addAnimation(hideAnimationAlpha);
		
		View noNotificationLayout = ret.findViewById(R.id.no_notification_bottom_layout);
		
		// to check for shop in eBay
		View countryLayout = ret.findViewById(R.id.country_layout);
		View shopInEbayButton = ret.findViewById(R.id.shopIneBayButton);
		// When notifications start off, the empty background is shown without animation.
		if(!DataManager.getBooleanPreference(getActivity(), "NOTIFICATIONS_ENABLED")) {
			animList.setVisibility(View.GONE);
			regList.setVisibility(View.GONE);
			bg.setVisibility(View.VISIBLE);
			noNotificationLayout.setVisibility(View.VISIBLE);
			countryLayout.setVisibility(View.INVISIBLE);
			if(shopInEbayButton.getVisibility() != View.GONE) {
				shopInEbayButton.setVisibility(View.INVISIBLE);
			}
		} else {
			// With notifications on, the list plays the show effect, and its end listener reveals
			// the regular section while leaving a GONE shop button hidden.
			animList.startAnimation(showAnimationSet);
			noNotificationLayout.setVisibility(View.GONE);
			countryLayout.setVisibility(View.VISIBLE);
		}

		// check to see if country settings data has already been set
		if(DataManager.getSiteIDPreference(getActivity(),"USER_SITE_ID") != 0 && DataManager.getSiteIDPreference(getActivity(),"USER_SITE_ID") != -1){
			// Stored site ids start at 1 while array indexes start at 0, so a stored 5 selects
			// index 4.
			selected_country = DataManager.getIntegerPreference(this.getActivity(),"USER_SITE_ID") - 1;
		} else {
			// Stored values 0 or -1 count as unset, so the default site id 21 is saved and shown
			// as index 20, the last entry of COUNTRY_IMAGES.
			DataManager.setPreference(getActivity(), "USER_SITE_ID", 21);
			selected_country = 20;
		}

		TextView country_textView = (TextView)ret.findViewById(R.id.country_name_textview);
		ImageView imageView = (ImageView)ret.findViewById(R.id.country_flag_image);

		TextView bottom_country_textView = (TextView)ret.findViewById(R.id.bottom_country_name_textview);
		ImageView bottom_imageView = (ImageView)ret.findViewById(R.id.bottom_country_flag_image);

		// The top and bottom country rows show the same selection; the picker in onClick updates
		// both pairs together.
		country_textView.setText(countryNames[selected_country]);
		imageView.setImageResource(COUNTRY_IMAGES[selected_country]);

		bottom_country_textView.setText(countryNames[selected_country]);
		bottom_imageView.setImageResource(COUNTRY_IMAGES[selected_country]);
		
		return ret;
	}
	
	/**
	 * Slides the welcome banner down by the welcom_text_height dimension while the list moves down
	 * by the same amount, then plays both back. Each animation repeats once in REVERSE mode. The
	 * repeat listener adds a 3000 ms start offset to the reverse pass, so a full run is about 300
	 * + 3000 + 300 ms. getView() is used without a check, so the view must exist.
	 */
	private void doWelcomAnimation() {
		
		final View main = getView().findViewById(R.id.home_main);
		final View list = main.findViewById(R.id.home_main_list);
		final View welcomeBanner  = main.findViewById(R.id.home_welcome_banner);
		
		// getDimension returns pixels, which matches the ABSOLUTE translate type below.
		float delta = getActivity().getResources().getDimension(R.dimen.welcom_text_height);
		
		// Moves from -delta to 0 on the y axis, so the banner starts one banner height above its
		// place.
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,
				0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -delta, Animation.ABSOLUTE,
				0);
		anim.setDuration(300);
		anim.setFillAfter(true);
		// The fill settings keep the translated position applied outside the running time, so the
		// views do not snap back to their layout place between passes.
		anim.setFillEnabled(true);
		anim.setFillBefore(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				welcomeBanner.setVisibility(View.VISIBLE);				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Called when the forward pass ends and the reverse pass begins; the offset keeps
				// the banner fully shown for three seconds before it slides back.
				animation.setStartOffset(3000);
				animation.setDuration(300);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the animation drops the filled position, and GONE removes the banner
				// from the layout once it has slid away.
				welcomeBanner.clearAnimation();
				welcomeBanner.setVisibility(View.GONE);
			}
		});
		
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);

		
		// Moves the list from 0 to delta, pushing it down by exactly the banner's height so the
		// two stay aligned.
		TranslateAnimation animMainList = new TranslateAnimation(Animation.ABSOLUTE,
				0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
				delta);
		animMainList.setDuration(300);
		animMainList.setFillAfter(true);
		animMainList.setFillEnabled(true);
		animMainList.setFillBefore(true);
		animMainList.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				animation.setStartOffset(3000);
				animation.setDuration(300);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				main.clearAnimation();
			}
			
		});
		
		animMainList.setRepeatCount(1);
		animMainList.setRepeatMode(Animation.REVERSE);
		
		// Both animations start together with equal durations and offsets, which keeps the banner
		// and the list in step.
		list.startAnimation(animMainList);
		welcomeBanner.startAnimation(anim);


		
	}
	

	
	/**
	 * Plays the welcome animation on every start while a non-empty user name argument is present,
	 * so returning to the screen shows it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getView().invalidate();
		if( getArguments() != null && (!getArguments().getString(ARGS_USER, "").equals(""))) {
			doWelcomAnimation();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View ret = getView();
		ret.invalidate();
		if(ret != null) {
			PackageManager packageManager = getActivity()
	                .getPackageManager();
			try {
				packageManager.getPackageInfo("com.ebay.mobile",
				PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				
			}
		}
		
	}
	
	/**
	 * Single handler for the master switch and all checkboxes, dispatching on view id. The switch
	 * only stores NOTIFICATIONS_ENABLED and animates; it sends no request. Each checkbox case adds
	 * or removes its type, animates its overlay, sends the complete updated list and records an
	 * analytics event naming the setting and its new state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		case R.id.switch_notifications:
			DataManager.setPreference(getActivity(), 
					"NOTIFICATIONS_ENABLED",
					isChecked);
			final View animList = getView().findViewById(R.id.animated_section);
			
			View noNotificationLayout = getView().findViewById(R.id.no_notification_bottom_layout);
			View countryLayout = getView().findViewById(R.id.country_layout);
			View shopInEbayButton = getView().findViewById(R.id.shopIneBayButton);
			
			// Turning on hides the bottom layout at once and lets the show effect's end listener
			// bring back the country row. Turning off hides the country row, and also the shop
			// button unless it is GONE, before the hide effect runs.
			if(isChecked) {
				animList.startAnimation(showAnimationSet);
				noNotificationLayout.setVisibility(View.GONE);
			} else {
				animList.startAnimation(hideAnimationSet);
				countryLayout.setVisibility(View.INVISIBLE);
				if(shopInEbayButton.getVisibility() != View.GONE) {
					shopInEbayButton.setVisibility(View.INVISIBLE);
				}
			}
			
			break;
		case R.id.checkBox_WatchedItemEndingSoon:
			// Checked: add the type and fade its overlay out. Unchecked: remove the type and fade
			// the overlay back in. List.remove drops only the first matching entry.
			if(isChecked) {
				enabledNotifications.add(NotificationType.WatchedItemEndingSoon);
				fadeOutCheckbox(R.id.watch_item_overlay, R.id.watch_background_layout);
				
			} else {
				enabledNotifications.remove(NotificationType.WatchedItemEndingSoon);
				fadeInCheckbox(R.id.watch_item_overlay, R.id.watch_background_layout);

			}
			// Sends the whole list rather than just this change, so the server ends up with
			// exactly what the screen shows.
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Watched Item Ending Soon: "+isChecked);
			break;
		case R.id.checkBox_BidItemEndingSoon:

			if(isChecked) {
				enabledNotifications.add(NotificationType.BidItemEndingSoon);
				fadeOutCheckbox(R.id.bid_item_overlay, R.id.bid_item_background_layout);

				
			} else {
				enabledNotifications.remove(NotificationType.BidItemEndingSoon);
				fadeInCheckbox(R.id.bid_item_overlay, R.id.bid_item_background_layout);

			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Bid Item Ending Soon: "+isChecked);
			break;

		case R.id.checkBox_Outbid:
			if(isChecked) {
				enabledNotifications.add(NotificationType.Outbid);
				fadeOutCheckbox(R.id.outbid_overlay, R.id.outbid_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.Outbid);
				fadeInCheckbox(R.id.outbid_overlay, R.id.outbid_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Outbid: "+isChecked);
			break;
		case R.id.checkBox_ItemWon:
			if(isChecked) {
				enabledNotifications.add(NotificationType.ItemWon);
				fadeOutCheckbox(R.id.item_won_overlay, R.id.item_won_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.ItemWon);
				fadeInCheckbox(R.id.item_won_overlay, R.id.item_won_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Item Won: "+isChecked);
			break;
		case R.id.checkBox_ItemShipped:
			if(isChecked) {
				enabledNotifications.add(NotificationType.ItemShipped);
				fadeOutCheckbox(R.id.item_shipped_overlay, R.id.item_shipped_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.ItemShipped);
				fadeInCheckbox(R.id.item_shipped_overlay, R.id.item_shipped_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Item Shipped: "+isChecked);
			break;
		// This box maps to SavedSearchResult, and checkBox_OfferReceived below maps to
		// BestOfferPlaced, so checkbox ids and type names do not always match.
		case R.id.checkBox_NewItems:
			if(isChecked) {
				enabledNotifications.add(NotificationType.SavedSearchResult);
				fadeOutCheckbox(R.id.new_items_overlay, R.id.newly_listed_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.SavedSearchResult);
				fadeInCheckbox(R.id.new_items_overlay, R.id.newly_listed_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Newly Listed: "+isChecked);
			break;
		case R.id.checkBox_MyMessageseBayMessageHeader:
			if(isChecked) {
				enabledNotifications.add(NotificationType.MyMessageseBayMessageHeader);
				fadeOutCheckbox(R.id.message_received_overlay, R.id.message_received_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.MyMessageseBayMessageHeader);
				fadeInCheckbox(R.id.message_received_overlay, R.id.message_received_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: My Messages: "+isChecked);
			break;
		case R.id.checkBox_OfferReceived:
			if(isChecked) {
				enabledNotifications.add(NotificationType.BestOfferPlaced);
				fadeOutCheckbox(R.id.best_offer_overlay, R.id.best_offer_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.BestOfferPlaced);
				fadeInCheckbox(R.id.best_offer_overlay, R.id.best_offer_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Offers Received: "+isChecked);
			break;
		case R.id.checkBox_CounterOfferReceived:
			if(isChecked) {
				enabledNotifications.add(NotificationType.CounterOfferReceived);
				fadeOutCheckbox(R.id.counter_offer_overlay, R.id.counter_offer_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.CounterOfferReceived);
				fadeInCheckbox(R.id.counter_offer_overlay, R.id.counter_offer_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Counter Offer Received: "+isChecked);
			break;	
		case R.id.checkBox_OfferDeclined:
			if(isChecked) {
				enabledNotifications.add(NotificationType.OfferDeclined);
				fadeOutCheckbox(R.id.offer_declined_overlay, R.id.offer_declined_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.OfferDeclined);
				fadeInCheckbox(R.id.offer_declined_overlay, R.id.offer_declined_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Offer Declined: "+isChecked);
			break;
		case R.id.checkBox_BidReceived:
			if(isChecked) {
				enabledNotifications.add(NotificationType.BidReceived);
				fadeOutCheckbox(R.id.bid_received_overlay, R.id.bid_received_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.BidReceived);
				fadeInCheckbox(R.id.bid_received_overlay, R.id.bid_received_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Bid received: "+isChecked);
			break;
		case R.id.checkBox_ItemSold:
			if(isChecked) {
				enabledNotifications.add(NotificationType.ItemSold);
				fadeOutCheckbox(R.id.item_sold_overlay, R.id.item_sold_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.ItemSold);
				fadeInCheckbox(R.id.item_sold_overlay, R.id.item_sold_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Item Sold: "+isChecked);
			break;
		case R.id.checkBox_ItemPaid:
			if(isChecked) {
				enabledNotifications.add(NotificationType.ItemPaid);
				fadeOutCheckbox(R.id.item_paid_overlay, R.id.item_paid_background_layout);
			} else {
				enabledNotifications.remove(NotificationType.ItemPaid);
				fadeInCheckbox(R.id.item_paid_overlay, R.id.item_paid_background_layout);
			}
			setDeviceNotificationPreferences();
			((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Item paid: "+isChecked);
			break;
			
		}
		
	}
	
	/**
	 * Registers this device for the stored user by posting a SOAP activateUserOnDevice envelope.
	 * The envelope carries the user id, the push registration id stored under GCM_REGISTRATION_ID,
	 * and localized description and language strings. On success every NotificationType is turned
	 * on, the checkboxes are updated, and the full list is sent with
	 * setDeviceNotificationPreferences. Errors hide the progress overlay and show a dialog.
	 */
	private void activateUserOnDevice() {
		String username = DataManager.getUsernamePreference(
				getActivity(), "USER_ID");
		String postData = "<soap:Envelope " +
				"xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:ser=\"http://www.ebay.com/marketplace/mobile/v1/services\">" +
				"<soap:Header/><soap:Body><ser:activateUserOnDevice>" +
				"<ser:userid>" +
				username + 
				"</ser:userid>" +
				"<ser:deviceHandle>" +
				"<ser:deviceToken>" +
												DataManager.getStringPreference(getActivity(), "GCM_REGISTRATION_ID") +
												"</ser:deviceToken>" +
												"<ser:deviceType>C2DM</ser:deviceType>" +
							 					"<ser:clientID>AGLANCE_GCM</ser:clientID>" +
												"</ser:deviceHandle>" +
							 "<ser:description>" +  getString(com.ebay.glance.library.R.string.network_description) + "</ser:description>" +
							 "<ser:language>"  + getString(com.ebay.glance.library.R.string.network_language) + "</ser:language>" +
					   "</ser:activateUserOnDevice>" +
						 "</soap:Body>" +
						 "</soap:Envelope>";

		// Built with the stored token plus the operation and service names; NetworkManager queues
		// it and calls the listener when it finishes.
		NetworkRequest request = new NotificationRequest(DataManager.getToken(getActivity()),
				"activateUserOnDevice", "MobileDeviceNotificationService", getActivity());
		request.setPostData(postData);
		request.setResponseListener(new NetworkResponseListener() {
			// Set by cancel(); a response that arrives afterwards is ignored.
			private boolean cancelled = false;
			@Override
			public void receivedResponse(byte[] result) {
				if(cancelled) {
					cancelled = true;
					return;
				}
				// Decodes the body with the platform default charset before
				// NetworkManager.getError looks for an error in it.
				String res = new String(result);
				NetworkError error = NetworkManager.getError(res);
				// error 10003 is treated as success
				if(error != null && !(error.errorId.equals("10003")))  {
					// Stop progress and show error
					hideProgress();
					// getActivity() is null once the fragment is detached, so no dialog is shown
					// in that case.
					if(getActivity() != null) {
						DialogManager.showError(getActivity(), error.message);
					}
				} else {

					// A fresh list holding every type in enum order replaces whatever was there.
					enabledNotifications = new ArrayList<NotificationType>
					(NotificationType.values().length);
					for(NotificationType type: NotificationType.values()) {
						enabledNotifications.add(type);
					}

					// check all boxes
					setCheckedBoxes();

					setDeviceNotificationPreferences();

					((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Initial Activation");
				}

			}

			@Override
			public void failedWithStatus(StatusLine status) {
				// Stop progress and show error
				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), status.getReasonPhrase());
				}

			}

			@Override
			public void failedWithException(Exception e) {
				// Stop progress and show error

				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), getActivity().getString(com.ebay.glance.library.R.string.network_exception));
				}

			}

			@Override
			public void cancel() {
				cancelled = true;

			}
		});

		NetworkManager.getNetworkManager().queueNetworkRequest(request);
	}
	
	/**
	 * Sends the full set of enabled types as one SOAP setDeviceNotificationPreferences call. Each
	 * type becomes a preference element with its event code, and the two ending-soon types also
	 * carry a TimeLeft property with the stored minutes. An empty list sends an empty preferences
	 * element. An HTTP status failure shows the reason and reloads the server's preferences.
	 */
	private void setDeviceNotificationPreferences() {
		String username = DataManager.getUsernamePreference(
				getActivity(), "USER_ID");
		String postData = "<soap:Envelope " +
				"xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:ser=\"http://www.ebay.com/marketplace/mobile/v1/services\">" +
				"<soap:Header/><soap:Body><ser:setDeviceNotificationPreferences>" +
				"<ser:userid>" +
				username + 
				"</ser:userid>" +
				"<ser:deviceHandle>" +
				"<ser:deviceToken>" +
												DataManager.getStringPreference(getActivity(), "GCM_REGISTRATION_ID") +
												"</ser:deviceToken>" +
												"<ser:deviceType>C2DM</ser:deviceType>" +
							 					"<ser:clientID>AGLANCE_GCM</ser:clientID>" +
												"</ser:deviceHandle>" +
							 "<ser:description>" +  getString(com.ebay.glance.library.R.string.network_description) + "</ser:description>" +
							 "<ser:language>"  + getString(com.ebay.glance.library.R.string.network_language) + "</ser:language>" +
							 "<ser:preferences>";
							 
		// Example: with only WatchedItemEndingSoon enabled and WATCHED_ENDING_TIME at 30, the loop
		// adds one preference holding that type's code and a TimeLeft property whose value is 30.
		for(NotificationType type: enabledNotifications) {
			postData += "<ser:preference><ser:notificationEventTypeCode>" + NotificationType.valueFromType(type)
						+ "</ser:notificationEventTypeCode>";
			if(type == NotificationType.WatchedItemEndingSoon) {
				int minutes = DataManager.getIntegerPreference(getActivity(), "WATCHED_ENDING_TIME");
				postData += ("<ser:properties>"
						+ "<ser:name>TimeLeft</ser:name>"
						+ "<ser:value>" + minutes + "</ser:value>" + "</ser:properties>");
			} else if (type == NotificationType.BidItemEndingSoon) {
				int minutes = DataManager.getIntegerPreference(getActivity(), "BID_ENDING_TIME");

				postData += ("<ser:properties>"
						+ "<ser:name>TimeLeft</ser:name>"
						+ "<ser:value>" + minutes + "</ser:value>" + "</ser:properties>");
			}

			postData += "</ser:preference>";
		}
		
		postData += "</ser:preferences></ser:setDeviceNotificationPreferences></soap:Body></soap:Envelope>";
	
		NetworkRequest request = new NotificationRequest(DataManager.getToken(getActivity()),
				"setDeviceNotificationPreferences", "MobileDeviceNotificationService", getActivity());
		request.setPostData(postData);
		request.setResponseListener(new NetworkResponseListener() {
			private boolean cancelled = false;
			@Override
			public void receivedResponse(byte[] result) {
				if(cancelled) {
					cancelled = false;
					return;
				}
				String res = new String(result);
				NetworkError error = NetworkManager.getError(res);
				if(error != null)  {
					// Stop progress and show error
					hideProgress();
					if(getActivity() != null) {
						DialogManager.showError(getActivity(), error.message);
					}
				} else {
					// Stop progress and succeed here
					hideProgress();
					// Clearing the flag makes the next onCreateView fetch preferences instead of
					// activating with defaults again.
					DataManager.setPreference(getActivity(), "SET_DEFAULT_NOTIFICATIONS", false);
				}

			}

			@Override
			public void failedWithStatus(StatusLine status) {
				// Stop progress and show error
				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), status.getReasonPhrase());
				}

				// Reading the server's choices again rebuilds enabledNotifications and the
				// checkboxes from what the server holds, undoing the local change that failed to
				// save.
				getDeviceNotificationPreferences();

			}

			@Override
			public void failedWithException(Exception e) {
				// Stop progress and show error

				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), getActivity().getString(com.ebay.glance.library.R.string.network_exception));
				}

			}

			@Override
			public void cancel() {
				cancelled = true;

			}
		});

		NetworkManager.getNetworkManager().queueNetworkRequest(request);
	}
	
	/**
	 * Asks the server for the preferences it holds for this user and device, using the same
	 * envelope fields as activation. A response without an error goes to parsePreferences, which
	 * rebuilds enabledNotifications, stores the ending times and refreshes the checkboxes. Errors
	 * hide the overlay and show a dialog.
	 */
	private void getDeviceNotificationPreferences() {

		String username = DataManager.getUsernamePreference(
				getActivity(), "USER_ID");
		String postData = "<soap:Envelope " +
				"xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" " +
				"xmlns:ser=\"http://www.ebay.com/marketplace/mobile/v1/services\">" +
				"<soap:Header/><soap:Body><ser:getDeviceNotificationPreferences>" +
				"<ser:userid>" +
				username + 
				"</ser:userid>" +
				"<ser:deviceHandle>" +
												"<ser:deviceToken>" +
																DataManager.getStringPreference(getActivity(), "GCM_REGISTRATION_ID") +
																"</ser:deviceToken>" +
																"<ser:deviceType>C2DM</ser:deviceType>" +
											 					"<ser:clientID>AGLANCE_GCM</ser:clientID>" +
																"</ser:deviceHandle>" +
											 "<ser:description>" +  getString(com.ebay.glance.library.R.string.network_description) + "</ser:description>" +
											 "<ser:language>"  + getString(com.ebay.glance.library.R.string.network_language) + "</ser:language>" + 
						 "</ser:getDeviceNotificationPreferences>" +
						 "</soap:Body>" +
						 "</soap:Envelope>";

		NetworkRequest request = new NotificationRequest(DataManager.getToken(getActivity()),
				"getDeviceNotificationPreferences", "MobileDeviceNotificationService", getActivity());
		request.setPostData(postData);
		request.setResponseListener(new NetworkResponseListener() {
			private boolean cancelled = false;
			@Override
			public void receivedResponse(byte[] result) {
				if(cancelled) {
					cancelled = false;
					return;
				}
				String res = new String(result);
				NetworkError error = NetworkManager.getError(res);
				if(error != null)  {
					// Stop progress and show error
					hideProgress();
					if(getActivity() != null) {
						DialogManager.showError(getActivity(), error.message);
					}
				} else {
					parsePreferences(res);
				}
			}

			@Override
			public void failedWithStatus(StatusLine status) {
				// Stop progress and show error
				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), status.getReasonPhrase());
				}
			}

			@Override
			public void failedWithException(Exception e) {
				// Stop progress and show error

				hideProgress();
				if(getActivity() != null) {
					DialogManager.showError(getActivity(), getActivity().getString(com.ebay.glance.library.R.string.network_exception));
				}

			}

			@Override
			public void cancel() {
				cancelled = true;
			}
		});

		NetworkManager.getNetworkManager().queueNetworkRequest(request);
	}
	
	/**
	 * Mirrors enabledNotifications onto the screen on the UI thread. First every box is unchecked
	 * with its overlay shown, then the box for each enabled type is checked with its overlay
	 * hidden, and finally the progress overlay is removed. Does nothing when the fragment has no
	 * activity.
	 */
	private void setCheckedBoxes() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A response that arrives after the view is gone is skipped; onCreateView
					// loads again.
					View ret = getView();
					if(ret == null) {
						return;
					}
					// clear all check boxes
					for(NotificationType type: NotificationType.values()) {
						CheckBox checkBox = (CheckBox) ret.findViewById(NotificationType.idFromType(type));
						// The listener is detached while the state is set, so these programmatic
						// changes do not run onCheckedChanged. That handler would edit
						// enabledNotifications while it is being iterated and send a request for
						// each box.
						checkBox.setOnCheckedChangeListener(null);
						checkBox.setChecked(false);
						checkBox.setOnCheckedChangeListener(HomeFragment.this);
						View overlay = ret.findViewById(NotificationType.overlayIdFromType(type));
						// Visibility is set directly here, with no fade.
						overlay.setVisibility(View.VISIBLE);
					}

					// check boxes for enabled notifications
					for(NotificationType type: enabledNotifications) {
						CheckBox checkBox = (CheckBox) ret.findViewById(NotificationType.idFromType(type));
						checkBox.setOnCheckedChangeListener(null);
						checkBox.setChecked(true);
						checkBox.setOnCheckedChangeListener(HomeFragment.this);
						View overlay = ret.findViewById(NotificationType.overlayIdFromType(type));
						overlay.setVisibility(View.GONE);
					}
					hideProgress();
				}
			});
		}
	}
	
	private void showProgress() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(getView() != null) {
						getView().findViewById(R.id.layout_overlay).setVisibility(View.VISIBLE);						
					}
				}
			});
		}
	}

	/**
	 * Posts to the UI thread so network callbacks on any thread can call it; it is skipped when
	 * the fragment is detached or has no view.
	 */
	private void hideProgress() {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(getView() != null) {
						getView().findViewById(R.id.layout_overlay).setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Scans the response with a namespace-aware pull parser, so getName() returns local names such
	 * as preferences without the ser: prefix. It finds the first preferences start tag and hands
	 * each notificationEventTypeCode start tag inside it to addPreference. An exception hides the
	 * overlay and shows its text in a dialog, yet setCheckedBoxes still runs with whatever types
	 * were read.
	 */
	private void parsePreferences(String result) {
		
		// Reset the list so that items are not added twice
		enabledNotifications = new ArrayList<NotificationType>
		(NotificationType.values().length);
		
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(result));
			int eventType = xpp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					if(xpp.getName().equals("preferences")) {
						xpp.next();
						// getName() is null on text events, so this walk stops at the closing
						// preferences tag or at the first text event between tags. The response is
						// therefore expected to have no whitespace between elements.
						while(xpp.getName() != null && 
								!xpp.getName().equals("preferences")) {
							if(xpp.getName().equals("notificationEventTypeCode")) {
								addPreference(xpp);
							}
							xpp.next();
						}
						// Only the first preferences element is read.
						break;
					}
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			hideProgress();
			if(getActivity() != null) {
				DialogManager.showError(getActivity(), e.toString());
			}
		}
		setCheckedBoxes();
	}
	
	/**
	 * Called on a notificationEventTypeCode start tag. It moves one event to the tag's text and
	 * maps that text with NotificationType.typeFromValue. A known type is added, and for the two
	 * ending-soon types the TimeLeft value that follows is read with getTime and stored as a
	 * preference.
	 */
	private void addPreference(XmlPullParser xpp) throws Exception {
		xpp.next();
		String typeCode = xpp.getText();
		if(typeCode != null) {
			// unknown notification codes are skipped
			NotificationType type = NotificationType.typeFromValue(typeCode);
			if(type != null) {
				enabledNotifications.add(type);
				if(type == NotificationType.BidItemEndingSoon) {
					DataManager.setPreference(getActivity(),
							"BID_ENDING_TIME", getTime(xpp));
				} else if (type == NotificationType.WatchedItemEndingSoon) {
					DataManager.setPreference(getActivity(),
							"WATCHED_ENDING_TIME", getTime(xpp));

				}
			}
		}
		
	}
	
	/**
	 * Advances exactly seven parser events and reads the text there as minutes, so it depends on
	 * the properties, name and value elements following the type code with nothing between them.
	 * Null, blank or non-numeric text leaves the default of 15. For example, " 30 " becomes 30
	 * after trim.
	 */
	private int getTime(XmlPullParser xpp) throws Exception {
		xpp.next(); // property
		xpp.next(); // name
		xpp.next(); // text
		xpp.next(); // /name
		xpp.next(); // value
		xpp.next(); // text
		xpp.next(); // /value
		String intVal = xpp.getText();
		int ret = 15;
		try {
			ret = Integer.parseInt(intVal.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Dispatches each clickable view by id. The two time labels open single-choice dialogs, the
	 * shop buttons launch the installed app, the country rows open the picker, and the install
	 * button opens the store page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_WatchedItemEndingSoon:
				// binarySearch gives the index of the stored minutes in TIME_VALUES, which
				// preselects that row; for example, 15 gives index 2.
				int watchedTimeIndex = Arrays.binarySearch(TIME_VALUES, DataManager.getIntegerPreference(getActivity(), "WATCHED_ENDING_TIME"));
				new AlertDialog.Builder(getActivity())
						.setTitle(com.ebay.glance.library.R.string.time_remaining)
						.setSingleChoiceItems(com.ebay.glance.library.R.array.ending_times, watchedTimeIndex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The chosen row maps straight to minutes, for example row 4 to
								// 60, which then reads as "1 hour". The value is saved before
								// setDeviceNotificationPreferences runs, because that method reads
								// the time from preferences.
								int minutesTime = TIME_VALUES[which];
								DataManager.setPreference(getActivity(), "WATCHED_ENDING_TIME", minutesTime);
								TextView textView = (TextView) getView().findViewById(R.id.textView_WatchedItemEndingSoon);
								if (minutesTime == 60) {
									textView.setText("1 " + getString(com.ebay.glance.library.R.string.hour));
								} else {
									textView.setText(minutesTime + " " + getString(com.ebay.glance.library.R.string.minutes));
								}
								dialog.dismiss();
								setDeviceNotificationPreferences();
								((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Watched Item Minutes: "+minutesTime);
							}
						})
						.setNegativeButton(com.ebay.glance.library.R.string.cancel, null)
						.create().show();

				break;
			case R.id.textView_BidItemEndingSoon:
				int bidTimeIndex = Arrays.binarySearch(TIME_VALUES, DataManager.getIntegerPreference(getActivity(), "BID_ENDING_TIME"));
				new AlertDialog.Builder(getActivity())
						.setTitle(com.ebay.glance.library.R.string.time_remaining)
						.setSingleChoiceItems(com.ebay.glance.library.R.array.ending_times, bidTimeIndex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								int minutesTime = TIME_VALUES[which];
								DataManager.setPreference(getActivity(), "BID_ENDING_TIME", minutesTime);
								TextView textView = (TextView) getView().findViewById(R.id.textView_BidItemEndingSoon);
								if (minutesTime == 60) {
									textView.setText("1 " + getString(com.ebay.glance.library.R.string.hour));
								} else {
									textView.setText(minutesTime + " " + getString(com.ebay.glance.library.R.string.minutes));
								}
								dialog.dismiss();
								setDeviceNotificationPreferences();
								((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Settings Changed: Bid Item Minutes: "+minutesTime);
							}
						})
						.setNegativeButton(com.ebay.glance.library.R.string.cancel, null)
						.create().show();

				break;

			case R.id.shopIneBayButton:
			case R.id.bottomShopIneBayButton:
				// getLaunchIntentForPackage returns null when the package is missing or has no
				// launch activity. These buttons are wired only when onCreateView found the
				// package.
				Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.ebay.mobile");
				startActivity(intent);
				break;
			case R.id.country_change:
			case R.id.bottom_country_change:
				// create new custom view
				View lv = getActivity().getLayoutInflater().inflate(R.layout.country_picker_title,null);
				
				new AlertDialog.Builder(getActivity())
				.setCustomTitle(lv)
					.setAdapter(countryAdapter, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TextView ct = (TextView)getView().findViewById(R.id.country_name_textview);
							ImageView iv = (ImageView)getView().findViewById(R.id.country_flag_image);
							
							ct.setText(countryNames[which]);
							iv.setImageResource(COUNTRY_IMAGES[which]);
							
							TextView bct = (TextView)getView().findViewById(R.id.bottom_country_name_textview);
							ImageView biv = (ImageView)getView().findViewById(R.id.bottom_country_flag_image);
							
							bct.setText(countryNames[which]);
							biv.setImageResource(COUNTRY_IMAGES[which]);
							
							// Stored as the one-based site id: picking row 0 saves 1, which
							// onCreateView turns back into index 0.
							DataManager.setPreference(getActivity(), "USER_SITE_ID", (which + 1));
						}

					}).create().show();
				break;
			case R.id.install_banner_button:
				((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Go To eBay PlayStore");
				// Opens the store listing through a market: URI; onActivityResult checks the
				// installation again when this activity returns.
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ebay.mobile"));
				startActivityForResult(webIntent, DOWNLOAD_APPLICATION_REQUEST_CODE);
				break;
		}

	}
	
	/**
	 * Handles only the store request code. On return it repeats the package lookup and, if the app
	 * is now present, removes the install banner; other codes go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == DOWNLOAD_APPLICATION_REQUEST_CODE) {
			PackageManager pm = getActivity().getPackageManager();
			boolean installed = false;
			try {
				pm.getPackageInfo("com.ebay.mobile", PackageManager.GET_ACTIVITIES);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {}
			
			if(installed) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getView().findViewById(R.id.app_install_layout).setVisibility(View.GONE);
					}
				});

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Makes the overlay visible and restarts fadeOutAnimation on it, so it fades from opaque to
	 * clear and, because of fillAfter, stays clear. clearAnimation first stops any fade still
	 * running on that overlay.
	 */
	public void fadeOutCheckbox(int overlayId, int backImageId) {
		View overlay = getView().findViewById(overlayId);
		
		overlay.setVisibility(View.VISIBLE);
		overlay.clearAnimation();
		overlay.startAnimation(fadeOutAnimation);			
	}
	
	/**
	 * Opposite of fadeOutCheckbox: the overlay fades from clear to opaque over 500 ms and holds at
	 * full opacity.
	 */
	public void fadeInCheckbox(int overlayId, int backImageId) {
		View overlay = getView().findViewById(overlayId);
		
		overlay.setVisibility(View.VISIBLE);
		overlay.clearAnimation();
		overlay.startAnimation(fadeInAnimation);

	}
	

	
}
