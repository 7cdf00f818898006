/*
 * Lets the user change their password. onCreateView inflates a form with old, new and confirm
 * fields, masks all three, and wires the submit button to handleSubmitChangeInPassword. That
 * method checks the input locally and only then asks the RequestManager, taken from the
 * application context under "REV_RequestManager", to change the password. The request callbacks
 * drive the hosting BaseActivity's loading indicator and dialogs. A successful response is still
 * checked by handleSuccessfulChangePassword, because a body carrying "errorCode" counts as a
 * failure.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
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

public class ChangeUserPasswordFragment extends Fragment
{
    private EditText mEditTextConfirmPassword;

    private EditText mEditTextOldPassword;
    private EditText mEditTextPassword;

    public ChangeUserPasswordFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_change_user_information,
                container, false);

        mEditTextPassword = (EditText) view.findViewById(R.id.edit_text_new);
        mEditTextConfirmPassword = (EditText) view.findViewById(R.id.edit_text_confirm);
        // The old password is read from the view with id edit_text_header.
        mEditTextOldPassword = (EditText) view.findViewById(R.id.edit_text_header);

        // All three fields are masked so typed characters are hidden.
        mEditTextOldPassword.setTransformationMethod(
                PasswordTransformationMethod.getInstance());
        mEditTextPassword.setTransformationMethod(
                PasswordTransformationMethod.getInstance());
        mEditTextConfirmPassword.setTransformationMethod(
                PasswordTransformationMethod.getInstance());

        Button submitBtn = (Button) view.findViewById(R.id.submit);
        submitBtn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        handleSubmitChangeInPassword();
                    }
                });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The title is set here rather than in onCreateView because it needs the attached
        // activity.
        getActivity().setTitle(R.string.profile_change_password);
    }

    private void handleSubmitChangeInPassword()
    {
        final String confirmPassword = mEditTextConfirmPassword.getText(
                ).toString();
        final String oldPassword = mEditTextOldPassword.getText(
                ).toString();
        final String password = mEditTextPassword.getText(
                ).toString();
        // The host must be a BaseActivity, since its dialog and loading methods are used below.
        // The cast fails otherwise.
        final BaseActivity activity = (BaseActivity) getActivity();

        // Trimming makes a field of only spaces count as blank. The checks run in order: blank,
        // then length, then match, so only the first failing rule is reported.
        if (password.trim().equals("")
                || confirmPassword.trim().equals("")
                || oldPassword.trim().equals(""))
        {
            activity.showDialog(
                        getActivity().getString(
                        R.string.alert_title_failed_operation),
                        getActivity().getString(
                        R.string.alert_message_blank_fields_error),
                        OperationResultDialog.OperationResult.FAILURE);
        }
        else if (password.length() < Constants.PASSWORD_LENGTH)
        {
            // The length check uses the untrimmed new password against Constants.PASSWORD_LENGTH
            // (6). For example, "abc12" (5 characters) is rejected and "abc123" passes.
            activity.showDialog(
                    getActivity().getString(
                            R.string.alert_title_failed_operation),
                    String.format(
                            getActivity().getString(
                                    R.string.alert_message_password_length_error),
                            Constants.PASSWORD_LENGTH),
                            OperationResultDialog.OperationResult.FAILURE);
        }
        else if (!password.equals(confirmPassword))
        {
            activity.showDialog(
                    getActivity().getString(
                            R.string.alert_title_failed_operation),
                    String.format(
                            getActivity().getString(
                                    R.string.alert_message_different_password_error),
                            Constants.PASSWORD_LENGTH),
                            OperationResultDialog.OperationResult.FAILURE);
        }
        else
        {
            // The request manager is looked up by name only after every local check has passed, so
            // invalid input never reaches the server.
            RequestManager requestManager = (RequestManager) getActivity().getApplicationContext(
                    ).getSystemService("REV_RequestManager");
            requestManager.changePassword(oldPassword,
                          password,
                          new RequestManager.RequestManagerResponseHandler()
            {
                @Override
                public void onSuccess(Object object)
                {
                    // The success payload is cast to JSONObject, so the request manager is
                    // expected to deliver one for this call.
                    handleSuccessfulChangePassword((JSONObject) object,
                                                   activity);
                }

                @Override
                public void onStart()
                {
                    // The loading indicator is shown when the request starts and hidden in
                    // onFinish.
                    activity.showLoading();
                }

                @Override
                public void onFinish()
                {
                    activity.hideLoading();
                }

                @Override
                public void onFailure(String errorTitle, String errorMessage)
                {
                    activity.showDialog(errorTitle,
                            errorMessage,
                            OperationResultDialog.OperationResult.FAILURE);
                }
            });
        }
    }

    private void handleSuccessfulChangePassword(JSONObject object, BaseActivity activity)
    {
        // A response without an "errorCode" key means the change was accepted. The success dialog
        // is shown, and then onBackPressed leaves this screen.
        if (!object.has("errorCode"))
        {
            activity.showDialog(getActivity().getString(
                    R.string.alert_title_successful_operation),
                    activity.getResources().getString(
                            R.string.alert_message_successful_information_for_change_password),
                            OperationResultDialog.OperationResult.SUCCESS);
            activity.onBackPressed();
        }
        else
        {
            // Loading is hidden here as well as in onFinish, so the error dialog does not appear
            // under the indicator.
            activity.hideLoading();

            try
            {
                Gson gson = new GsonBuilder().serializeNulls().create();
                // The nested "errorCode" object is re-serialized and parsed by Gson into
                // ErrorCode, whose sample message becomes the dialog text.
                ErrorCode errorCode = gson.fromJson(
                        object.getJSONObject("errorCode").toString(),
                        ErrorCode.class);
                activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
                        errorCode.getSampleMessage(),
                        OperationResultDialog.OperationResult.FAILURE);
            }
            catch (JsonSyntaxException e)
            {
                // If parsing fails, the stack trace is only printed and the user sees no dialog.
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
