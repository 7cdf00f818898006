/*
 * Shows the security actions available for one card of one account (report lost or stolen,
 * activate, change PIN) and runs the report and replacement flows. newInstance packs the account
 * id and card into the arguments, and onCreateView reads them back and wires the three buttons.
 * setButtonStates then shows each button only when the card and the program flags allow it. The
 * fragment registers with the application on attach and unregisters on detach, so onPersonUpdated
 * can swap in the refreshed card and recompute the buttons. Reporting goes from a choice dialog to
 * a request, then a response check, then an optional replacement dialog and request, and each
 * success asks the application to refresh the person data.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.OrderReplacementCardCommand;
import com.renverex.mobilebanking.models.Commands.ReportCardMissingCommand;
import com.renverex.mobilebanking.models.DataTypes.Card;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import java.util.Arrays;

import org.json.JSONObject;

public class SecurityFragment extends Fragment implements RevMobileApplication.OnPersonUpdatedListener {

    /**
     * Looked up in onCreateView, so both request methods can only run once the view exists.
     */
    private RequestManager mRequestManager;

    private Button mReport;
    /**
     * Message shown in place of the buttons when setButtonStates hides all three of them.
     */
    private TextView mNoActions;

    private Button mActivate;

    private Button mChangePin;

    /**
     * The card whose actions are shown. onPersonUpdated replaces it with the matching card from
     * refreshed data and writes it back into the arguments so the two stay in step.
     */
    private Card mCard;

    /**
     * Id of the account that owns mCard; used to find that account in refreshed person data and
     * sent with every request.
     */
    private String mAccountId;

    /**
     * The Bundle is attached only when card is non-null, and onCreateView reads the arguments
     * without a null check, so callers must pass a card.
     */
    public static SecurityFragment newInstance(String accountId, Card card) {
        SecurityFragment f = new SecurityFragment();

        // Supply all input arguments as an arguments Bundle.
        if (card != null) {
            Bundle args = new Bundle();
            args.putString("accountId", accountId);
            args.putSerializable("card", card);
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);

        Bundle bundle = getArguments();

        // Populate all the instance variables of the class with the arguments of the input variable bundle.
        mAccountId = bundle.getString("accountId");
        // The card comes back from the Bundle as Serializable; onPersonUpdated overwrites this
        // same key with the refreshed card.
        mCard = (Card) bundle.getSerializable("card");

        // Set necessary special fonts for all views inside the fragment view.
        FontHelper.setRobotoFont(getActivity(), view);

        mReport = (Button) view.findViewById(R.id.report_card_button_for_report);
        mReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleReportButtonClick();
            }
        });

        mNoActions = (TextView) view.findViewById(R.id.card_pending_fulfillment);

        mActivate = (Button) view.findViewById(R.id.report_card_button_for_activate);
        mActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateCardFragment activateCardFragment = ActivateCardFragment.newInstance(mAccountId, mCard.id);

                // Replacing android.R.id.content swaps the whole activity content, and the back
                // stack entry lets Back return to this fragment.
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(android.R.id.content, activateCardFragment)
                        .addToBackStack("security_fragment")
                        .commit();
            }
        });

        mChangePin = (Button) view.findViewById(R.id.report_card_button_for_change_pin);
        mChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PIN change receives the whole card, while activation above receives only its id.
                ChangeUserPINFragment changeUserPINFragment = ChangeUserPINFragment.newInstance(mAccountId, mCard);

                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(android.R.id.content, changeUserPINFragment)
                        .addToBackStack("security_fragment")
                        .commit();
            }
        });

        // Resolved by a custom service name through the application context rather than created
        // here.
        mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows the masked card number as the title; onDetach later restores the account title.
        getActivity().setTitle(getString(R.string.card, mCard.getMaskedPAN()));

        // First evaluation of button visibility; later evaluations come from onPersonUpdated.
        setButtonStates();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Register this fragment as a listener for changes related to person.
        RevMobileApplication revMobileApplication = (RevMobileApplication) activity.getApplicationContext();
        // Paired with the unregisterListener call in onDetach, so updates stop once the fragment
        // leaves its activity.
        revMobileApplication.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Restores the title that onActivityCreated replaced with the card number.
        getActivity().setTitle(R.string.manage_account);

        // Stop receiving person related events.
        RevMobileApplication revMobileApplication = (RevMobileApplication) getActivity().getApplicationContext();
        revMobileApplication.unregisterListener(this);
    }

    /**
     * Looks up the account whose id equals mAccountId, then the card in it with mCard's id, and
     * adopts that card. The inner break stops at the first matching card, and the outer break
     * stops at the first matching account. If nothing matches, mCard stays as it was, but the
     * buttons are still recomputed. Example: if the refreshed card's isCanReportLostStolen() now
     * returns false, the report button becomes GONE after this call.
     */
    @Override
    public void onPersonUpdated(Person person) {
        // Updating current card.
        for (CustomerAccount account : person.accounts) {
            // Find the account this card belongs to.
            if (account.id.equals(mAccountId)) {
                for (Card card : account.cards) {
                    if (mCard.id.equals(card.id)) {
                        mCard = card;

                        // Keeps the arguments current so a recreated view reads the refreshed card
                        // in onCreateView instead of the old one.
                        getArguments().putSerializable("card", card);

                        break;
                    }
                }

                break;
            }
        }

        setButtonStates();
    }

    /**
     * Each button follows one card flag, and activation also needs the program_features_activation
     * resource flag. areButtonsVisible records whether any button ended up VISIBLE, and the
     * no-actions message is shown only when none did. Example: a card that can set a PIN but
     * cannot be reported or activated shows only the PIN button and hides the message.
     */
    private void setButtonStates() {
        boolean areButtonsVisible = false;

        if (!mCard.isCanReportLostStolen()) {
            mReport.setVisibility(View.GONE);
        } else {
            mReport.setVisibility(View.VISIBLE);
            areButtonsVisible = true;
        }

        if (mCard.isActivatable() && getActivity().getResources().getBoolean(R.bool.program_features_activation)){
            mActivate.setVisibility(View.VISIBLE);
            areButtonsVisible = true;
        } else {
            mActivate.setVisibility(View.GONE);
        }

        if (!mCard.isCanSetPin()){
            mChangePin.setVisibility(View.GONE);
        } else {
            mChangePin.setVisibility(View.VISIBLE);
            areButtonsVisible = true;
        }

        if (!areButtonsVisible){
            mNoActions.setVisibility(View.VISIBLE);
        } else {
            mNoActions.setVisibility(View.GONE);
        }
    }

    /**
     * isStolen is true from the dialog's second (stolen) button and false from its first (lost)
     * button. The response goes to handleSuccessfulReportCardMissing. Failures show a dialog on
     * the ManageAccountActivity, whose loading indicator is shown on start and hidden on finish.
     */
    private void sendReportCardMissingRequest(String cardId, boolean isStolen){
        mRequestManager.reportCardMissing(mAccountId, cardId, isStolen, new RequestManager.RequestManagerResponseHandler() {
            @Override
            public void onSuccess(Object object) {
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    handleSuccessfulReportCardMissing((JSONObject)object);
            }

            @Override
            public void onStart() {
                ((ManageAccountActivity) getActivity()).showLoading();
            }

            @Override
            public void onFinish() {
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    ((ManageAccountActivity) getActivity()).hideLoading();
            }

            @Override
            public void onFailure(String title, String message){
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    ((ManageAccountActivity) getActivity()).showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    /**
     * Same callback pattern as the report request; it is called only from the replacement dialog's
     * second (yes) button.
     */
    private void sendOrderCardReplacementRequest(String cardId){
        mRequestManager.orderCardReplacement(mAccountId, cardId, new RequestManager.RequestManagerResponseHandler() {
            @Override
            public void onSuccess(Object object) {
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    handleSuccessfulOrderCardReplacement((JSONObject)object);
            }

            @Override
            public void onStart() {
                ((ManageAccountActivity) getActivity()).showLoading();
            }

            @Override
            public void onFinish() {
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    ((ManageAccountActivity) getActivity()).hideLoading();
            }

            @Override
            public void onFailure(String title, String message){
                // The fragment may have been detached before the request finished.
                if (getActivity() != null)
                    ((ManageAccountActivity) getActivity()).showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    /**
     * A delivered response can still carry a failed command, so completedSuccessfully decides. On
     * success the person data is refreshed and the replacement offer follows. Otherwise the error
     * code constant is turned into a message by the request manager.
     */
    private void handleSuccessfulReportCardMissing(JSONObject object){
        Gson gson = new GsonBuilder().serializeNulls().create();
        ReportCardMissingCommand reportCardMissingCommand = gson.fromJson(object.toString(), ReportCardMissingCommand.class);

        if (reportCardMissingCommand.getCompletedSuccessfully()) {
            RevMobileApplication app = (RevMobileApplication) getActivity().getApplication();

            app.updatePerson();

            showReplacementDialog();
        } else {
            ((ManageAccountActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_failed_operation),
                    mRequestManager.getErrorMessage(reportCardMissingCommand.getErrorCode().getConstant()),
                    OperationResultDialog.OperationResult.FAILURE
            );
        }
    }

    /**
     * Mirrors the report handler with the branches swapped. On success, after asking for a
     * refresh, popping the back stack leaves this screen before the success dialog appears.
     */
    private void handleSuccessfulOrderCardReplacement(JSONObject object){
        Gson gson = new GsonBuilder().serializeNulls().create();
        OrderReplacementCardCommand orderReplacementCardCommand = gson.fromJson(object.toString(), OrderReplacementCardCommand.class);

        if (!orderReplacementCardCommand.getCompletedSuccessfully()) {
            ((ManageAccountActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_failed_operation),
                    mRequestManager.getErrorMessage(orderReplacementCardCommand.getErrorCode().getConstant()),
                    OperationResultDialog.OperationResult.FAILURE
            );
        } else {
            RevMobileApplication app = (RevMobileApplication) getActivity().getApplication();

            app.updatePerson();

            getActivity().getSupportFragmentManager().popBackStack();
            ((ManageAccountActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_successful_operation),
                    getActivity().getResources().getString(R.string.alert_message_successful_information_for_report),
                    OperationResultDialog.OperationResult.SUCCESS
            );
        }
    }

    /**
     * Confirmation with two choices: the first button reports the card lost and the second reports
     * it stolen. Each starts its request and then dismisses the dialog.
     */
    private void showReportDialog(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        final OperationResultDialog securityConfirmDialog = new OperationResultDialog(
                getString(R.string.security_dialog_title_for_report_card),
                getActivity().getResources().getString(R.string.security_dialog_information_for_report_card),
                Arrays.asList(
                        getActivity().getResources().getString(R.string.security_dialog_button_for_report_lost),
                        getActivity().getResources().getString(R.string.security_dialog_button_for_report_stolen)
                ),
                OperationResultDialog.OperationResult.SECURITY_CONFIRMATION
        );

        securityConfirmDialog.setSecondButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReportCardMissingRequest(mCard.id, true);
                securityConfirmDialog.dismiss();
            }
        });

        securityConfirmDialog.setFirstButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReportCardMissingRequest(mCard.id, false);
                securityConfirmDialog.dismiss();
            }
        });

        securityConfirmDialog.show(fragmentManager, null);
    }

    /**
     * Runs only after a successful report. If the order-replacement resource flag is off, or the
     * user picks the first (no) button, the screen is left and the report success message is
     * shown. The second (yes) button orders a replacement, and that request's own handler ends the
     * flow.
     */
    private void showReplacementDialog(){
        boolean orderReplacementCardEnabled = getActivity().getResources().getBoolean(R.bool.program_features_order_replacement_card_enabled);

        if (orderReplacementCardEnabled){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final OperationResultDialog securityConfirmDialog = new OperationResultDialog(
                    getString(R.string.security_dialog_title_for_replacement_card),
                    getActivity().getResources().getString(R.string.security_dialog_information_for_replacement_card),
                    Arrays.asList(
                            getActivity().getResources().getString(R.string.security_dialog_button_for_no),
                            getActivity().getResources().getString(R.string.security_dialog_button_for_yes)
                    ),
                    OperationResultDialog.OperationResult.SECURITY_CONFIRMATION
            );

            securityConfirmDialog.setSecondButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendOrderCardReplacementRequest(mCard.id);
                    securityConfirmDialog.dismiss();
                }
            });

            securityConfirmDialog.setFirstButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    securityConfirmDialog.dismiss();
                    // The report has already succeeded, so declining a replacement still ends with
                    // the report success dialog.
                    getActivity().getSupportFragmentManager().popBackStack();
                    ((ManageAccountActivity) getActivity()).showDialog(
                            getActivity().getResources().getString(R.string.alert_title_successful_operation),
                            getActivity().getResources().getString(R.string.alert_message_successful_information_for_report),
                            OperationResultDialog.OperationResult.SUCCESS
                    );
                }
            });

            securityConfirmDialog.show(fragmentManager, null);
        }else{
            getActivity().getSupportFragmentManager().popBackStack();
            ((ManageAccountActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_successful_operation),
                    getActivity().getResources().getString(R.string.alert_message_successful_information_for_report),
                    OperationResultDialog.OperationResult.SUCCESS
            );
        }
    }

    /**
     * The report button always opens the confirmation dialog first; no request is sent until a
     * choice is made there.
     */
    private void handleReportButtonClick(){
        showReportDialog();
    }
}
