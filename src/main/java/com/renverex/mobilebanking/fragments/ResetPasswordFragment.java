/*
 * Lets a user who holds a reset token set a new password by answering a security question and
 * giving a date of birth, then posts the request and reports the outcome. The owning code must
 * call setSecurityQuestion before the view is created, because onCreateView uses the question id
 * as an index into the question text array. handleSubmitButtonClick validates the form, builds a
 * PasswordReset and passes it to sendResetPasswordRequest, whose success callback hands the JSON
 * reply to handleSuccessfulResetPassword. The date field is filled only through a date picker and
 * its text is parsed back in the default locale's medium format.
 */
package com.renverex.mobilebanking.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.activities.ResetPasswordActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.StringHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.PasswordReset;
import com.renverex.mobilebanking.models.DataTypes.SecurityQuestion;
import com.renverex.mobilebanking.virgin.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/* Purpose:
 *	Fragment for carrying out the reset password operation of the application. Users who forgot their
 *  password can reset it using security information that was provided when they originally made an
 *  account.
 *
 * Structure:
 * 			- onCreateView
 * 			- sendResetPasswordRequest
 * 			- handleSuccessfulResetPassword
 * 			- handleDateOfBirthFieldOnClick
 * 			- handleSubmitButtonClick
 */


// ####################################################################### //


@SuppressLint("SimpleDateFormat")
public class ResetPasswordFragment extends Fragment {

	// ############# //
	// ### State ### //
	// ############# //

	private RequestManager mRequestManager;

	// Security question, username and reset token used for the request
	private SecurityQuestion mSecurityQuestion;
	/**
	 * Username and reset token come only from their setters and are copied unchanged into the
	 * outgoing PasswordReset; they are not checked for null or blank before sending.
	 */
	private String mUsername;
	private String mResetToken;

	// Input views
	private EditText mEditTextForPassword;
	/**
	 * Must match the password text exactly, character for character, before a request is sent.
	 */
	private EditText mEditTextForConfirmation;
	private EditText mEditTextForDate;
	private EditText mEditTextForAnswer;

	// ## Lifecycle Events ##
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
		FontHelper.setRobotoFont(getActivity(), view);

		// Button for reset password
		Button resetPasswordButton = (Button) view.findViewById(R.id.reset_password_button_for_submit);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSubmitButtonClick();
			}
		});

		// Reset password form edit text views
		mEditTextForPassword = (EditText) view.findViewById(R.id.reset_password_edit_text_for_password);
		mEditTextForConfirmation = (EditText) view.findViewById(R.id.reset_password_edit_text_for_confirmation);
		
		mEditTextForDate = (EditText) view.findViewById(R.id.reset_password_edit_text_for_date);
		// With text input and focus turned off, the keyboard stays closed and the date can only be
		// set through the picker.
		mEditTextForDate.setInputType(InputType.TYPE_NULL);
		mEditTextForDate.setFocusable(false);
		mEditTextForDate.setOnClickListener(new View.OnClickListener() {
			// Launch dialog of calendar
			@Override
			public void onClick(View v) {
				handleDateOfBirthFieldOnClick();
			}
		});
		mEditTextForAnswer = (EditText) view.findViewById(R.id.reset_password_edit_text_for_answer);

		// Look up the text of the selected security question
		TextView textViewForQuestion = (TextView) view.findViewById(R.id.reset_password_text_view_security_question);
		// The question id is parsed as an integer and used directly as the array index, so an id
		// of "2" shows the third entry; a null question, a non-numeric id or one outside the array
		// fails here.
		String[] questions = getResources().getStringArray(R.array.securityQuestions);

		// Display the selected security question
		textViewForQuestion.setText(questions[Integer.parseInt(mSecurityQuestion.getId())]);

		// Set the edit text hints
		mEditTextForDate.setHint(getActivity().getResources().getString(R.string.date_of_birth_placeholder_for_date));

		// Set the information panel text
		TextView informationPanelTextView = (TextView) getActivity().findViewById(R.id.information_panel_text_view);
		// The information panel is found in the activity's layout, so the hosting activity must
		// contain it.
		informationPanelTextView.setText(getActivity().getResources().getString(R.string.reset_password_information));

		// ### Request Manager ###
		mRequestManager = (RequestManager) getActivity().getApplicationContext()
			.getSystemService("REV_RequestManager");

		// mRequestManager is only assigned above, so sendResetPasswordRequest must not run before
		// the view has been created.
		return view;
	}

	// ## Accessors and Mutators ##
	public SecurityQuestion getSecurityQuestion() {
		return mSecurityQuestion;
	}

	/**
	 * Must be called before onCreateView, which reads the question id while building the view.
	 */
	public void setSecurityQuestion(SecurityQuestion securityQuestion) {
		this.mSecurityQuestion = securityQuestion;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getResetToken() {
		return mResetToken;
	}

	public void setResetToken(String token) {
		this.mResetToken = token;
	}

	// ## Networking Stack ##
	// Make the request to post the new password, security question, answer to change password.
	public void sendResetPasswordRequest(PasswordReset passwordReset) {
		// The activity's loading indicator is shown in onStart and hidden in onFinish; failures
		// the request manager reports appear as a failure dialog with its title and message, while
		// a reply delivered to onSuccess is still checked for a logical failure in
		// handleSuccessfulResetPassword.
		mRequestManager.resetPassword(passwordReset, new RequestManager.RequestManagerResponseHandler() {
			@Override
			public void onSuccess(Object responseObject) {
				// The response is cast to JSONObject, so the request manager must deliver this
				// request's result in that form.
				handleSuccessfulResetPassword((JSONObject) responseObject);
			}

			@Override
			public void onStart() {
				((ResetPasswordActivity) getActivity()).showLoading();
			}

			@Override
			public void onFinish() {
				((ResetPasswordActivity) getActivity()).hideLoading();
			}

			@Override
			public void onFailure(String errorTitle, String errorMessage) {
				((ResetPasswordActivity) getActivity()).showDialog(errorTitle, errorMessage,
					OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}
	
	public void handleSuccessfulResetPassword(JSONObject response) {
		// The reply is mapped onto PasswordReset by field name; serializeNulls only changes how
		// nulls are written out, not how this parse reads them.
		Gson gson = new GsonBuilder().serializeNulls().create();
		PasswordReset passwordReset = gson.fromJson(response.toString(), PasswordReset.class);

		// On success the dialog's button calls onBackPressed to leave the reset screen; otherwise
		// the reply's error code constant is turned into a message by the request manager.
		if (passwordReset.getCompletedSuccessfully()) {
			((ResetPasswordActivity) getActivity()).showDialog(
				getActivity().getResources().getString(R.string.alert_title_successful_operation),
				getActivity().getResources().getString(R.string.alert_message_successful_information_for_reset_password),
					OperationResultDialog.OperationResult.SUCCESS, new View.OnClickListener() {

					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				}
			);
		} else {
			((ResetPasswordActivity) getActivity()).showDialog(
				getActivity().getResources().getString(R.string.alert_title_failed_operation),
				mRequestManager.getErrorMessage(passwordReset.getErrorCode().getConstant()),
				OperationResultDialog.OperationResult.FAILURE);
		}
	}

	// ## Private API ##
	private void handleDateOfBirthFieldOnClick() {
		// If the field is empty or its text does not parse in the medium format, the exception is
		// caught and the picker opens on today.
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		try {
			date = format.parse(mEditTextForDate.getText().toString());
		} catch(ParseException e) {
			e.printStackTrace();
		}

		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar and DatePickerDialog both count months from zero, so month passes through
		// unchanged.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Written with the true flag; submit later parses this text back.
				mEditTextForDate.setText(StringHelper.getDateString(year, month, day, true));
			}
		}, year, month, day);

		datePicker.show();
	}

	/**
	 * Checks run in order: any blank field, then password length, then confirmation match; only
	 * the first failing check shows a dialog and nothing is sent. A password one character shorter
	 * than Constants.PASSWORD_LENGTH is rejected even when the confirmation matches.
	 */
	private void handleSubmitButtonClick() {
		String password = mEditTextForPassword.getText().toString();
		String confirmation = mEditTextForConfirmation.getText().toString();
		String date = mEditTextForDate.getText().toString();
		// Only exactly empty strings count as blank; a field holding just spaces passes the first
		// check.
		String answer = mEditTextForAnswer.getText().toString();

		// Verify all fields are present.
        if (!(password.equals("") || confirmation.equals("") || date.equals("") || answer.equals(""))) {
			// Verify the password meets the minimum password length.
			if (password.length() < Constants.PASSWORD_LENGTH) {
				((ResetPasswordActivity) getActivity()).showDialog(
					getActivity().getString(R.string.alert_title_failed_operation),
					String.format(getActivity().getString(R.string.alert_message_password_length_error), Constants.PASSWORD_LENGTH),
					OperationResultDialog.OperationResult.FAILURE);
			} else if (!password.equals(confirmation)) {
				// Verify the confirmation password is the same as the new password.
				((ResetPasswordActivity) getActivity()).showDialog(
					getActivity().getString(R.string.alert_title_failed_operation),
					getActivity().getString(R.string.alert_message_different_password_error),
					OperationResultDialog.OperationResult.FAILURE);
			} else {

				// The picker's display text is parsed back into year, month and day and
				// reformatted with the false flag for the request; if parsing fails, the current
				// date is sent instead.
				DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
				
				Date dateOfBirth = new Date();
				Calendar calendar = Calendar.getInstance();
				
				try {
					dateOfBirth = format.parse(mEditTextForDate.getText().toString());
				} catch(ParseException e) {
					e.printStackTrace();
				}
				
				calendar.setTime(dateOfBirth);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				
				String dateString = StringHelper.getDateString(year, month, day, false);

				// Build the reset password information request structure in an object of the DataTypes class.
				PasswordReset passwordReset = new PasswordReset();
				// Question id, token and username come from the setters; answer, date and password
				// come from the form.
				passwordReset.setQuestionId(mSecurityQuestion.getId());
				passwordReset.setResetToken(mResetToken);
				passwordReset.setUsername(mUsername);
				passwordReset.setAnswer(answer);
				passwordReset.setDateOfBirth(dateString);
				passwordReset.setPassword(password);

				// The request and its dialogs run asynchronously through the handler in
				// sendResetPasswordRequest.
				sendResetPasswordRequest(passwordReset);
			}
        } else {
			((ResetPasswordActivity) getActivity()).showDialog(
				getActivity().getString(R.string.alert_title_failed_operation),
				getActivity().getString(R.string.alert_message_blank_fields_error),
				OperationResultDialog.OperationResult.FAILURE);
        }
	}
}
