/*
 * Collects the date of birth for the second registration step through a date picker and, when the
 * user continues, stores it in the activity's shared UsernameAndPasswordReset before showing step
 * three. onCreateView wires the continue button and the read-only date field and fills the
 * activity's information panel. The date field's text is the only state the two click handlers
 * share. Both handlers parse that text back with the default locale's medium date format, so the
 * picker's display string must parse in that format for the chosen date to be reused.
 */
package com.renverex.mobilebanking.fragments;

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

import com.renverex.mobilebanking.activities.CardRegistrationActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.StringHelper;
import com.renverex.mobilebanking.models.Commands.UsernameAndPasswordReset;
import com.renverex.mobilebanking.virgin.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/* Purpose:
 *	Fragment representation of the second step in the registration process.
 *
 * Structure:
 * 			- onCreateView
 * 			- handleDateOfBirthFieldOnClick
 * 			- handleContinueButtonClick
 */

// ####################################################################### //

public class RegistrationStepTwoFragment extends Fragment {

	// ############# //
	// ### State ### //
	// ############# //

	// ### Views ###
	private EditText mEditTextForDateOfBirth;

	// ## Lifecycle Events ##
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_registration_step_two, container, false);
		FontHelper.setRobotoFont(getActivity(), view);

		Button continueButton = (Button) view.findViewById(R.id.registration_step_two_button_for_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleContinueButtonClick();
			}
		});

		// ### Information Panel ###
		TextView informationPanelLabel = (TextView) getActivity().findViewById(R.id.information_panel_label);
		TextView informationPanelTextView = (TextView) getActivity().findViewById(R.id.information_panel_text_view);

		// These views were looked up in the activity's layout, not this fragment's view, so the
		// hosting activity must contain the information panel or these calls fail on a null
		// reference.
		informationPanelLabel.setText(getActivity().getResources().getString(R.string.registration_step_two_label));
		informationPanelTextView.setText(getActivity().getResources().getString(R.string.registration_step_two_information));


		mEditTextForDateOfBirth = (EditText) view.findViewById(R.id.registration_step_two_edit_text_for_date_of_birth);
		mEditTextForDateOfBirth.setHint(getActivity().getResources().getString(R.string.date_of_birth_placeholder_for_date));
		// Turning off text input and focus keeps the keyboard closed, so the field can only be
		// filled through the picker opened by the click listener below.
		mEditTextForDateOfBirth.setInputType(InputType.TYPE_NULL);
		mEditTextForDateOfBirth.setFocusable(false);
		mEditTextForDateOfBirth.setOnClickListener(new View.OnClickListener() {
			// Launch dialog of calendar.
			@Override
			public void onClick(View v) {
				handleDateOfBirthFieldOnClick();
			}
		});

		return view;
	}

	// ## Private API ##
	private void handleDateOfBirthFieldOnClick() {
		// Parses the field's current text so the picker opens on the date already chosen; when the
		// field is empty or the text does not parse in the medium format, the ParseException is
		// caught and date keeps its initial value, so the picker opens on today.
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();

		try {
			date = format.parse(mEditTextForDateOfBirth.getText().toString());
		} catch(ParseException e) {
			e.printStackTrace();
		}

		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, as are DatePickerDialog's, so the value passes through
		// unchanged: 5 March 1990 gives year 1990, month 2, day 5.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// The callback writes the chosen date as display text using the true flag; this is the
		// text both handlers later parse back.
		DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Show the selected date in the date of birth field
				mEditTextForDateOfBirth.setText(StringHelper.getDateString(year, month, day, true));
			}
		}, year, month, day);

		datePicker.show();
	}

	// Verify all fields are valid before moving on to the next step.
	private void handleContinueButtonClick() {
		// Verify the date of birth is not an empty string.
		if (!mEditTextForDateOfBirth.getText().toString().equals("")) {
			// Same parsing as the date field's click handler; if parsing fails, date stays the
			// current date and that is what gets stored.
			DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

			Date date = new Date();
			Calendar calendar = Calendar.getInstance();

			try {
				date = format.parse(mEditTextForDateOfBirth.getText().toString());
			} catch(ParseException e) {
				e.printStackTrace();
			}

			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			// The activity owns the registration model shared across steps; it is fetched, given
			// the date formatted with the false flag, and set back on the activity before the
			// fragment changes.
			UsernameAndPasswordReset usernameAndPasswordReset = ((CardRegistrationActivity) getActivity())
				.getUsernameAndPasswordReset();
			usernameAndPasswordReset.setDateOfBirth(StringHelper.getDateString(year, month, day, false));
			((CardRegistrationActivity) getActivity()).setUsernameAndPasswordReset(usernameAndPasswordReset);
			
			// Step three replaces this fragment in the activity's container with a slide
			// animation.
			RegistrationStepThreeFragment registrationStepThreeFragment = new RegistrationStepThreeFragment();			
			((CardRegistrationActivity) getActivity()).changeFragment(
				R.id.card_registration_fragment_container, registrationStepThreeFragment,
				ActivityHelper.ChangeFragmentAnimation.SLIDE, true);			
		} else  {
			((CardRegistrationActivity) getActivity()).showDialog(
				getActivity().getString(R.string.alert_title_failed_operation),
				getActivity().getString(R.string.alert_message_blank_fields_error),
				OperationResultDialog.OperationResult.FAILURE);
		}
	}
}
