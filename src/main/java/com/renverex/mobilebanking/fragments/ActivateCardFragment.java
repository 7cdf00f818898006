/*
 * Collects a card number, CVC and expiry month and year to activate the card whose account and
 * card ids arrive through the newInstance arguments. The continue button checks that all four
 * inputs are filled, then submitActivationRequest sends them through the RequestManager that the
 * application context supplies, showing a loading indicator until the call finishes. On success it
 * refreshes the application's person, shows a toast and returns to the "manage_cards" back-stack
 * entry. A failed command or HTTP failure becomes a dialog whose message ErrorUtils derives from
 * the error code. DatePartAdapter turns spinner position 0 into a hint, so position 0 means
 * nothing has been chosen.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.StringHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.ActivateCardCommand;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.util.Calendar;

import org.json.JSONObject;

public class ActivateCardFragment extends Fragment {
    /**
     * Read from the fragment arguments in onCreate; both stay null if the fragment was built
     * without newInstance.
     */
    private String mAccountId;
    private String mCardId;

    private EditText mEditTextForCardNumber;
    private EditText mEditTextForCVC;
    private Spinner mSpinnerForMonth;
    private Spinner mSpinnerForYear;

    /**
     * The ids go into the arguments bundle rather than fields so they survive the framework
     * re-creating the fragment, which calls the no-argument constructor and keeps the arguments.
     */
    public static ActivateCardFragment newInstance(String accountId, String cardId) {
        ActivateCardFragment f = new ActivateCardFragment();

        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("cardId", cardId);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the plain constructor was used directly, leaving both ids
        // null.
        if (getArguments() != null) {
            Bundle args = getArguments();
            mAccountId = args.getString("accountId");
            mCardId = args.getString("cardId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_card, container, false);

        // Don't allow touches to the activity underneath the fragment
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        FontHelper.setRobotoFont(getActivity(), view);

        Button continueButton = (Button) view.findViewById(R.id.registration_step_one_button_for_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing is sent unless every field passes; otherwise the user gets a failure
                // dialog and the request is skipped.
                if (validateFields()) {
                    submitActivationRequest();
                } else {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.showDialog(getString(R.string.alert_title_failed_operation),
                            getString(R.string.alert_message_blank_fields_error),
                            OperationResultDialog.OperationResult.FAILURE);
                }
            }
        });

        /** Information Panel */
        TextView informationPanelTextView = (TextView) view.findViewById(R.id.information_panel_text_view);
        informationPanelTextView.setText(getString(R.string.activate_info));

        mSpinnerForMonth = (Spinner) view.findViewById(R.id.registration_step_one_spinner_for_month_expiration);
        mSpinnerForYear = (Spinner) view.findViewById(R.id.registration_step_one_edit_text_for_year_expiration);

        // Setup Month
        DatePartAdapter monthDatePartAdapter = new DatePartAdapter(getActivity(), com.slidingmenu.lib.R.layout.sherlock_spinner_item, "Month");
        // The first entry of month_list lands at position 0, which DatePartAdapter shows as the
        // "Month" hint and validateFields rejects, so only later entries count as a chosen month.
        monthDatePartAdapter.setDropDownViewResource(com.slidingmenu.lib.R.layout.sherlock_spinner_dropdown_item);
        for (String month : getActivity().getResources().getStringArray(R.array.month_list)) {
            monthDatePartAdapter.add(month);
        }
        mSpinnerForMonth.setAdapter(monthDatePartAdapter);

        // Setup Year
        DatePartAdapter yearDatePartAdapter = new DatePartAdapter(getActivity(), com.slidingmenu.lib.R.layout.sherlock_spinner_item, "Year");
        yearDatePartAdapter.setDropDownViewResource(com.slidingmenu.lib.R.layout.sherlock_spinner_dropdown_item);
        // Empty placeholder at position 0, so real years start at position 1, matching the
        // position > 0 check in validateFields.
        yearDatePartAdapter.add("");
        // Twenty years starting with the current one: if the year is Y, positions 1 to 20 hold Y,
        // Y+1, ... Y+19.
        for (int i = 0; i < 20; i++) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            yearDatePartAdapter.add((year + i) + "");
        }
        mSpinnerForYear.setAdapter(yearDatePartAdapter);

        mEditTextForCardNumber = (EditText) view.findViewById(R.id.registration_step_one_edit_text_for_card_number);
        mEditTextForCVC = (EditText) view.findViewById(R.id.registration_step_one_edit_text_for_cvc);

        return view;
    }

    private boolean validateFields() {
        // Spinner positions must be above 0, which rejects both the placeholder and
        // INVALID_POSITION (-1) when nothing is selected. The two text fields are only checked for
        // emptiness here.
        return mSpinnerForMonth.getSelectedItemPosition() > 0
                && mSpinnerForYear.getSelectedItemPosition() > 0
                && !TextUtils.isEmpty(mEditTextForCardNumber.getText().toString())
                && !TextUtils.isEmpty(mEditTextForCVC.getText().toString());
    }

    private void submitActivationRequest() {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showLoading();

        // The application context hands out the RequestManager under the custom service name
        // "REV_RequestManager".
        RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
        String pan = mEditTextForCardNumber.getText().toString();
        String cvv2 = mEditTextForCVC.getText().toString();
        // Built from the year's text and the month's position, not its label. With year Y and the
        // third month (position 3) the result is "Y/" followed by getDatePartString(3), so
        // month_list's order must match what that helper expects.
        String exp = mSpinnerForYear.getSelectedItem() + "/" + StringHelper.getDatePartString(
                mSpinnerForMonth.getSelectedItemPosition());
        // The loading indicator shown above is hidden in onFinish, which runs after either
        // onSuccess or onFailure. The activity is captured beforehand so the same instance is
        // used, also once this fragment is detached.
        rm.activateCard(mAccountId, mCardId, pan, cvv2, exp, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                // The fragment may have been detached before the request finished.
                if (getActivity() == null) {
                    return;
                }
                if (Log.LOGV) {
                    Log.v("activateCardResponse(" + response.toString() + ")");
                }

                // The response is converted back to a string and parsed into ActivateCardCommand,
                // so the server's field names must match that model.
                Gson gson = new GsonBuilder().serializeNulls().create();
                ActivateCardCommand resp = gson.fromJson(response.toString(), ActivateCardCommand.class);

                // A 2xx response can still report a failed command; that case goes to the error
                // dialog below rather than the success path.
                if (resp.getCompletedSuccessfully()) {
                    // Update the person
                    RevMobileApplication app = (RevMobileApplication) getActivity().getApplicationContext();
                    // The person held by the application is refreshed so other screens see the
                    // newly activated card.
                    app.updatePerson();

                    // Display the message
                    Toast.makeText(getActivity(), R.string.activated_card, Toast.LENGTH_SHORT).show();
                    // Flag 0 pops everything above the "manage_cards" entry but keeps that entry,
                    // returning the user to the card list.
                    getFragmentManager().popBackStack("manage_cards", 0);
                } else {
                    // The command's error code constant is mapped to a user-facing message by
                    // ErrorUtils.
                    String error = ErrorUtils.getErrorMessage(getActivity(),
                            resp.getErrorCode().getConstant(), null);
                    ((BaseActivity) getActivity()).showDialog(getString(R.string.oops), error, null);
                }
            }

            // For HTTP failures the JSON body is parsed as an ErrorCode so its constant can be
            // mapped to a message, as in onSuccess.
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // The fragment may have been detached before the request finished.
                if (getActivity() == null) {
                    return;
                }
                if (Log.LOGV) {
                    Log.e("Error: " + errorResponse.toString());
                }

                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorCode error = gson.fromJson(errorResponse.toString(), ErrorCode.class);
                String msg = ErrorUtils.getErrorMessage(getActivity(), error.getConstant(), null);

                ((BaseActivity) getActivity()).showDialog(getString(R.string.oops), msg, null);
            }

            // Runs after either onSuccess or onFailure, including when they return early because
            // the fragment was detached.
            @Override
            public void onFinish() {
                activity.hideLoading();
            }
        });
    }

    /**
     * Spinner adapter that shows a grey hint instead of the entry at position 0. Only getView is
     * overridden, so the closed spinner shows the hint while the drop-down list still shows
     * position 0's own text, which is empty for the year list.
     */
    private class DatePartAdapter extends ArrayAdapter<String> {

        private String mHint;

        public DatePartAdapter(Context context, int textViewResourceId, String hint) {
            super(context, textViewResourceId);
            mHint = hint;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The super call may reuse convertView, so the text and hint are reset only for
            // position 0. Other positions keep their own text from ArrayAdapter.
            View v = super.getView(position, convertView, parent);
            if (position == 0) {
                ((TextView) v.findViewById(android.R.id.text1)).setText("");
                ((TextView) v.findViewById(android.R.id.text1)).setHint(mHint);
            }
            return v;
        }
    }
}
