/*
 * Collects a points amount and an optional recipient, confirms the purchase in a dialog, then
 * sends it through AirPointsRequestManager.airPurchase and reports the result. The choice label
 * toggles mIsSelf. That flag shows or hides the recipient fields, decides which fields
 * validateFields requires and picks the values that go into the request. The submit listener runs
 * validateFields, loads the Person from the application context and builds the confirmation view.
 * doPurchase is called only from the dialog's positive button. doPurchase opens a progress dialog
 * with startSpinner, and both response callbacks close it with stopSpinner before showing a result
 * dialog or a toast.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.AirPointsRequestManager;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.AutoResizeTextView;

import java.text.NumberFormat;

import org.json.JSONObject;

public class AirpointPurchaseFragment extends SherlockFragment {

    /**
     * Read back from the "account" argument in onCreate, so it is kept when the system recreates
     * the fragment; a null id stores no arguments and the field stays null.
     */
    private String mAccountId;
    /**
     * Parsed from the text field when the confirmation opens and shown there; doPurchase parses
     * the text field again rather than reading this value.
     */
    private int mRequestedAmount;

    // Data collection components
    ProgressDialog mProg;
    private EditText mAirpoints;
    private TextView mPurchaseChoice;
    /**
     * Holds the recipient number and surname fields; choiceListener makes it visible when mIsSelf
     * becomes false and hides it when mIsSelf turns true again.
     */
    private LinearLayout mPurchaseOtherLayout;
    private EditText mAirpointsNumber;
    private EditText mSurname;
    private Button mSubmit;

    // Transfer params
    private boolean mIsSelf = true;
    /**
     * Fetched on each valid submit; doPurchase reads the currency of its first account, so it must
     * be set before the confirm button is pressed.
     */
    private Person mPerson;

    /**
     * Stores the id in the field and, when it is non-null, in the arguments bundle that onCreate
     * reads back.
     */
    public static AirpointPurchaseFragment newInstance(String accountId) {
        AirpointPurchaseFragment f = new AirpointPurchaseFragment();
        f.mAccountId = accountId;

        // Supply the account id as an argument.
        if (accountId != null) {
            Bundle args = new Bundle();
            args.putString("account", accountId);
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overwrites the field with the argument, which also covers a fragment the system
        // recreated without going through newInstance.
        if (getArguments() != null) {
            mAccountId = getArguments().getString("account");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_airpoints_purchase, null);

        // Capture data collection components
        mAirpoints = (EditText)v.findViewById(R.id.airpoints_amount);
        mPurchaseChoice = (TextView)v.findViewById(R.id.airpoints_purchase_choice);
        // Tapping the choice text flips between buying for self and buying for another member.
        mPurchaseChoice.setOnClickListener(choiceListener);
        mPurchaseOtherLayout = (LinearLayout)v.findViewById(R.id.purchase_other_layout);
        mAirpointsNumber = (EditText)v.findViewById(R.id.purchase_other_number);
        mSurname = (EditText)v.findViewById(R.id.purchase_other_surname);
        mSubmit = (Button)v.findViewById(R.id.submit);
        mSubmit.setOnClickListener(submitListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.airpooint_purchase_title);
        // Runs after onCreateView, so getView() already returns the inflated layout.
        FontHelper.setRobotoFont(getActivity(), getView());
    }

    private View.OnClickListener choiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // toggle choice
            mIsSelf = !mIsSelf;
            if(mIsSelf){ // toggle data entry fields
            	mPurchaseOtherLayout.setVisibility(View.GONE);
            }else{
            	mPurchaseOtherLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Invalid input ends here with no message to the user.
            if (!validateFields()) {
                // PASS
            } else {
                // The Person comes from a custom service name looked up on the application
                // context.
                mPerson = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");

                // Confirm
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View confirmView = inflater.inflate(R.layout.dialog_confirm_airpoints_purchase, null, false);
                // validateFields has checked that the amount is a whole number within int range.
                mRequestedAmount = Integer.valueOf(mAirpoints.getText().toString());
                // Formats with exactly two decimals in the device locale, e.g. 1500 becomes
                // "1,500.00" in an English locale, then a line break and the first account's
                // currency.
                NumberFormat format = NumberFormat.getInstance();
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                String amount = format.format(mRequestedAmount) + "\n" + mPerson.accounts[0].currency;
                ((AutoResizeTextView)confirmView.findViewById(R.id.amount)).setText(amount);
                // The points line uses the raw typed text, not the formatted amount.
                String points = getString(R.string.airpoints_confirm_airpoints, mAirpoints.getText().toString());
                ((AutoResizeTextView)confirmView.findViewById(R.id.to_airpoints)).setText(points);
                TextView toNumber = (TextView)confirmView.findViewById(R.id.to_number);
                // INVISIBLE rather than GONE, so the empty number line still takes its space in
                // the dialog layout.
                if (mIsSelf) {
                    toNumber.setVisibility(View.INVISIBLE);
                } else {
                    toNumber.setText(getString(R.string.airpoints_confirm_number, mAirpointsNumber.getText().toString()));
                }

                // The negative button only dismisses. The positive button starts the request and
                // then closes the dialog, while the progress spinner stays up until a response
                // arrives.
                AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(mIsSelf ? R.string.airpoints_confirm_title : R.string.airpoints_confirm_title_other)
                        .setView(confirmView)
                        .setNegativeButton(R.string.airpoints_cancel_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(R.string.airpoints_confirm_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        doPurchase();
                                        dialog.cancel();
                                    }
                                }).create();

                confirmDialog.show();
            }
        }
    };

    /**
     * The amount is always required, as a whole number within int range. The number and surname are required only when buying for
     * another member. Whitespace-only text counts as filled.
     */
    private boolean validateFields() {
        if(mAirpoints.getText().toString().length() == 0)
        	return false;
        try {
        	// Parses only to check the text: "12a", or a value above 2147483647, throws and fails
        	// validation.
        	Integer.valueOf(mAirpoints.getText().toString());
        } catch (NumberFormatException e) {
        	return false;
        }
        if(mIsSelf)
        	return true;
        return mAirpointsNumber.getText().toString().length() != 0 && mSurname.getText().toString().length() != 0;
    }

    /**
     * Sends the amount as a long parsed from the text field, the first account's currency, a flag
     * that is true when buying for another member, and the recipient number and surname in that
     * case only, null otherwise.
     */
    private void doPurchase() {

        // The text serves as both title and message; the " for " surname part is added only when
        // buying for another member.
        startSpinner("Purchasing "
                + mAirpoints.getText().toString()
                + " Airpoints"
                + (mIsSelf ? "" : " for " + mSurname.getText().toString()));

        AirPointsRequestManager.airPurchase(getActivity(), mAccountId, Long.parseLong(mAirpoints.getText().toString()),
                mPerson.accounts[0].currency, !mIsSelf, mIsSelf ? null: mAirpointsNumber.getText().toString(),
                        !mIsSelf ? mSurname.getText().toString() : null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response){
                Gson gson = new GsonBuilder().serializeNulls().create();
                AirPointsRequestManager.Purchase purchase = gson.fromJson(response.toString(), AirPointsRequestManager.Purchase.class);
                // The spinner is stopped before the result dialog so the two are not shown
                // together.
                stopSpinner();

                // Refresh the cached person data.
                ((RevMobileApplication) getActivity().getApplication()).updatePerson();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // The dialog cannot be cancelled with back or an outside tap, so the user leaves
                // through its first button, which finishes the host activity.
                OperationResultDialog operationResultDialog = new OperationResultDialog("Purchase Successful!" ,  mAirpoints.getText().toString() + " Airpoints purchased." , OperationResultDialog.OperationResult.SUCCESS);
                operationResultDialog.setCancelable(false);
                operationResultDialog.setFirstButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
                operationResultDialog.show( fragmentManager, "fragment_dialog");
            }

            @Override
            public void onFailure(Throwable t, JSONObject errorResponse){
                stopSpinner();
                // Shows the "sampleMessage" field of the error body; optString gives an empty
                // string when that field is absent.
                Toast.makeText(getActivity(), errorResponse.optString("sampleMessage"), Toast.LENGTH_LONG).show();

            }
        });
    }


    /**
     * Only one progress dialog exists at a time, so a call while one is showing does nothing. The
     * dialog is indeterminate and the user cannot cancel it.
     */
    private void startSpinner(String message) {
        if(mProg == null) {
            mProg = ProgressDialog.show(getActivity(), message, message,
                    true, false);
        }
    }

    /**
     * Clearing the field lets the next startSpinner create a new dialog; a second call does
     * nothing.
     */
    private void stopSpinner() {
        if(mProg != null) {
            mProg.cancel();
            mProg = null;
        }
    }
}
