/*
 * Shows the user's email and first phone number, taken from the Person held by the application
 * context, and lets the user edit and submit both. A single button toggles: the first press
 * enables the fields and becomes a confirm button, and confirming validates the input, sends
 * changePhoneAndEmail, then locks the fields and restores the edit button. A result that is not a
 * JSONObject counts as success: the person is fetched again through me() and stored on
 * RevMobileApplication. A JSONObject result is read as an error body. updateForm refills the
 * fields from the stored Person.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.Program;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoFragment extends Fragment
{
    /**
     * These three are looked up from the application context in onCreateView. Only mPerson is
     * refreshed later, by updateForm.
     */
    private RequestManager mRequestManager;
    private Person mPerson;
    private Program mProgram;

    /**
     * Both fields stay disabled except between an edit press and the following confirm press.
     */
    private EditText mEditTextForEmail;
    private EditText mEditTextForMobilePhone;

    /**
     * This button's label and click listener are swapped between edit mode and confirm mode.
     */
    private Button mEditButton;

    /**
     * A blank field blocks confirmation only while its group is visible.
     */
    private LinearLayout mMobilePhoneGroup;
    private LinearLayout mMailGroup;

    public ContactInfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_info,
                container, false);

        FontHelper.setRobotoFont(getActivity(), view);

        mEditButton = (Button) view.findViewById(R.id.contact_info_button_for_edit);
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleEditButtonClick();
            }
        });

        mEditTextForMobilePhone = (EditText) view.findViewById(R.id.contact_info_edit_text_mobile_phone);
        mEditTextForEmail = (EditText) view.findViewById(R.id.contact_info_edit_text_mail);

        TextView informationPanelTextViewDescription = (TextView) view.findViewById(R.id.information_panel_text_view);
        informationPanelTextViewDescription.setText(getActivity().getResources().getString(R.string.contact_info_information));

        TextView informationPanelTextViewTitle = (TextView) view.findViewById(R.id.information_panel_title);
        informationPanelTextViewTitle.setVisibility(View.VISIBLE);
        informationPanelTextViewTitle.setText(getActivity().getResources().getString(R.string.contact_info_information_title));

        // Services are fetched by string name. mPerson is dereferenced straight away, so the
        // Person must already be registered.
        mRequestManager = (RequestManager)getActivity().getApplicationContext().getSystemService("REV_RequestManager");
        mPerson = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
        mProgram = (Program)getActivity().getApplicationContext().getSystemService("REV_Program");

        // A null email leaves the field as the layout provides it.
        if (mPerson.email != null)
        {
            mEditTextForEmail.setText(mPerson.email);
        }

        // Only the first phone is shown. The guard skips a null or empty array.
        if (mPerson.phones != null && mPerson.phones.length > 0)
        {
            mEditTextForMobilePhone.setText(mPerson.phones[0].number);
        }

        // The fields start read-only until the edit button is pressed.
        mEditTextForMobilePhone.setEnabled(false);
        mEditTextForEmail.setEnabled(false);

        mMailGroup = (LinearLayout) view.findViewById(R.id.contact_info_mail_group);
        mMobilePhoneGroup = (LinearLayout) view.findViewById(R.id.contact_info_mobile_phone_group);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.profile_contact_info);
    }

    /**
     * The fields must already exist, so call this only after onCreateView. A null email or an
     * empty phone list leaves the current text in place rather than clearing it.
     */
    public void updateForm()
    {
        mPerson = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");

        if (mPerson.email != null)
        {
            mEditTextForEmail.setText(mPerson.email);
        }

        if (mPerson.phones != null && mPerson.phones.length > 0)
        {
            mEditTextForMobilePhone.setText(mPerson.phones[0].number);
        }
    }

    /**
     * The request carries the stored person's id and the program's country code. Both values are
     * always sent, even one from a hidden group that may be empty.
     */
    private void sendChangePhoneAndEmail(String newPhone, String newEmail)
    {
        String id = mPerson.id;
        String countryCode = mProgram.countryCode;

        mRequestManager.changePhoneAndEmail(id, countryCode, newPhone, newEmail ,
                new RequestManager.RequestManagerResponseHandler(){
            @Override
            public void onSuccess(Object object){
                handleSuccessfulContactInfoUpdate(object);
            }

            // Loading is shown here but onFinish does nothing. The indicator is hidden instead by
            // the failure path or by the later me() result.
            @Override
            public void onStart(){
                ((BaseActivity)getActivity()).showLoading();
            }

            @Override
            public void onFinish(){

            }

            // Loading is hidden before the dialog so the error is visible.
            @Override
            public void onFailure(String errorTitle, String errorMessage){
                ((BaseActivity)getActivity()).hideLoading();
                ((BaseActivity)getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    /**
     * The result type decides the outcome: a JSONObject is an error body, and anything else means
     * the server accepted the change.
     */
    public void handleSuccessfulContactInfoUpdate(Object object)
    {
        final BaseActivity activity = (BaseActivity) getActivity();

        if (!(object instanceof JSONObject))
        {
            // After a successful update the profile is fetched again, so the stored Person matches
            // the server.
            mRequestManager.me(new RequestManager.RequestManagerResponseHandler()
            {
                @Override
                public void onSuccess(Object object)
                {
                    // Logging happens only when Log.LOGV is set.
                    if (Log.LOGV)
                    {
                        Log.v("Person response: " + object.toString());
                    }

                    // The response text is parsed into a Person and replaces the application's
                    // copy. The fields on screen are not refilled here, so updateForm must be
                    // called to show the new values.
                    Gson gson = new GsonBuilder().create();
                    Person person = gson.fromJson(object.toString(), Person.class);
                    ((RevMobileApplication)getActivity().getApplicationContext()).setPerson(person);
                    ((BaseActivity)getActivity()).hideLoading();
                    ((BaseActivity) getActivity()).showDialog(getActivity().getString(R.string.alert_title_successful_operation),
                          ((BaseActivity) getActivity()).getResources().getString(R.string.alert_message_successful_information_for_contact_information),
                          OperationResultDialog.OperationResult.SUCCESS);

                    // Focus is cleared so no edit field keeps focus once the dialog appears.
                    if (((BaseActivity)getActivity()).getCurrentFocus() != null)
                    {
                        ((BaseActivity)getActivity()).getCurrentFocus().clearFocus();
                    }
                }

                // This is empty because loading is already showing from the update request. It
                // stays until onSuccess or onFailure hides it.
                @Override
                public void onStart()
                {
                }

                @Override
                public void onFinish()
                {
                }

                @Override
                public void onFailure(String errorTitle, String errorMessage)
                {
                    // This error is logged only when the verbose flag is set.
                    if (Log.LOGV)
                    {
                        Log.e("Person failed: " + errorTitle + ": " + errorMessage);
                    }

                    ((BaseActivity)getActivity()).hideLoading();
                    ((BaseActivity)getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
                }
            });
        }
        else
        {
            // Loading is hidden before the error dialog is shown.
            activity.hideLoading();

            try
            {
                Gson gson = new GsonBuilder().serializeNulls().create();
                // The nested "errorCode" object is re-serialized and parsed into ErrorCode. On a
                // parse failure the stack trace is only printed and no dialog appears.
                ErrorCode errorCode = gson.fromJson(((JSONObject) object).getJSONObject("errorCode").toString(),
                        ErrorCode.class);
                activity.showDialog(getActivity().getString(R.string.alert_title_failed_operation),
                                    errorCode.getSampleMessage(),
                                    OperationResultDialog.OperationResult.FAILURE);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fields are enabled and the listener is swapped, so the next press confirms instead of
     * editing again.
     */
    private void handleEditButtonClick()
    {
        mEditTextForMobilePhone.setEnabled(true);
        mEditTextForEmail.setEnabled(true);

        mEditButton.setText(R.string.confirm);
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleConfirmButtonClick();
            }
        });
    }

    /**
     * The input is not trimmed, so a single space passes. Because && binds tighter than ||, each
     * emptiness test applies only to its visible group. For example, with the phone group hidden
     * and the phone field empty but the mail "a@b" and visible, the request is sent.
     */
    private void handleConfirmButtonClick()
    {
        String currentMobilePhone = mEditTextForMobilePhone.getText().toString();
        String currentMail = mEditTextForEmail.getText().toString();

        if (mMobilePhoneGroup.getVisibility() == View.VISIBLE && currentMobilePhone.equals("") ||
            mMailGroup.getVisibility() == View.VISIBLE && currentMail.equals(""))
        {
            ((BaseActivity) getActivity()).showDialog(
                    getActivity().getString(R.string.alert_title_failed_operation),
                    getActivity().getString(R.string.alert_message_blank_fields_error),
                    OperationResultDialog.OperationResult.FAILURE);
        }
        else
        {
            sendChangePhoneAndEmail(currentMobilePhone, currentMail);
        }

        // The fields are locked and the edit button is restored even after a blank-field error.
        // The user must press edit again, and the typed text is kept.
        mEditTextForMobilePhone.setEnabled(false);
        mEditTextForEmail.setEnabled(false);

        mEditButton.setText(R.string.button_for_edit);
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleEditButtonClick();
            }
        });
    }
}
