/*
 * Sends the typed user name and password as a SOAP authenticate request through the network
 * manager, and reacts to the answer as the request's listener. A static flag blocks a second
 * sign-in while one is pending, and an overlay covers the form until an answer arrives. On success
 * the stored user id is sent on through the message provider, and the token cut from the reply is
 * saved and read back. Only if the read-back matches does the user go home and an address book
 * request start.
 */
package com.ebay.glance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ebay.glance.DialogManager;
import com.ebay.glance.MainHandsetActivity;
import com.ebay.glance.data.DataManager;
import com.ebay.glance.data.MessageProvider;
import com.ebay.glance.handlers.WatchRequestHandler;
import com.ebay.glance.library.MessageId;
import com.ebay.glance.networking.NetworkError;
import com.ebay.glance.networking.NetworkManager;
import com.ebay.glance.networking.NetworkResponseListener;
import com.ebay.glance.networking.requests.AuthenticationRequest;
import com.ebay.glance.networking.requests.NetworkRequest;
import com.ebay.glance.s2handset.R;

import org.apache.http.StatusLine;

public class EbaySignInFragment extends Fragment implements OnClickListener, NetworkResponseListener
{
	private boolean userCancelledSignIn = false;
	/**
	 * Static, so the guard holds across fragment instances; every listener callback below clears
	 * it.
	 */
	public static boolean isSigningIn = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.ebay_signin_fragment, container, false);

		view.findViewById(R.id.button_signIn).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.button_signIn:
			if (!isSigningIn)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				EditText editText_User = ((EditText) getView().findViewById(R.id.editText_User));
				EditText editText_Pass = ((EditText) getView().findViewById(R.id.editText_Pass));
				// Both fields' windows are asked to hide the keyboard before the request goes out.
				imm.hideSoftInputFromWindow(editText_User.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(editText_Pass.getWindowToken(), 0);	
				signIn(editText_User.getText().toString(),  editText_Pass.getText().toString());
				// The fields are cleared only after their text has been passed to signIn.
				editText_User.setText("");
				editText_Pass.setText("");
			}
			break;
		}
	}

	private final void signIn(String user, String password)
	{
		((MainHandsetActivity)getActivity()).localyticsSession.tagEvent("Authenticate");
		setOverlayVisibility(View.VISIBLE);
		// Saved before the request so that receivedResponse can read the same name back and send
		// it on.
		DataManager.setUsernamePreference(getActivity(), "USER_ID", user);
		isSigningIn = true;

		// credentials are escaped so they cannot alter the SOAP envelope
		String postData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:ser=\"http://www.ebay.com/marketplace/security/v1/services\" xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><ser:authenticateRequest><ser:credentials><ser:userId>"
				+ TextUtils.htmlEncode(user)
				+ "</ser:userId><ser:password>"
				+ TextUtils.htmlEncode(password)
				+ "</ser:password><ser:type>PASSWORD</ser:type><ser:domain>EBAYUSER</ser:domain></ser:credentials><ser:options><ser:tokenType>SHORT</ser:tokenType></ser:options></ser:authenticateRequest></soap:Body></soap:Envelope>";

		// This fragment is set as the listener, so the callbacks below receive the outcome.
		NetworkRequest req = new AuthenticationRequest(DataManager.getToken(getActivity()),"authenticate", "UserAuthenticationService", getActivity());
		req.setPostData(postData);
		req.setResponseListener(this);
		NetworkManager.getNetworkManager().queueNetworkRequest(req);
	}

	/**
	 * The overlay blocks the form while sign-in runs; callers may be on the network thread. Help
	 * opened over the form takes its view away; an answer that comes then has no overlay to change.
	 */
	private void setOverlayVisibility(final int visibility)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (getView() != null)
					getView().findViewById(R.id.layout_overlay).setVisibility(visibility);
			}
		});
	}

	@Override
	public void failedWithStatus(StatusLine errorStatus)
	{
		isSigningIn = false;
		// A screen that was turned or closed while waiting has no activity left; its answer is
		// dropped, and the new screen signs in afresh.
		if (getActivity() == null)
			return;
		setOverlayVisibility(View.GONE);
		// The HTTP reason phrase is shown as the message.
		DialogManager.showError(getActivity(), errorStatus.getReasonPhrase());
	}

	@Override
	public void failedWithException(Exception exception)
	{		
		isSigningIn = false;
		if (getActivity() == null)
			return;
		DialogManager.showFatalError(getActivity(), com.ebay.glance.library.R.string.network_exception);		
	}

	@Override
	public void cancel()
	{
		// Marks the pending answer for dropping; receivedResponse clears the mark when the answer
		// arrives.
		userCancelledSignIn = true;
		isSigningIn = false;
	}

	@Override
	public void receivedResponse(byte[] response)
	{
		isSigningIn = false;
		// A cancelled request's late response is dropped once and the flag is reset; an answer to
		// a screen that was turned or closed is dropped too.
		if (userCancelledSignIn)
		{
			userCancelledSignIn = false;
		}
		else if (getActivity() != null)
		{
			// Decoded with the platform default charset.
			String xml = new String(response);
			NetworkError error = NetworkManager.getError(xml);

			// An error found in the reply hides the overlay and shows its message; the stored
			// token is left as it was.
			if (error != null)
			{
				setOverlayVisibility(View.GONE);
				DialogManager.showError(getActivity(),error.message);
			}
			else
			{
				String registered_user_id = DataManager.getUsernamePreference(getActivity(), "USER_ID");
				MessageProvider.sendPayload(getActivity(), MessageId.USER_ID, registered_user_id, false);

				setOverlayVisibility(View.GONE);
				// Takes the text between the first <token> and </token>. For
				// "<a><token>XYZ</token>" the start is 3 + 7 = 10 and the end is 13, giving "XYZ".
				String token = xml.substring(xml.indexOf("<token>") + "<token>".length(), xml.indexOf("</token>"));
				DataManager.saveToken(getActivity(), token);
				// Reading the token back checks that the save took; on a mismatch an error is
				// shown and no navigation happens.
				final String storedToken = DataManager.getToken(getActivity());
				
				if(!storedToken.equals(token)){
					DialogManager.showError(getActivity(), getString(com.ebay.glance.library.R.string.bad_token_saved));
				}
				else
				{
				    // Only reached when the saved token matches the one received.
				    DataManager.setPreference(getActivity(), "SET_DEFAULT_NOTIFICATIONS", true);				    
					((MainHandsetActivity)getActivity()).gotoHomeFragment("");
					new WatchRequestHandler().getAddressBookRequest(getActivity());
					
				}


			}
		}
	}

}
