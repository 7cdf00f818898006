/*
 * Lets the user set or change the PIN of one card. newInstance places the account id and the Card
 * in the arguments, and onCreate reads them back. When the card has no PIN yet, the old-PIN field
 * is hidden, and handleSubmitChangePIN skips its old-PIN checks whenever that field is not
 * visible. A valid form goes to RequestManager.changePIN, while the host BaseActivity shows the
 * loading state and dialogs. handleSuccessfulChangePin tells success from a server error by an
 * "errorCode" field, and on success marks the Card as having a PIN.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.Card;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserPINFragment extends SherlockFragment {

    private EditText mOldPin;
    private EditText mNewPin;
    private EditText mConfirmPin;

    /**
     * Read from the arguments; onCreateView calls isPinSet on it, so newInstance must have
     * supplied a non-null card.
     */
    private Card mCard;
    private RequestManager mRequestManager;
    private String mAccountId;

    public static ChangeUserPINFragment newInstance(String accountId, Card card) {
        ChangeUserPINFragment f = new ChangeUserPINFragment();

        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putSerializable("card", card);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();
            mAccountId = args.getString("accountId");
            mCard = (Card) args.getSerializable("card");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pin, container, false);
        // Caps all three fields at the pin_length integer resource, so typing past it is blocked;
        // the length check in handleSubmitChangePIN still rejects shorter entries.
        InputFilter[] quantityFilter = new InputFilter[]{
            new InputFilter.LengthFilter(getActivity().getResources().getInteger(R.integer.pin_length))
        };

        mOldPin = (EditText) view.findViewById(R.id.edit_text_header);
        mOldPin.setHint(R.string.change_pin_placeholder_old_pin);
        mOldPin.setFilters(quantityFilter);

        // A card without a PIN has no old PIN to confirm. The field is hidden, and the submit
        // checks test its visibility rather than the card flag.
        if ( !mCard.isPinSet() ) {
            mOldPin.setVisibility(View.GONE);
        }

        mNewPin = (EditText) view.findViewById(R.id.edit_text_new);
        mNewPin.setHint(R.string.change_pin_placeholder_new_pin);
        mNewPin.setFilters(quantityFilter);

        mConfirmPin = (EditText) view.findViewById(R.id.edit_text_confirm);
        mConfirmPin.setHint(R.string.change_pin_placeholder_confirm_pin);
        mConfirmPin.setFilters(quantityFilter);

        // Fetched once per view from the application context under a custom service name.
        mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");


        Button submitBtn = (Button) view.findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmitChangePIN();
            }
        });

        return view;
    }

    /**
     * Runs for any response that reached onSuccess; the "errorCode" field decides between the
     * success and failure branches.
     */
    private void handleSuccessfulChangePin(JSONObject object){
        final BaseActivity activity = (BaseActivity) getActivity();
        if (!object.has("errorCode")) {
            // Updates this fragment's Card so that its isPinSet reflects the newly set PIN.
            mCard.setIsPinSet(true);
            activity.showDialog(getActivity().getString(R.string.alert_title_successful_operation),
                    activity.getResources().getString(R.string.alert_message_successful_information_for_change_pin),
                    OperationResultDialog.OperationResult.SUCCESS);
            activity.onBackPressed();
        } else {

            activity.hideLoading();
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorCode errorCode = gson.fromJson(object.getJSONObject("errorCode").toString(), ErrorCode.class);
                String errorString = errorCode.getSampleMessage();

                // Replaces the exact server text for a wrong old PIN with a localized string; any
                // other message is shown as received.
                if(errorString.equals("Error: oldPin incorrect.")) {
                    errorString = getActivity().getResources().getString(R.string.error_msg_auth_error_incorrect_oldpin);
                }

                activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
                        errorString,OperationResultDialog.OperationResult.FAILURE);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Checks in order: blank new or confirm PIN, or a blank old PIN while its field is visible;
     * then the wrong length for the new PIN or a visible old PIN; then a confirm value that
     * differs from the new PIN. For example, with a pin_length of 4, a new PIN "123" fails the
     * length check even when the confirm field matches. The confirm field's length is not checked
     * on its own, but it must equal the new PIN.
     */
    private void handleSubmitChangePIN() {
        String newPin = mNewPin.getText().toString();
        String oldPin = mOldPin.getText().toString();
        String confirmPin = mConfirmPin.getText().toString();
        final BaseActivity activity = (BaseActivity) getActivity();
        int pinLength  = getActivity().getResources().getInteger(R.integer.pin_length) ;

        if (newPin.trim().equals("") || ((oldPin.trim().equals("") &&
                (mOldPin.getVisibility() == View.VISIBLE) ))|| confirmPin.trim().equals("")) {
            activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
            getActivity().getString(R.string.alert_message_blank_fields_error),
                    OperationResultDialog.OperationResult.FAILURE);
        } else if(mNewPin.length() != pinLength ||
                ((mOldPin.length() != pinLength) && (mOldPin.getVisibility() == View.VISIBLE))) {
            activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
                    String.format(getActivity().getString(R.string.alert_message_pin_length_error), pinLength),
                    OperationResultDialog.OperationResult.FAILURE);
        } else if (!confirmPin.equals(newPin)) {
            activity.showDialog(getString(R.string.alert_title_failed_operation),
                    getString(R.string.alert_message_failed_information_for_different_pin_error, 6),
                    OperationResultDialog.OperationResult.FAILURE);
        } else {
            // When the old-PIN field is hidden, oldPin is whatever text that field holds, and it
            // is still sent.
            mRequestManager.changePIN(mAccountId, mCard.id, oldPin, newPin, new RequestManager.RequestManagerResponseHandler() {

                @Override
                public void onSuccess(Object object) {
                    handleSuccessfulChangePin((JSONObject)object);
                }

                @Override
                public void onStart(){
                    activity.showLoading();
                }

                @Override
                public void onFinish(){
                    activity.hideLoading();
                }

                @Override
                public void onFailure(String errorTitle, String errorMessage) {
                    activity.showDialog(errorTitle,errorMessage,OperationResultDialog.OperationResult.FAILURE);
                }
            });
        }
    }
}
