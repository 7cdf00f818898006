/*
 * Shown when an account has no virtual card, this screen offers a control that asks the server to
 * create one. A click sends createVirtualCard through the application-wide RequestManager, which
 * the application context returns under a custom service name. The request handler drives the host
 * activity's loading indicator and dialogs. On success it parses the response into a
 * CreateVirtualCardCommand, then either reports success and asks the activity to reload the card
 * list, or shows the mapped error message.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.CreateVirtualCardCommand;
import com.renverex.mobilebanking.virgin.R;

public class VirtualCardNoneFragment extends Fragment {

    /**
     * Account the card is created for, taken from the arguments in onCreate.
     */
    private String mAccountId;
    private RequestManager mRequestManager;

    /**
     * The system needs this empty public constructor to recreate the fragment, so values are
     * passed only through newInstance arguments.
     */
    public VirtualCardNoneFragment() {
    }

    public static VirtualCardNoneFragment newInstance(String accountId) {
        VirtualCardNoneFragment fragment = new VirtualCardNoneFragment();
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is null when there are no arguments, and it is passed to createVirtualCard
        // unchanged.
        mAccountId = (getArguments() != null) ? getArguments().getString("accountId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtual_card_none, container, false);

        // The application context returns the shared RequestManager for this custom service name.
        mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");

        TextView createCard = (TextView) view.findViewById(R.id.virtual_card_text_view_create);
        createCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCreateVirtualCardRequest();
            }
        });

        // The Roboto font is applied to the inflated view tree before it is returned.
        FontHelper.setRobotoFont(getActivity(), view);

        return view;
    }

    private void sendCreateVirtualCardRequest() {
        // The handler's callbacks show and hide the host's loading indicator around the request
        // and turn a failure's title and message into a failure dialog.
        mRequestManager.createVirtualCard(mAccountId, new RequestManager.RequestManagerResponseHandler() {
            @Override
            public void onSuccess(Object object) {
                handleSuccessCreateVirtualCardRequest(object);
            }

            @Override
            public void onStart() {
                ((VirtualCardActivity) getActivity()).showLoading();
            }

            @Override
            public void onFinish() {
                ((VirtualCardActivity) getActivity()).hideLoading();
            }

            @Override
            public void onFailure(String errorTitle, String errorMessage) {
                ((VirtualCardActivity) getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
            }
        });
    }

    private void handleSuccessCreateVirtualCardRequest(Object object) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // The success payload is parsed from its toString text, so it has to print as JSON that
        // matches CreateVirtualCardCommand.
        CreateVirtualCardCommand createVirtualCardCommand = gson.fromJson(object.toString(), CreateVirtualCardCommand.class);
        // A response can arrive successfully and still report that the operation did not complete;
        // that case goes to the failure dialog.
        if (createVirtualCardCommand.getCompletedSuccessfully()) {
            ((VirtualCardActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_successful_operation),
                    getActivity().getResources().getString(R.string.alert_message_successful_information_for_virtual_card_creation),
                    OperationResultDialog.OperationResult.SUCCESS);

            ((VirtualCardActivity) getActivity()).sendGetCardsListRequest();
        } else {
            ((VirtualCardActivity) getActivity()).showDialog(
                    getActivity().getResources().getString(R.string.alert_title_failed_operation),
                    mRequestManager.getErrorMessage(createVirtualCardCommand.getErrorCode().getConstant()),
                    OperationResultDialog.OperationResult.FAILURE);
        }
    }
}
