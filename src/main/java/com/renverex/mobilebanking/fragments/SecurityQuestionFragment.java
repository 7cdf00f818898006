/*
 * Asks the user a security question during sign-in and, on a correct answer, completes
 * authentication through a bypass token. The question text comes from a string array indexed by
 * the question id. Continue sends the answer to obtain a token. A token response without an
 * errorCode key is saved in preferences and used at once, with the stored username and password,
 * for a second request whose success opens the accounts screen. Failed token attempts are counted,
 * and after five of them Continue only shows a blocking dialog.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.logic.PreferencesHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.AuthenticateUsingSecurityQuestionBypass;
import com.renverex.mobilebanking.models.Commands.CreateSecurityQuestionBypassToken;
import com.renverex.mobilebanking.models.DataTypes.ErrorCode;
import com.renverex.mobilebanking.models.DataTypes.SecurityQuestion;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing Security Question Fragment.
 */
public class SecurityQuestionFragment extends Fragment {

    /**
     * Read from the arguments in onCreate; its id must parse as an integer that falls inside the
     * securityQuestions array, which onCreateView indexes with it.
     */
    private SecurityQuestion mSecurityQuestion;

    private String mUsername;

    /**
     * Kept with the username so the authentication request that follows a successful answer can
     * send them again.
     */
    private String mPassword;

    private RequestManager mRequestManager;

    private EditText mEditTextForAnswer;

    /**
     * Stores the bypass token obtained from a correct answer.
     */
    private PreferencesHelper mPreferencesHelper;

    /**
     * Counts failed token attempts: it grows on a request failure and on a response carrying an
     * errorCode. It is reset in onCreateView, so the count restarts whenever the view is
     * recreated.
     */
    private int mFailedAttempts;

    /**
     * Creating new instance of SecurityQuestionFragment and saving to it username, password and security question.
     */
    public static SecurityQuestionFragment newInstance(String username, String password, SecurityQuestion securityQuestion) {
        SecurityQuestionFragment f = new SecurityQuestionFragment();

        // Supply all input arguments as an arguments Bundle.
        Bundle args = new Bundle();

        args.putString("username", username);
        args.putString("password", password);

        args.putSerializable("question", securityQuestion);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without arguments the fields stay null, and onCreateView needs mSecurityQuestion, so the
        // fragment must be built through newInstance.
        if (args != null) {
            setUsername(args.getString("username"));
            setPassword(args.getString("password"));
            setSecurityQuestion((SecurityQuestion) args.getSerializable("question"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security_question, container, false);

        // Setting handlers for views.
        Button buttonForContinue = (Button) view.findViewById(R.id.security_question_button_for_continue);
        final TextView textViewForQuestion = (TextView) view.findViewById(R.id.security_question_text_view_question);
        mEditTextForAnswer = (EditText) view.findViewById(R.id.security_question_edit_text_for_answer);

        buttonForContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After five failed attempts further answers are blocked.
                if (mFailedAttempts < 5) {
                    handleContinueButtonClick();
                } else {
                    // Example: after four failures the counter is 4 and a fifth answer is still
                    // sent; if that one fails too, the counter reaches 5 and every later click
                    // lands here.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    final OperationResultDialog operationResultDialog = new OperationResultDialog("Error",
                            "Temporarily blocked from authentication", OperationResultDialog.OperationResult.FAILURE);
                    // Not cancelable, so the button is the only way out, and it presses Back to
                    // leave the screen.
                    operationResultDialog.setCancelable(false);
                    operationResultDialog.show(fragmentManager, "fragment_dialog");
                    operationResultDialog.setFirstButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().onBackPressed();
                            operationResultDialog.dismiss();
                        }
                    });
                }
            }
        });

        // Getting configurable security question phrases.
        String[] securityQuestions = getResources().getStringArray(R.array.securityQuestions);
        // The id string is parsed and used as an index into the configured phrases; for example,
        // id "2" shows the third entry.
        textViewForQuestion.setText(securityQuestions[Integer.parseInt(mSecurityQuestion.getId())]);

        // Retrieving request manager object.
        mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");

        // Setting font for all views in current fragment.
        FontHelper.setRobotoFont(getActivity(), view);

        mPreferencesHelper = new PreferencesHelper(getActivity());

        // Resetting here ties the attempt limit to this view instance.
        mFailedAttempts = 0;
        return view;
    }

    public SecurityQuestion getSecurityQuestion() {
        return mSecurityQuestion;
    }

    public void setSecurityQuestion(SecurityQuestion securityQuestion) {
        this.mSecurityQuestion = securityQuestion;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * Send Create Security Bypass Token Request to REV service.
     */
    public void sendCreateSecurityBypassTokenRequest(String answer) {
        mRequestManager.createSecurityQuestionBypassToken(answer, new RequestManager.RequestManagerResponseHandler() {
            @Override
            public void onSuccess(Object object) {
                // Requesting authentication with token, unless the fragment was detached before
                // the request finished.
                if (getActivity() != null)
                    handleSuccessfulBypassTokenCreationRequest((JSONObject) object);
            }

            // Loading is shown here but hidden only on failures or error responses; on full
            // success it stays until the accounts screen opens.
            @Override
            public void onStart() {
                ((AuthorizationActivity) getActivity()).showLoading();
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(String title, String message) {
                    // Counted before the activity check, so a failure still counts even if the
                    // fragment has been detached.
                    ++mFailedAttempts;
                    // The fragment may have been detached before the request finished.
                    if (getActivity() == null)
                        return;
                    ((AuthorizationActivity) getActivity()).hideLoading();
                    ((AuthorizationActivity) getActivity()).showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    /**
     * Send Try Again Authentication With Token Request to REV service.
     */
    public void sendAuthenticationRequestWithBypassToken(String username, String password, String token) {
        mRequestManager.authenticateWithBypassToken(username, password, token, new RequestManager.RequestManagerResponseHandler() {
            @Override
            public void onSuccess(Object object) {
                // Handling authentication response, unless the fragment was detached before the
                // request finished.
                if (getActivity() != null)
                    handleSuccessfulAuthenticationWithBypassTokenRequest((JSONObject) object);
            }

            // The indicator shown by the token request is still on at this point, so nothing is
            // started here.
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(String title, String message) {
                // The fragment may have been detached before the request finished.
                if (getActivity() == null)
                    return;
                ((AuthorizationActivity) getActivity()).hideLoading();
                ((AuthorizationActivity) getActivity()).showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    /**
     * Handler method for successful Authentication With Token Request.
     *
     * @param object json object received as response.
     */
    private void handleSuccessfulAuthenticationWithBypassTokenRequest(JSONObject object) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        AuthenticateUsingSecurityQuestionBypass authenticateUsingSecurityQuestionBypass = gson.fromJson(object.toString(), AuthenticateUsingSecurityQuestionBypass.class);

        // Success is judged by a null error code in the parsed command, and any code is turned
        // into a message by ErrorUtils.
        if (authenticateUsingSecurityQuestionBypass.getErrorCode() == null) {
            ((AuthorizationActivity) getActivity()).showAccountsActivity();
        } else {
            ((AuthorizationActivity) getActivity()).hideLoading();

            String errorMessage = ErrorUtils.getErrorMessage(getActivity(), authenticateUsingSecurityQuestionBypass.getErrorCode().getConstant(), null);
            ((AuthorizationActivity) getActivity()).showDialog(getResources().getString(R.string.alert_title_failed_operation),
                    errorMessage, OperationResultDialog.OperationResult.FAILURE);
        }
    }

    /**
     * Handler method for successful Create Security Bypass Token Request.
     *
     * @param object json object received as response.
     */
    private void handleSuccessfulBypassTokenCreationRequest(JSONObject object) {
        // This response is judged by whether the raw JSON has an errorCode key, unlike the
        // authentication response, which is checked after parsing.
        if (!object.has("errorCode")) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            CreateSecurityQuestionBypassToken createSecurityQuestionBypassToken = gson
                    .fromJson(object.toString(), CreateSecurityQuestionBypassToken.class);

            // Saved under "bypassToken" before the authentication request is sent with the same
            // token.
            mPreferencesHelper.setString("bypassToken", createSecurityQuestionBypassToken
                    .securityQuestionBypassToken);

            sendAuthenticationRequestWithBypassToken(mUsername, mPassword,
                    createSecurityQuestionBypassToken.securityQuestionBypassToken);
        } else {
            // An error response counts as a failed attempt, the same as a request failure.
            ++mFailedAttempts;
            ((AuthorizationActivity) getActivity()).hideLoading();
            // If errorCode cannot be read or parsed, the exception is only printed and no dialog
            // appears, although loading has already been hidden.
            try {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ErrorCode errorObject = gson.fromJson(object.getJSONObject("errorCode").toString(), ErrorCode.class);
                String errorMessage = ErrorUtils.getErrorMessage(getActivity(), errorObject.getConstant(), null);

                // For codes 6090 and 1, the dialog's button also pops the back stack and dismisses
                // any dialog tagged fragment_dialog; other codes get a plain failure dialog.
                if (errorObject.getCode() == 6090 || errorObject.getCode() == 1) {
                    ((AuthorizationActivity) getActivity()).showDialog(getActivity().getString(R.string.alert_title_failed_operation), errorMessage, OperationResultDialog.OperationResult.FAILURE, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            DialogFragment dialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fragment_dialog");
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    ((AuthorizationActivity) getActivity()).showDialog(getActivity().getString(R.string.alert_title_failed_operation), errorMessage, OperationResultDialog.OperationResult.FAILURE);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Handler method for continue button click. This method sends request for obtaining
     * the security question bypass token with the given answer.
     */
    private void handleContinueButtonClick() {
        // The text is sent as typed, with no trimming and no empty check.
        String answer = mEditTextForAnswer.getText().toString();
        sendCreateSecurityBypassTokenRequest(answer);
    }
}
