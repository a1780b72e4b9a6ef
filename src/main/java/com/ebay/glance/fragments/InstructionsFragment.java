/*
 * Shows the bundled EULA page with a version label, and turns on a header back button on the
 * hosting activity for as long as the page is shown. Clicking that button or the header image, or
 * a system back, hides the button and detaches the header listeners. The click path then also asks
 * the activity to go back.
 */
package com.ebay.glance.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ebay.glance.BackPressedListener;
import com.ebay.glance.s2handset.R;

public class InstructionsFragment extends Fragment implements OnClickListener, BackPressedListener
{	
	/**
	 * Argument key under which the version string survives recreation.
	 */
	private static final String ARGS_VERSION = "ARGS_VERSION";

	String versionNum;

	/** The framework recreates the screen through this one; the version stays in its arguments. */
	public InstructionsFragment()
	{
	}

	public InstructionsFragment(String version)
	{
		Bundle args = new Bundle();
		args.putString(ARGS_VERSION, version);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.instructions_fragment, container, false);
		// These header views belong to the activity, not this fragment, so they keep these changes
		// until onClick or SystemBackPressed undoes them.
		getActivity().findViewById(R.id.header_button).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_button).setOnClickListener(this);
		getActivity().findViewById(R.id.header_image).setOnClickListener(this);
		getActivity().findViewById(R.id.textView_Title).setOnClickListener(this);
		WebView webView = (WebView)view.findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/eBay_EULA.htm");
		TextView versionString = (TextView)view.findViewById(R.id.version_textview);
		// Needs arguments set the way the one-argument constructor sets them; the no-argument
		// constructor alone leaves getArguments() null.
		versionNum = getArguments().getString(ARGS_VERSION);
		versionString.setText("v"+versionNum);
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.header_button:
			case R.id.header_image:
				getActivity().findViewById(R.id.header_button).setVisibility(View.GONE);
				getActivity().findViewById(R.id.header_button).setOnClickListener(null);
				getActivity().findViewById(R.id.header_image).setOnClickListener(null);
				getActivity().findViewById(R.id.textView_Title).setOnClickListener(null);
				getActivity().onBackPressed();
				break;
		}
	}

	@Override
	public boolean SystemBackPressed()
	{
		if (getActivity() != null)
		{
			getActivity().findViewById(R.id.header_button).setVisibility(View.GONE);
			getActivity().findViewById(R.id.header_button).setOnClickListener(null);
			getActivity().findViewById(R.id.header_image).setOnClickListener(null);
			getActivity().findViewById(R.id.textView_Title).setOnClickListener(null);
		}
		
		// Returns false in every case, after the same header reset as the click path but without
		// calling onBackPressed.
		return false;
	}

}
