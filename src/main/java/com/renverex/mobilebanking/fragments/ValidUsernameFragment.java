/*
 * Collects a username for the forgot-password flow, sends it to RequestManager.validateUsername,
 * and on success replaces itself with a ResetPasswordFragment that carries the security question
 * id, the username and the reset token from the response. The host must be a
 * ResetPasswordActivity, which the callbacks cast to for the loading indicator, error dialogs and
 * the fragment change, and its layout must hold the information panel text view.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.activities.ResetPasswordActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.PasswordResetResponse;
import com.renverex.mobilebanking.models.DataTypes.SecurityQuestion;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

/**
 * ValidUsernameFragment.java
 * <br><purpose>
 * This fragment contains a textbox that is used to specify an username for the forgot password
 * process.
 * </purpose>
 * <p>
 */
public class ValidUsernameFragment extends Fragment
{
	private EditText mEditTextForUsername;
	private RequestManager mRequestManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_valid_username, container, false);

		FontHelper.setRobotoFont(getActivity(), view);

		Button continueButton = (Button) view.findViewById(R.id.valid_username_button_for_continue);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				handleContinueButtonClick();
			}
		});

		mEditTextForUsername = (EditText) view.findViewById(R.id.valid_username_edit_text_for_username);

		// The information panel is looked up in the activity, not in this fragment's view, so the
		// text is written into the activity's layout.
		TextView informationPanelTextView = (TextView) getActivity().findViewById(R.id.information_panel_text_view);
		informationPanelTextView.setText(getActivity().getResources().getString(R.string.valid_username_information));

		// The request manager comes from the application context under a custom service name and
		// serves every validation request sent from this fragment.
		mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
		return(view);
	}

	/*
	 * This method sends a request to validate the username.
	 */
	public void sendUserValidationRequest(String username)
	{
		mRequestManager.validateUsername(username, new RequestManager.RequestManagerResponseHandler()
		{
			@Override public void onSuccess(Object object)
			{
				handleSuccessfulUserValidation((JSONObject) object);
			}

			@Override public void onStart()
			{
				((ResetPasswordActivity) getActivity()).showLoading();
			}

			@Override public void onFinish()
			{
				((ResetPasswordActivity) getActivity()).hideLoading();
			}

			@Override public void onFailure(String errorTitle, String errorMessage)
			{
				String errorCodeMessage = getActivity().getResources().getString(R.string.error_msg_auth_cmd_general);
				// When the failure message equals the general authentication error text, the
				// invalid-user message is shown instead; any other message is passed through
				// unchanged.
				String message = (errorMessage.equals(errorCodeMessage)) ? getActivity().getResources().getString(R.string.error_msg_auth_error_invalid_user) : errorMessage;
				((ResetPasswordActivity) getActivity()).showDialog(errorTitle, message, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}

	/*
	 * This method is called on a success event of a user validation attempt. Its purpose is to switch
	 * the displayed view from username validation to password reset input.
	 */
	public void handleSuccessfulUserValidation(JSONObject object)
	{
		Gson gson = new GsonBuilder().serializeNulls().create();
		// The response is parsed into a PasswordResetResponse, and only its question id is copied
		// into a new SecurityQuestion; the reset token goes straight to the next fragment.
		PasswordResetResponse passwordResetResponse = gson.fromJson(object.toString(), PasswordResetResponse.class);

		SecurityQuestion securityQuestion = new SecurityQuestion();
		securityQuestion.setId(passwordResetResponse.getQuestionId());

		ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
		resetPasswordFragment.setSecurityQuestion(securityQuestion);
		// The username is read from the text box again when the response arrives, so it is
		// whatever the box holds at that moment.
		resetPasswordFragment.setUsername(mEditTextForUsername.getText().toString());
		resetPasswordFragment.setResetToken(passwordResetResponse.getResetToken());

		((ResetPasswordActivity) getActivity()).changeFragment(R.id.forgot_password_fragment_container, resetPasswordFragment, ActivityHelper.ChangeFragmentAnimation.SLIDE, false);
	}

	/*
	 * Handle a click event for the continue button
	 */
	private void handleContinueButtonClick()
	{
		// The text is sent as typed, with no trimming, and each click starts a separate request.
		String username = mEditTextForUsername.getText().toString();
		sendUserValidationRequest(username);
	}
}
