/*
 * First step of card registration: collects card number, CVC and expiry month and year. On
 * continue, every field must be filled in; the values are then put into a UsernameAndPasswordReset
 * kept on the hosting CardRegistrationActivity, and the activity swaps in step two. Otherwise the
 * activity shows a failure dialog. The hosting activity must be a CardRegistrationActivity and
 * must provide the information panel views.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renverex.mobilebanking.activities.CardRegistrationActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.StringHelper;
import com.renverex.mobilebanking.models.Commands.UsernameAndPasswordReset;
import com.renverex.mobilebanking.virgin.R;

import java.util.Calendar;

public class RegistrationStepOneFragment extends Fragment {

	/* Instance Variables */
	private Spinner mSpinnerForMonth;
	private Spinner mSpinnerForYear;
	private EditText mEditTextForCardNumber;
	private EditText mEditTextForCVC;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_registration_step_one, container, false);
		
		FontHelper.setRobotoFont(getActivity(), view);

		// Register event for the button.
		Button button = (Button) view.findViewById(R.id.registration_step_one_button_for_continue);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleContinueButtonClick();
			}
		});
		
		// The information panel belongs to the activity's layout, not this fragment's view, so it
		// is looked up through getActivity().
		TextView informationPanelLabel = (TextView) getActivity().findViewById(R.id.information_panel_label);
		TextView informationPanelTextView = (TextView) getActivity().findViewById(R.id.information_panel_text_view);
		informationPanelLabel.setText(getActivity().getResources().getString(R.string.registration_step_one_label));
		informationPanelTextView.setText(getActivity().getResources().getString(R.string.registration_step_one_information));
		
		mSpinnerForMonth = (Spinner) view.findViewById(R.id.registration_step_one_spinner_for_month_expiration);
		mSpinnerForYear = (Spinner) view.findViewById(R.id.registration_step_one_edit_text_for_year_expiration);
		// Position 0 of each spinner is drawn as a blank with this hint and counts as no
		// selection.
		DatePartAdapter monthDatePartAdapter = new DatePartAdapter(getActivity(), com.slidingmenu.lib.R.layout.sherlock_spinner_item, "Month");
		monthDatePartAdapter.setDropDownViewResource(com.slidingmenu.lib.R.layout.sherlock_spinner_dropdown_item);
		// Whatever month_list holds at index 0 is rendered as the hint; from position 1 on, the
		// position itself is handed to getDatePartString as the month.
		final String[] months = getActivity().getResources().getStringArray(R.array.month_list);
		for (String month : months ) {
			monthDatePartAdapter.add(month);
		}

		mSpinnerForMonth.setAdapter(monthDatePartAdapter);

		final DatePartAdapter yearDatePartAdapter = new DatePartAdapter(getActivity(),
                com.slidingmenu.lib.R.layout.sherlock_spinner_item, "Year");
        yearDatePartAdapter.setDropDownViewResource(com.slidingmenu.lib.R.layout.sherlock_spinner_dropdown_item);
		// Empty placeholder at position 0, so real years start at position 1.
		yearDatePartAdapter.add("");
		// Twenty entries: if the current year is Y, positions 1 to 20 hold Y to Y+19.
		for (int i = 0; i < 20; i++) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// year + i is added as integers first and only then turned into a string.
			yearDatePartAdapter.add(year + i + "");
		}

		mSpinnerForYear.setAdapter(yearDatePartAdapter);

		mEditTextForCardNumber = (EditText) view.findViewById(R.id.registration_step_one_edit_text_for_card_number);
		mEditTextForCVC = (EditText) view.findViewById(R.id.registration_step_one_edit_text_for_cvc);

		return view;
	}

	private void handleContinueButtonClick() {
		// Both spinners must be past their placeholder and neither text field may be empty.
		if (mSpinnerForMonth.getSelectedItemPosition() > 0 &&
				mSpinnerForYear.getSelectedItemPosition() > 0 &&
				!mEditTextForCardNumber.getText().toString().equals("") &&
				!mEditTextForCVC.getText().toString().equals("")) {
			// Save the results
			final UsernameAndPasswordReset usernameAndPasswordReset = new UsernameAndPasswordReset();
			usernameAndPasswordReset.setPan(mEditTextForCardNumber.getText().toString());
			usernameAndPasswordReset.setSecurityCode(mEditTextForCVC.getText().toString());
			// Built as the chosen year text, a slash, then StringHelper's rendering of the month
			// position, e.g. year at position 3 and month at position 5 give "<year>/" plus
			// getDatePartString(5).
			usernameAndPasswordReset.setExpirationDate(mSpinnerForYear.getSelectedItem() + "/" +
					StringHelper.getDatePartString(mSpinnerForMonth.getSelectedItemPosition()));
			((CardRegistrationActivity) getActivity()).setUsernameAndPasswordReset(usernameAndPasswordReset);

			// Switch to second fragment.
			final RegistrationStepTwoFragment registrationStepTwoFragment = new RegistrationStepTwoFragment();
			((CardRegistrationActivity) getActivity()).changeFragment(R.id.card_registration_fragment_container, registrationStepTwoFragment,
					ActivityHelper.ChangeFragmentAnimation.SLIDE, true);
		} else {
			((CardRegistrationActivity) getActivity()).
					showDialog(getActivity().getString(R.string.alert_title_failed_operation),
							getActivity().getString(R.string.alert_message_blank_fields_error),
							OperationResultDialog.OperationResult.FAILURE);
		}
	}

	/**
	 * Only getView is overridden, so the closed spinner shows the hint for position 0 while the
	 * drop-down list shows the raw entries.
	 */
	private class DatePartAdapter extends ArrayAdapter<String> {

		private String mHint;

        public DatePartAdapter(Context context, int textViewResourceId, String hint) {
            super(context, textViewResourceId);
            mHint = hint;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (position == 0) {
            	((TextView) v.findViewById(android.R.id.text1)).setText("");
            	((TextView) v.findViewById(android.R.id.text1)).setHint(mHint);
            }
            return v;
        }
    }
}
