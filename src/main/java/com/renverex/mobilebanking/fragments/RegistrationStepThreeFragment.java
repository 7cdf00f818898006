/*
 * Final step of card registration: collects a username and password and validates them. It then
 * adds them to the UsernameAndPasswordReset kept by CardRegistrationActivity since step one and
 * sends the object through the application's RequestManager. The JSON reply is parsed back into
 * the same class with Gson. On success, tapping the dialog's button finishes the activity; on
 * failure, a message chosen from the error code is shown.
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
import com.renverex.mobilebanking.activities.CardRegistrationActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.UsernameAndPasswordReset;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

/**
 * Registration step three fragment is responsible for gathering new username and new password.
 * Card number, expiration date and cvc is gotten from step one.
 */
public class RegistrationStepThreeFragment extends Fragment {

	/* Instance variables */
	private EditText mEditTextForUsername;
	private EditText mEditTextForPassword;
	private EditText mEditTextForConfirmPassword;
	/**
	 * Fetched in onCreateView, so sendUsernameAndPasswordReset needs the view to have been
	 * created.
	 */
	private RequestManager mRequestManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_registration_step_three, container, false);
		
		FontHelper.setRobotoFont(getActivity(), view);
		
		// Register event for the button.
		Button button = (Button) view.findViewById(R.id.registration_step_three_button_for_submit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSubmitButtonClick();
			}
		});
		
		TextView informationPanelLabel = (TextView) getActivity().findViewById(R.id.information_panel_label);
		TextView informationPanelTextView = (TextView) getActivity().findViewById(R.id.information_panel_text_view);
		informationPanelLabel.setText(getActivity().getResources().getString(R.string.registration_step_three_label));
		informationPanelTextView.setText(getActivity().getResources().getString(R.string.registration_step_three_information));
		
		mEditTextForPassword = (EditText) view.findViewById(R.id.registration_step_three_edit_text_for_password);
		mEditTextForUsername = (EditText) view.findViewById(R.id.registration_step_three_edit_text_for_username);
		mEditTextForConfirmPassword = (EditText) view.findViewById(R.id.registration_step_three_edit_text_for_confirmation);
		mRequestManager = (RequestManager)getActivity().getApplicationContext().getSystemService(
                "REV_RequestManager");

		return view;
	}

	/**
	 * onStart and onFinish toggle the activity's loading indicator around the request; transport
	 * failures show the title and message passed to onFailure.
	 */
	public void sendUsernameAndPasswordReset(UsernameAndPasswordReset usernameAndPasswordReset) {
		// Send the object to the web service.
		mRequestManager.usernameAndPasswordReset(usernameAndPasswordReset, new RequestManager.RequestManagerResponseHandler() {

			@Override
			public void onSuccess(Object object) {
				// The response is expected to be a JSONObject; it is re-serialized to a string for
				// Gson.
				handleSuccessfulUsernameAndPasswordReset((JSONObject) object);
			}

			@Override
			public void onStart() {
				((CardRegistrationActivity) getActivity()).showLoading();
			}

			@Override
			public void onFinish() {
				((CardRegistrationActivity) getActivity()).hideLoading();
			}

			@Override
			public void onFailure(String errorTitle, String errorMessage) {
				((CardRegistrationActivity) getActivity()).
						showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}

	// Related to usernameAndPasswordReset request
	public void handleSuccessfulUsernameAndPasswordReset(JSONObject responseObject) {
		Gson gson = new GsonBuilder().serializeNulls().create();
		final UsernameAndPasswordReset usernameAndPasswordReset =
				gson.fromJson(responseObject.toString(), UsernameAndPasswordReset.class);

		// The success dialog's first-button listener replaces the default dismissal with finishing
		// the whole registration activity.
		if (usernameAndPasswordReset.getCompletedSuccessfully()) {
			((CardRegistrationActivity) getActivity())
					.showDialog(getActivity().getResources().getString(R.string.alert_title_successful_operation),
				getActivity().getResources().getString(R.string.alert_message_successful_information_for_registration),
				OperationResultDialog.OperationResult.SUCCESS,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
		} else {
			String errorMessage;
			// When the reset did not complete, an error code is expected: 3001 selects the
			// card-match message, 6100 the date-of-birth message, and any other code shows its
			// constant text as is.
			if (usernameAndPasswordReset.getErrorCode().getCode() == 3001) {
				errorMessage = getActivity().getResources().getString(R.string.alert_message_failed_information_for_registration_card_match);
			} else if (usernameAndPasswordReset.getErrorCode().getCode() == 6100) {
				errorMessage = getActivity().getResources().getString(R.string.alert_message_failed_information_for_registration_date_of_birth);
			} else {
				errorMessage = usernameAndPasswordReset.getErrorCode().getConstant();
			}

			((CardRegistrationActivity) getActivity())
					.showDialog(getActivity().getResources().getString(R.string.alert_title_failed_operation),
							errorMessage, OperationResultDialog.OperationResult.FAILURE);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown: blank password or username, then a
	 * password shorter than PASSWORD_LENGTH, then a mismatched confirmation. An empty confirmation
	 * is caught by the mismatch check.
	 */
	private void handleSubmitButtonClick() {
		String title = getActivity()
				.getString(R.string.alert_title_failed_operation);
		if (mEditTextForPassword.getText().toString().equals("")
				|| mEditTextForUsername.getText().toString().equals("")) {
			String message = getActivity().getString(
					R.string.alert_message_blank_fields_error);
			((CardRegistrationActivity) getActivity()).showDialog(title,
					message, OperationResultDialog.OperationResult.FAILURE);
		// The same minimum is checked here and filled into the message placeholder.
		} else if (mEditTextForPassword.getText().toString().length() < Constants.PASSWORD_LENGTH) {
			String message = String.format(
					getActivity().getString(
							R.string.alert_message_password_length_error),
					Constants.PASSWORD_LENGTH);
			((CardRegistrationActivity) getActivity()).showDialog(
					title, message, OperationResultDialog.OperationResult.FAILURE);
		} else if (!mEditTextForPassword.getText().toString()
				.equals(mEditTextForConfirmPassword.getText().toString())) {
			String message = getActivity().getString(
					R.string.alert_message_different_password_error);
			((CardRegistrationActivity) getActivity()).showDialog(
					title, message, OperationResultDialog.OperationResult.FAILURE);
		} else {
			// Get the object that is stored in the previous screens.
			UsernameAndPasswordReset usernameAndPasswordReset =
					((CardRegistrationActivity) getActivity()).getUsernameAndPasswordReset();
			usernameAndPasswordReset.setUsername(mEditTextForUsername.getText().toString());
			usernameAndPasswordReset.setPassword(mEditTextForPassword.getText().toString());
			sendUsernameAndPasswordReset(usernameAndPasswordReset);
		}

	}

}
