/*
 * Lets the user pick email or SMS alerts for the person's first account, at most one at a time,
 * and saves the choice on the server. Each checkbox click sends setAccountAlerts through the
 * application's "REV_RequestManager" with "EMAIL", "SMS" or null for none. A progress dialog stays
 * up until the reply. On a successful reply, the account's alertType is updated locally, the boxes
 * are redrawn from it and the application is asked to refresh the person. A refused reply or a
 * failed request shows an error dialog instead. SMS first requires the person's mobile
 * registration to be ACCEPTED.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.SetAccountAlertCommand;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.Person.MobileRegistrationStatus;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

public class TransactionAlertsFragment extends SherlockFragment {
    /**
     * Always sets arguments, so onCreate can read the person back; that person needs at least one
     * account.
     */
    public static TransactionAlertsFragment newInstance(Person person) {
        TransactionAlertsFragment f = new TransactionAlertsFragment();

        Bundle args = new Bundle();
        args.putSerializable("person", person);
        f.setArguments(args);

        return f;
    }

    private Person mPerson;
    private CustomerAccount mAccount;
    private CheckBox mEmailCheckbox;
    private CheckBox mSmsCheckbox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPerson = (Person) getArguments().getSerializable("person");
            // Every handler below reads and writes alertType on this first account, which is the
            // same object as that element of mPerson.accounts.
            mAccount = mPerson.accounts[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alerts_transactions, container, false);

        mEmailCheckbox = (CheckBox) v.findViewById(R.id.email);
        mSmsCheckbox = (CheckBox) v.findViewById(R.id.sms);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SMS
        boolean smsEnabled = getResources().getBoolean(R.bool.program_features_transaction_alerts_sms);

        // Feature-flag resources decide which options exist; hiding SMS also hides the alert
        // disclaimer.
        if (!smsEnabled) {
            View smsContainer = getView().findViewById(R.id.sms_container);
            smsContainer.setVisibility(View.GONE);

            View smsDisclaimer = getView().findViewById(R.id.alert_disclaimer);
            smsDisclaimer.setVisibility(View.GONE);
        }

        // Email
        boolean emailEnabled = getResources().getBoolean(R.bool.program_features_transaction_alerts_email);

        if (!emailEnabled) {
            View emailContainer = getView().findViewById(R.id.email_container);
            emailContainer.setVisibility(View.GONE);
        }

        // Null means no alerts. Any value other than "EMAIL" or "SMS" leaves both boxes as the
        // layout defined them.
        if (mAccount.alertType == null) {
            mEmailCheckbox.setChecked(false);
            mSmsCheckbox.setChecked(false);
        } else if (mAccount.alertType.equals("EMAIL")) {
            mEmailCheckbox.setChecked(true);
            mSmsCheckbox.setChecked(false);
        } else if (mAccount.alertType.equals("SMS")) {
            mEmailCheckbox.setChecked(false);
            mSmsCheckbox.setChecked(true);
        }

        mEmailCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking leaves alertType null, which asks the server to turn alerts off.
                // Checking email clears SMS, so at most one box stays ticked.
                String alertType = null;

                if (mEmailCheckbox.isChecked()) {
                    mSmsCheckbox.setChecked(false);
                    alertType = "EMAIL";
                }

                startSpinner("Updating settings...");

                RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
                // A final copy, so the callback can store exactly the value it sent once the
                // server accepts it.
                final String type = alertType;
                rm.setAccountAlerts(mAccount.id, alertType, new AlertChangeHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        SetAccountAlertCommand resp = gson.fromJson(response.toString(), SetAccountAlertCommand.class);

                        if (Log.LOGV) {
                            Log.v("Got response: " + response.toString());
                        }

                        stopSpinner();

                        // A reply can arrive but report failure; its error code constant picks the
                        // message shown.
                        if (!resp.getCompletedSuccessfully()) {
                            String error = ErrorUtils.getErrorMessage(getActivity(), resp.getErrorCode().getConstant(), null);
                            displayError(error);
                        } else {
                            // The local alert type changes only after the server confirms the
                            // change.
                            mAccount.alertType = type;
                            setFromAccount();

                            RevMobileApplication app = (RevMobileApplication) getActivity().getApplicationContext();
                            app.updatePerson();
                        }
                    }
                });
            }
        });

        mSmsCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String alertType;
                if(Log.LOGV) {
                    Log.v("Registration status: " + mPerson.mobileRegistrationStatus);
                }

                // Any status other than ACCEPTED undoes the tick and sends no request. PENDING
                // gets a wait notice; every other status gets the YAP enrollment offer.
                if (mPerson.getMobileRegistrationStatus() != MobileRegistrationStatus.ACCEPTED) {
                    mSmsCheckbox.setChecked(false);

                    if (mPerson.getMobileRegistrationStatus() == MobileRegistrationStatus.PENDING) {
                        onPendingRegistration();
                    } else {
                        onNeedsYapRegistration();
                    }
                } else {
                    // Same rule as email: checking sends "SMS" and clears email, and unchecking
                    // sends null.
                    if (mSmsCheckbox.isChecked()) {
                        mEmailCheckbox.setChecked(false);
                        alertType = "SMS";
                    } else {
                        alertType = null;
                    }

                    startSpinner("Updating settings...");

                    RequestManager rm = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
                    final String type = alertType;
                    rm.setAccountAlerts(mAccount.id, alertType, new AlertChangeHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            SetAccountAlertCommand resp = gson.fromJson(response.toString(), SetAccountAlertCommand.class);

                            if (Log.LOGV) {
                                Log.v("setAccountAlertsResponse(" + response.toString() + ")");
                            }

                            stopSpinner();

                            if (!resp.getCompletedSuccessfully()) {
                                String error = ErrorUtils.getErrorMessage(getActivity(), resp.getErrorCode().getConstant(), null);
                                displayError(error);
                            } else {
                                mAccount.alertType = type;
                                setFromAccount();

                                RevMobileApplication app = (RevMobileApplication) getActivity().getApplicationContext();
                                app.updatePerson();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onActivityCreated, so this reapplies the stored type each time the
        // fragment returns to the foreground.
        setFromAccount();
    }

    private void setFromAccount() {
        // A null type leaves the boxes exactly as they are.
        if (mAccount.alertType != null) {
            if (mAccount.alertType.equals("EMAIL")) {
                mEmailCheckbox.setChecked(true);
                mSmsCheckbox.setChecked(false);
            } else if (mAccount.alertType.equals("SMS")) {
                mSmsCheckbox.setChecked(true);
                mEmailCheckbox.setChecked(false);
            }
        }
    }

    private void onNeedsYapRegistration() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_error, null, false);
        TextView text = (TextView) v.findViewById(R.id.text);

        text.setText(R.string.must_enroll_in_yap);

        // Only the positive button leads on, to the enrollment screen.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.oops).setView(v).setPositiveButton(R.string.enroll_in_yap, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onYapEnroll();
            }
        }).create().show();
    }

    private void onPendingRegistration() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_error, null, false);
        TextView text = (TextView) v.findViewById(R.id.text);

        text.setText(R.string.yap_pending_registration);

        // With a null listener, the button only dismisses the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.oops).setView(v).setPositiveButton(R.string.continue_, null).create().show();
    }

    private void onYapEnroll() {
        // The back-stack entry is named "yap_enroll", and Back returns to this screen.
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(android.R.id.content, YapEnrollFragment.newInstance(mPerson)).addToBackStack("yap_enroll")
                .commit();
    }

    /**
     * A refused or failed alert change closes the spinner and shows why: the server's error, or
     * the generic one when no server answered.
     */
    private abstract class AlertChangeHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(Throwable e, JSONObject error) {
            stopSpinner();
            // The error body is read as an ErrorCode, and its constant picks the message.
            ErrorCode errorCode = new GsonBuilder().serializeNulls().create().fromJson(error.toString(), ErrorCode.class);
            displayError(ErrorUtils.getErrorMessage(getActivity(), errorCode.getConstant(), null));
        }

        @Override
        public void onFailure(Throwable e, String content) {
            stopSpinner();
            displayError(getActivity().getString(R.string.alert_message_generic_error));
        }
    }

    /**
     * Handle of the one progress dialog while it is showing, otherwise null.
     */
    ProgressDialog mProg;

    private void startSpinner(String message) {
        // A second start while a dialog is showing is ignored, so the first message stays.
        if (mProg == null) {
            // Indeterminate and not cancelable, so the user waits for the reply; the message
            // serves as both title and text.
            mProg = ProgressDialog.show(getActivity(), message, message, true, false);
        }
    }

    private void stopSpinner() {
        if (mProg != null) {
            mProg.cancel();
            // Cleared so that the next startSpinner opens a new dialog.
            mProg = null;
        }
    }

    private void displayError(String message) {
        // An icon id of 0 leaves the dialog's icon empty.
        displayError(getActivity().getString(R.string.error), message, 0);
    }

    private void displayError(String title, String message, int iconResId) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_error, null, false);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView text = (TextView) v.findViewById(R.id.text);

        icon.setImageResource(iconResId);
        text.setText(message);

    	new AlertDialog.Builder(getActivity()).setTitle(title).setView(v).setPositiveButton(R.string.continue_,null).create().show();
    }
}
