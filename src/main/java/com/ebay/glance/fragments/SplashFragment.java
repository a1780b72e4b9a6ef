/*
 * Hides the activity's title bar, shows the splash layout, and on a background task waits on the
 * message provider connection before choosing the first screen. Without an accepted EULA, or with
 * no stored token, it opens sign-in; otherwise it opens home.
 */
package com.ebay.glance.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.glance.MainHandsetActivity;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.s2handset.R;

public class SplashFragment extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View titlebarlayout = getActivity().findViewById(R.id.title_bar_layout);
		titlebarlayout.setVisibility(View.GONE);
		View view = inflater.inflate(R.layout.splash_fragment, container, false);
		new AsyncTask<Object, Object, Object>(){

			@Override
			protected Object doInBackground(Object... params)
			{
				// A fragment that is already detached gets null here, and then nothing is done.
				Activity activity = getActivity();
				if (activity != null)
				{
					try
					{
						MessageProvider.ensureConnected(activity, 5000L);
					}
					catch (Exception e)
					{
						// A failed connection attempt is only printed; the screen choice below
						// still runs.
						e.printStackTrace();
					}
					
					boolean hasUserAccepted = DataManager.getBooleanPreference(activity, "EULA_ACCEPTED");
					if (!hasUserAccepted)
					{
						((MainHandsetActivity)activity).gotoSignInFragment();
					}
					else
					{
						String token = DataManager.getToken(activity);					
						if (token == null)
							((MainHandsetActivity)activity).gotoSignInFragment();
						else
							((MainHandsetActivity)activity).gotoHomeFragment("");
					}
				}
				
				return null;
			}
			
		}.execute(null, null);
		
		return view;
	}

}
