/*
 * Shows the bundled EULA page in a WebView and keeps a stack of visited pages, so the back key
 * steps back through followed links before leaving. The Agree and Cancel buttons appear once a
 * page finishes loading. Agree records acceptance and then, off the main thread, sends the user to
 * sign-in when no token is stored, or to the home screen otherwise. Cancel finishes the activity.
 */
package com.ebay.glance.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ebay.glance.BackPressedListener;
import com.ebay.glance.MainHandsetActivity;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.s2handset.R;

import java.util.ArrayList;

public class EULAFragment extends Fragment implements OnClickListener, BackPressedListener
{
	/**
	 * Pages left by following links, newest last; SystemBackPressed pops from the end.
	 */
	ArrayList<String> previousUrls = new ArrayList<String>();
	WebView webView;
	String currentUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.eula_fragment, container, false);
		webView = (WebView)view.findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/eBay_EULA.htm");
		currentUrl = "file:///android_asset/eBay_EULA.htm";
		webView.setScrollContainer(true);
		webView.setWebViewClient(new LoadClient());
		view.findViewById(R.id.buttonCancel).setOnClickListener(this);
		view.findViewById(R.id.buttonAgree).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.buttonCancel:
			getActivity().finish();
			break;
		case R.id.buttonAgree:
			DataManager.setPreference(getActivity(), "EULA_ACCEPTED", true);
			new AsyncTask<Object, Object, Object>(){
				@Override
				protected Object doInBackground(Object... params) {
					
					String token = DataManager.getToken(getActivity());					
					if (token == null)
						((MainHandsetActivity)getActivity()).gotoSignInFragment();
					else
						((MainHandsetActivity)getActivity()).gotoHomeFragment("");
					
					return null;
				}
				
			}.execute(null, null);

			break;
		}

	}

	@Override
	public boolean SystemBackPressed()
	{
		if (previousUrls.size() > 0)
		{
			currentUrl = previousUrls.remove(previousUrls.size() - 1);
			webView.loadUrl(currentUrl);
			webView.scrollTo(0, 0);
		}
		else
		{
			((MainHandsetActivity)getActivity()).gotoSignInFragment();
		}

		// Both branches return true, whether a page was popped or sign-in was opened.
		return true;
	}

	private class LoadClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					getView().findViewById(R.id.eulaButtons).setVisibility(View.VISIBLE);					
				}});

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Pushes the page being left before recording the new one; returning false lets the
			// WebView load the link itself. For example, going from the EULA to page A and then
			// pressing back pops the EULA and reloads it.
			previousUrls.add(currentUrl);
			currentUrl = url;
			return false;
		}
	}
}
