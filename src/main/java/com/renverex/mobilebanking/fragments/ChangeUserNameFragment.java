/*
 * Lets the user change their username by entering their password and the new name twice.
 * handleSubmitChangeInUserName checks the fields locally and only then calls
 * RequestManager.changeUsername. The callbacks of that request drive the host BaseActivity's
 * loading indicator and dialogs. A response that reaches onSuccess goes to
 * handleSuccessfulChangeUserName, which tells success from a server error by the presence of an
 * "errorCode" field. The host must be a BaseActivity, because getActivity() is cast to that type.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserNameFragment extends Fragment {

    private EditText mEditTextPassword;
    private EditText mEditTextNewUserName;
    private EditText mEditTextConfirmUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_information, container, false);

        // The header field of this layout serves as the password input here, and its hint gives
        // that role.
        mEditTextPassword = (EditText) view.findViewById(R.id.edit_text_header);
        mEditTextPassword.setHint(R.string.change_username_placeholder_password);

        mEditTextNewUserName = (EditText) view.findViewById(R.id.edit_text_new);
        mEditTextNewUserName.setHint(R.string.change_username_placeholder_new_username);

        mEditTextConfirmUserName = (EditText) view.findViewById(R.id.edit_text_confirm);
        mEditTextConfirmUserName.setHint(R.string.change_username_placeholder_confirm_username);

        Button submitBtn = (Button) view.findViewById(R.id.submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmitChangeInUserName();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.profile_change_username);
    }

    /**
     * Checks run in order: any field blank after trimming, then the two names differing; each
     * failure shows a dialog and stops. Only the blank check trims. The match check and the
     * request use the raw text, so "bob " and "bob" do not match.
     */
    private void handleSubmitChangeInUserName() {

        final String newUserName = mEditTextNewUserName.getText().toString();
        final String confirmUserName = mEditTextConfirmUserName.getText().toString();
        final String password = mEditTextPassword.getText().toString();
        // Held in a final local so the anonymous response handler can use the same activity.
        final BaseActivity activity = (BaseActivity) getActivity();

        if (newUserName.trim().equals("") || confirmUserName.trim().equals("") || password.trim().equals("")) {
            activity.showDialog(
                    getActivity().getString(R.string.alert_title_failed_operation),
                    getActivity().getString(R.string.alert_message_blank_fields_error),
                    OperationResultDialog.OperationResult.FAILURE);
        } else if (!newUserName.equals(confirmUserName)) {
            activity.showDialog(
                    getActivity().getString(R.string.alert_title_failed_operation),
                    getActivity().getString(R.string.alert_message_user_name_not_match),
                    OperationResultDialog.OperationResult.FAILURE);
        } else {
            // The RequestManager is obtained from the application context under a custom service
            // name.
            RequestManager requestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
            requestManager.changeUsername(newUserName, password, new RequestManager.RequestManagerResponseHandler() {
                @Override
                public void onSuccess(Object object) {
                    // A successful response can still carry a server error in an "errorCode"
                    // field, which handleSuccessfulChangeUserName checks.
                    handleSuccessfulChangeUserName((JSONObject) object, activity);
                }

                @Override
                public void onStart() {
                    activity.showLoading();
                }

                @Override
                public void onFinish() {
                    activity.hideLoading();
                }

                @Override
                public void onFailure(String errorTitle, String errorMessage) {
                    activity.showDialog(errorTitle, errorMessage,OperationResultDialog.OperationResult.FAILURE);
                }
            });
        }
    }

    /**
     * On success it shows a success dialog and then calls onBackPressed. Otherwise it hides the
     * loading view, reads the nested errorCode object with Gson and shows its sample message. If
     * that parsing throws, the stack trace is printed and no dialog appears.
     */
    private void handleSuccessfulChangeUserName(JSONObject object, BaseActivity activity) {
        if (!object.has("errorCode")) {

            activity.showDialog(getActivity().getString(R.string.alert_title_successful_operation),
                    activity.getResources().getString(R.string.alert_message_successful_information_for_change_user_name),
                    OperationResultDialog.OperationResult.SUCCESS);
            activity.onBackPressed();
        } else {

            activity.hideLoading();
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorCode errorCode = gson.fromJson(object.getJSONObject("errorCode").toString(), ErrorCode.class);
                activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
                        errorCode.getSampleMessage(),OperationResultDialog.OperationResult.FAILURE);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
