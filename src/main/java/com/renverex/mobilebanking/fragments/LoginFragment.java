/*
 * Runs the login screen: it builds the form, hides or wires optional buttons from boolean
 * resources, and on a login click checks that both fields are filled before picking one of three
 * authentication paths. With SSO configured, it first fetches an access token and then calls
 * authenticateSSO; otherwise it sends either a fresh login or a login with a stored bypass token.
 * The shared PreferencesHelper keys "lastUsername" and "bypassToken" decide which of these two is
 * used. The success handlers read the username and password back from the text fields, so the
 * fields must still hold them when a response arrives. Results go to AuthorizationActivity as
 * loading state, dialogs, a SecurityQuestionFragment or the accounts screen.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.activities.CardRegistrationActivity;
import com.renverex.mobilebanking.activities.ResetPasswordActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.PreferencesHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.AuthenticateUsingSecurityQuestionBypass;
import com.renverex.mobilebanking.models.DataTypes.SecurityQuestion;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	/**
	 * Kept as fields because the success handlers read them after the request returns, not only
	 * the click handler.
	 */
	private EditText mEditTextForUsername;
	private EditText mEditTextForPassword;
	/**
	 * Holds "lastUsername" and "bypassToken", which persist between logins and steer the choice of
	 * request in handleLoginButtonClick.
	 */
	private PreferencesHelper mPreferencesHelper;
	/**
	 * Set in onCreateView, so no send method may be called before the view is created.
	 */
	private RequestManager mRequestManager;

	/**
	 * Creates the view that contains all the UI for logging in and sets up the listeners
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		FontHelper.setRobotoFont(getActivity(), view);

		// Start button listeners
		Button loginButton = (Button) view.findViewById(R.id.login_button_for_login);
		com.renverex.mobilebanking.widget.Button register = (com.renverex.mobilebanking.widget.Button) view.findViewById(R.id.register);
		com.renverex.mobilebanking.widget.Button getCard = (com.renverex.mobilebanking.widget.Button) view.findViewById(R.id.get_card);
		ImageButton forgotPasswordButton = (ImageButton) view.findViewById(R.id.login_button_for_forgot_password);		
		final ImageButton clearUsernameButton = (ImageButton) view.findViewById(R.id.login_button_for_clear);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleLoginButtonClick();
			}
		});

		// Each optional button follows the same rule: when its feature flag is false it is hidden
		// and never gets a listener, so no click can reach its target.
		if(!getActivity().getResources().getBoolean(R.bool.program_features_reset_password)) {
			forgotPasswordButton.setVisibility(View.GONE);
		}
		else {
			forgotPasswordButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LoginFragment.this.getActivity(), ResetPasswordActivity.class);
					startActivity(i);
				}
			});
		}
		if(!getActivity().getResources().getBoolean(R.bool.program_features_registration)) {
			register.setVisibility(View.GONE);
		}
		else {
			register.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LoginFragment.this.getActivity(), CardRegistrationActivity.class);
					startActivity(i);
				}
			});
		}
		if(!getActivity().getResources().getBoolean(R.bool.program_features_enrollment)) {
			getCard.setVisibility(View.GONE);
		}
		else {
			getCard.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The enrollment URL is opened through ACTION_VIEW, so whichever app handles
					// that URI shows it, outside this activity.
					String url = getString(R.string.program_features_mobile_enrollment_url);
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				}
			});
		}
		
		clearUsernameButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClearButtonClick();
			}
		});

		mEditTextForUsername = (EditText) view.findViewById(R.id.login_edit_text_for_username);
		mEditTextForPassword = (EditText) view.findViewById(R.id.login_edit_text_for_password);
		mPreferencesHelper = new PreferencesHelper(getActivity());
		// Prefills the last username that authenticated; handleLoginButtonClick later compares the
		// typed name against this same stored value.
		String lastUsername = mPreferencesHelper.getString("lastUsername");
		mEditTextForUsername.setText(lastUsername);
		// Looked up by a custom service name on the application context, so every screen shares
		// the same manager instance.
		mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
		
		// Only show the clear button while the username field has focus
		mEditTextForUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button is only visible while the username field has focus, so a clear
				// can only happen while the user is editing that field.
				if(hasFocus)
					clearUsernameButton.setVisibility(View.VISIBLE);
				else
					clearUsernameButton.setVisibility(View.GONE);
			}
		});
		
		return view;
	}

	/**
	 * Calls the RequestManager to send an authentication request
	 */
	public void sendAuthenticationRequest(String username, String password) {
		// The callbacks drive the activity's spinner: onStart shows it and onFinish hides it. Each
		// failure also clears the password, so a retry needs it typed again.
		mRequestManager.authenticate(username, password, new RequestManager.RequestManagerResponseHandler() {
			@Override
			public void onSuccess(Object object) {
				handleSuccessfulAuthenticationRequest((JSONObject)object);
			}
			@Override
			public void onStart() {
				((AuthorizationActivity)getActivity()).showLoading();
			}

			@Override
			public void onFinish() {
				((AuthorizationActivity)getActivity()).hideLoading();
			}

			@Override
			public void onFailure(String errorTitle, String errorMessage) {
				Log.e("Authentication failed: " + errorTitle + ", " + errorMessage);
				mEditTextForPassword.setText("");
				((AuthorizationActivity)getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}	

	/**
	 * Calls the RequestManager to send an SSO authentication request
	 */
	public void sendAuthenticationSSORequest(String accessToken) {
		mRequestManager.authenticateSSO(accessToken, new RequestManager.RequestManagerResponseHandler() {
			@Override
			public void onSuccess(Object object) {
				handleSuccessfulAuthenticationRequest((JSONObject)object);
			}
			@Override
			public void onStart() {
				((AuthorizationActivity)getActivity()).showLoading();
			}

			@Override
			public void onFinish() {
				((AuthorizationActivity)getActivity()).hideLoading();
			}

			@Override
			public void onFailure(String errorTitle, String errorMessage) {
				Log.e("Authentication failed: " + errorTitle + ", " + errorMessage);
				mEditTextForPassword.setText("");
				((AuthorizationActivity)getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}	
	
	/**
	 * Calls the RequestManager to send an authentication request with a bypass token to skip the security question
	 */
	public void sendAuthenticationRequestWithBypassToken(String username, String password, String bypassToken) {
		// Unlike the other two senders, onFinish does nothing here. The spinner is hidden in
		// onFailure and in the handler's error branches, and it stays up when a clean success
		// moves on to the accounts screen.
		mRequestManager.authenticateWithBypassToken(username, password, bypassToken, new RequestManager.RequestManagerResponseHandler() {
			@Override
			public void onSuccess(Object object) {
				handleSuccessfulAuthenticationWithBypassTokenRequest(object);
			}
			@Override
			public void onStart() {
				((AuthorizationActivity)getActivity()).showLoading();
			}

			@Override
			public void onFinish() {
				
			}

			@Override
			public void onFailure(String errorTitle, String errorMessage) {
				((AuthorizationActivity)getActivity()).hideLoading();
				if(Log.LOGV) Log.e("Authentication with bypass failed: " + errorTitle + ", " + errorMessage);
				mEditTextForPassword.setText("");
				((AuthorizationActivity)getActivity()).hideLoading();
				((AuthorizationActivity)getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}	
	/**
	 * The success handler for sending an authentication request
	 */
	public void handleSuccessfulAuthenticationRequest(JSONObject object) {
		if(Log.LOGV) Log.v("authentcationWithBypassTokenResponse(" + object.toString() + ")");
		// Both values are read before the password field is cleared below, because the security
		// question fragment needs them to finish the login.
		String username = mEditTextForUsername.getText().toString();
		String password = mEditTextForPassword.getText().toString();
		
		mRequestManager.updateSession();

		// Saving the name here makes the next login's username comparison match, so a stored
		// bypass token can then be used.
		mPreferencesHelper.setString("lastUsername", username);
		mEditTextForPassword.setText("");

		Gson gson = new GsonBuilder().serializeNulls().create();
		// The response is turned back into a string and parsed by Gson into the question that the
		// next fragment will show.
		SecurityQuestion securityQuestion = gson.fromJson(object.toString(), SecurityQuestion.class);
		SecurityQuestionFragment securityQuestionFragment = SecurityQuestionFragment.newInstance(username, password, securityQuestion);

		((AuthorizationActivity)getActivity()).changeFragment(R.id.authentication_secondary_fragment_container, securityQuestionFragment, ActivityHelper.ChangeFragmentAnimation.FADE, true);			
	}
	private void handleSuccessfulAuthenticationWithBypassTokenRequest(Object object) {
		if(Log.LOGV) Log.v("authentcationWithBypassTokenResponse(" + object.toString() + ")");
		Gson gson = new GsonBuilder().serializeNulls().create();
		AuthenticateUsingSecurityQuestionBypass authenticateUsingSecurityQuestionBypass = gson.fromJson(object.toString(), AuthenticateUsingSecurityQuestionBypass.class);
		// A null error code means the bypass token was accepted, so the security question is
		// skipped and the user goes straight to the accounts.
		if(authenticateUsingSecurityQuestionBypass.getErrorCode() == null) {
			mRequestManager.updateSession();
			mEditTextForPassword.setText("");
			((AuthorizationActivity)getActivity()).showAccountsActivity();
		}
		// Need to show security question
		else if(authenticateUsingSecurityQuestionBypass.getErrorCode().getCode() == 6007) {
			mPreferencesHelper.setString("bypassToken", "");
			((AuthorizationActivity)getActivity()).hideLoading();
			String username = mEditTextForUsername.getText().toString();
			String password = mEditTextForPassword.getText().toString();
			// Built with setters instead of newInstance, and changeFragment is called with false
			// rather than the true used after a fresh login.
			SecurityQuestionFragment securityQuestionForAuthorizationFragment = new SecurityQuestionFragment();
            securityQuestionForAuthorizationFragment.setSecurityQuestion(authenticateUsingSecurityQuestionBypass.getRandomSecurityQuestion());
            securityQuestionForAuthorizationFragment.setUsername(username);
            securityQuestionForAuthorizationFragment.setPassword(password);
            ((AuthorizationActivity)getActivity()).changeFragment(R.id.authentication_secondary_fragment_container, securityQuestionForAuthorizationFragment, ActivityHelper.ChangeFragmentAnimation.FADE, false);			
		}
		else {
			// Any other error code shows the server's sample message under a generic failure
			// title.
			mEditTextForPassword.setText("");
			((AuthorizationActivity)getActivity()).hideLoading();
			((AuthorizationActivity)getActivity()).showDialog(getResources().getString(R.string.alert_title_failed_operation), authenticateUsingSecurityQuestionBypass.getErrorCode().getSampleMessage(), OperationResultDialog.OperationResult.FAILURE);
		}
	}	
	
	/**
	 * Callback for the login button being clicked. Check validity and kick off logging in process
	 */
	private void handleLoginButtonClick() { 
		// Both checks run before the flag is tested, so with both fields empty each field shows
		// its own error in one click.
		boolean validForm = true;
		String username = mEditTextForUsername.getText().toString();
		String password = mEditTextForPassword.getText().toString();

		if(username.equals("")){
			mEditTextForUsername.setError(getActivity().getResources().getString(R.string.login_error_msg_missing_username));
			validForm = false;
		}
		if(password.equals("")){
			mEditTextForPassword.setError(getActivity().getResources().getString(R.string.login_error_msg_missing_password));
			validForm = false;
		}

		if(validForm){
			boolean useSSO = getResources().getBoolean(R.bool.program_config_use_sso);
			if (useSSO) {
				((AuthorizationActivity)getActivity()).showLoading();
				// Loading is shown by hand because this handler is not a
				// RequestManagerResponseHandler. onSuccess hides it just before
				// sendAuthenticationSSORequest, whose onStart shows it again.
				mRequestManager.requestSSOAccessToken(username, password, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						((AuthorizationActivity)getActivity()).hideLoading();
						try {
							// If access_token is absent, getString throws and the catch ends the
							// flow without sending an SSO request.
							String accessToken = response.getString("access_token");
							sendAuthenticationSSORequest(accessToken);
						} catch (JSONException e) {
						}
					}
					@Override
					public void onFinish() {
						
					}
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						((AuthorizationActivity)getActivity()).hideLoading();
						View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_error, null, false);
						final TextView text = (TextView) v.findViewById(R.id.text);
						// optString returns an empty string when there is no "error" key, which
						// parseSSOError maps to its generic message.
						text.setText(parseSSOError(errorResponse.optString("error")));
						new AlertDialog.Builder(getActivity())
						.setTitle("Error getting exchange rates")
						.setView(v)
						.setPositiveButton(R.string.continue_, null)
						.create()
						.show();
					}
				});
			} else {
				// non-SSO
				// Check to see if we have a bypass token or the username has changed. If we don't have a bypass token, or the username has changed since the last authentication,
				// we should do a fresh login request. If not, pass the request using a bypass token
				String bypassToken = mPreferencesHelper.getString("bypassToken");
				String lastUsername = mPreferencesHelper.getString("lastUsername");
				boolean differentUsername = false;
				if(!lastUsername.equals(username))
					differentUsername = true;
				if(differentUsername || bypassToken.equals("")) 
					sendAuthenticationRequest(username, password);
				else
					sendAuthenticationRequestWithBypassToken(username, password, bypassToken);
			}
		}
	}

	/**
	 * Matches the server's error code without regard to case and returns text for the user; any
	 * unlisted or empty code falls through to the generic sentence.
	 */
	private String parseSSOError(String error) {
		String errorText = "";
		if (error.equalsIgnoreCase("invalid_request"))
			errorText = "There was an error with the request.  Please try again.";
		else if (error.equalsIgnoreCase("invalid_client"))
			errorText = "Client authentication failed.  Please try again.";
		else if (error.equalsIgnoreCase("unauthorized_client"))
			errorText = "Client authroization failed.  Please try again.";
		else if (error.equalsIgnoreCase("unsupported_grant_type"))
			errorText = "There was an error with the request.  Please try again.";
		else if (error.equalsIgnoreCase("invalid_grant"))
			errorText = "There was an error with the request.  Please try again.";
		else if (error.equalsIgnoreCase("invalid_scope"))
			errorText = "The request was invalid.  Please try again.";
		else
			errorText = "There was an error with your request.  Please try again.";
		return errorText;
	}
	
	/**
	 * Callback for the clear button being clicked
	 */
	private void handleClearButtonClick() {
		// Passing null empties the field; the stored lastUsername stays until the next successful
		// login.
		mEditTextForUsername.setText(null);
	}
	

}
