/*
 * Lets the user set a new yap PIN after a security question has already been answered. newInstance
 * packs the person, the question id and the answer, and onCreate unpacks them. On submit, the two
 * PIN fields must match and be five characters long. The code then opens a progress dialog and
 * sends changeYapPin with the person id, the first account's id, the question id, the answer and
 * the new PIN. A completed response shows a toast and returns to the "yap_settings" back-stack
 * entry; refusals and failures become an error alert, and onFinish always closes the progress
 * dialog.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.YapChangePinCommand;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

/**
 * Change the user's yap PIN
 */
public class YapChangePinFragment extends Fragment {
    /* Arguments */
    private Person mPerson;

    /* UI Components */
    ProgressDialog mProg;
    /**
     * The new PIN, which is sent as typed once validatePins accepts it.
     */
    private EditText mPin;
    /**
     * Used only to check that the user typed the same PIN twice.
     */
    private EditText mConfirmPin;

    /**
     * Question id and answer from the earlier step, forwarded unchanged with the request.
     */
    private int mQuestionId;
    private String mAnswer;

    private RequestManager mRequestManager;

    public static YapChangePinFragment newInstance(Person person, int questionId, String answer) {
        YapChangePinFragment fragment = new YapChangePinFragment();
        Bundle args = new Bundle();
        args.putSerializable("person", person);
        args.putInt("questionId", questionId);
        args.putString("answer", answer);

        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPerson = (Person) args.getSerializable("person");
            mAnswer = args.getString("answer");
            mQuestionId = args.getInt("questionId");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yap_change_pin, container, false);

        mPin = (EditText) view.findViewById(R.id.pin);
        mConfirmPin = (EditText) view.findViewById(R.id.confirm_pin);
        ((TextView) view.findViewById(R.id.information_panel_text_view)).setText(R.string.yap_pin_explanation);

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePin();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FontHelper.setRobotoFont(getActivity(), getView());

        // The RequestManager is fetched here, after the view exists; changePin runs only from
        // clicks on that view, so it is set by then.
        mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
    }

    private void changePin() {
        // If validation fails, validatePins has already shown the error and no request is sent.
        if (validatePins()) {
            // The same text is used as both the title and the message of the progress dialog.
            startSpinner("Updating...");

            // Only the first entry of the person's accounts array is used, so an empty array
            // throws before any request is sent.
            mRequestManager.changeYapPin(mPerson.id, mPerson.accounts[0].id, mQuestionId, mAnswer,
                    mPin.getText().toString(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            /* Parse the response into a command object */
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            YapChangePinCommand resp = gson.fromJson(response.toString(),
                                    YapChangePinCommand.class);
                            // A response can arrive successfully while the server refuses the
                            // change; the error code constant is turned into text by ErrorUtils.
                            if (resp.getCompletedSuccessfully()) {
                                /* Success, return to previous dialog */
                                onPinChanged();
                            } else {
                                /* Error, display response as an alert message dialog */
                                String error = ErrorUtils.getErrorMessage(getActivity(), resp.getErrorCode().getConstant(), null);
                                displayError(error);
                            }
                        }

                        // A refused or failed request shows why.
                        @Override
                        public void onFailure(Throwable e, JSONObject error) {
                            // The failure body is parsed directly as an ErrorCode, and its
                            // constant selects the message.
                            ErrorCode errorCode = new GsonBuilder().serializeNulls().create().fromJson(error.toString(), ErrorCode.class);
                            displayError(ErrorUtils.getErrorMessage(getActivity(), errorCode.getConstant(), null));
                        }

                        @Override
                        public void onFailure(Throwable e, String content) {
                            // A failure without a JSON body gets a generic message.
                            displayError(getActivity().getString(R.string.alert_message_generic_error));
                        }

                        // onFinish runs after both success and failure and clears mProg, so the
                        // next submit can open a new progress dialog.
                        public void onFinish() {
                            stopSpinner();
                        }
                    });
        }
    }

    private void onPinChanged() {
        if (Log.LOGV) {
            Log.v("Successfully updated, exiting.");
        }

        Toast.makeText(getActivity(), R.string.successfully_changed_pin, Toast.LENGTH_SHORT).show();
        // With flags 0, entries above "yap_settings" are popped and that entry itself stays, so
        // the user lands back on it.
        getFragmentManager().popBackStack("yap_settings", 0);
    }

    private boolean validatePins() {
        boolean valid = false;
        String pin = mPin.getText().toString();
        String confirm = mConfirmPin.getText().toString();

        // The match is checked before the length, so "12345" against "1234" reports a mismatch;
        // two matching values of "1234" report the wrong length.
        if (!pin.equals(confirm)) {
            displayError(getString(R.string.error_pins_dont_match));
        } else if (pin.length() != 5) {
            displayError(getString(R.string.error_pins_wrong_length));
        } else {
            valid = true;
        }

        return valid;
    }

    private void startSpinner(String msg) {
        // The null check prevents a second dialog if submit is tapped again while a request is
        // running.
        if (mProg == null) {
            mProg = ProgressDialog.show(getActivity(), msg, msg, true, false);
        }
    }

    private void stopSpinner() {
        if (mProg != null) {
            mProg.cancel();
            mProg = null;
        }
    }

    private void displayError(String error) {
        // An icon id of 0 is passed, so the one-argument version shows no icon.
        displayError(getActivity().getString(R.string.error), error, 0);
    }

    private void displayError(String title, String errMsg, int iconResId) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because it becomes the dialog's content.
        View v = inflater.inflate(R.layout.dialog_error, null, false);

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView text = (TextView) v.findViewById(R.id.text);

        icon.setImageResource(iconResId);
        text.setText(errMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(v)
                .setPositiveButton(R.string.continue_, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
