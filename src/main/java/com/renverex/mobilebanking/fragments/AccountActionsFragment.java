/*
 * Builds the account actions card. It finds three action rows (add money, transfer and virtual
 * card) in the card content, reorders them from an integer array resource, and then either gives
 * each row a click listener that starts its activity or hides it when its boolean resource is
 * false. The buttons are found inside their rows before the rows are detached, and the fields keep
 * those references so the rows can be added back.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renverex.mobilebanking.activities.LoadMoneyActivity;
import com.renverex.mobilebanking.activities.TransferActivity;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

public class AccountActionsFragment extends CardFragment {

	private Button mAddMoney;
	private Button mTransfer;
	private Button mVirtualCard;

    private RelativeLayout mAddMoneyLayout;
    private RelativeLayout mTransferLayout;
    private RelativeLayout mVirtualCardLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

        // The lookups below search mContentContainer, so they come after this call.
        setContentView(R.layout.card_account_actions);

        mAddMoneyLayout = (RelativeLayout) mContentContainer.findViewById(R.id.card_account_add_money);
        mTransferLayout = (RelativeLayout) mContentContainer.findViewById(R.id.card_account_transfer);
        mVirtualCardLayout = (RelativeLayout) mContentContainer.findViewById(R.id.card_account_virtual_card);

		// Each button is looked up inside its own row, so its id only has to resolve within that
		// row.
		mAddMoney = (Button) mAddMoneyLayout.findViewById(R.id.account_action_button1);
		mTransfer = (Button) mTransferLayout.findViewById(R.id.account_action_button2);
		mVirtualCard = (Button) mVirtualCardLayout.findViewById(R.id.account_action_button3);

        LinearLayout cardAccountLayout = (LinearLayout) mContentContainer.findViewById(R.id.card_account_layout);

        Resources res = getActivity().getResources();

        // Re-add the action rows in the order configured for the program
        int[] order = res.getIntArray(R.array.program_features_account_actions_order);
        // Removing every child detaches the rows, but the fields still hold them. A row whose
        // index is absent from the order array stays off screen.
        cardAccountLayout.removeAllViews();

        for(int i = 0; i< order.length; i++) {

            // Index 0 maps to add money, 1 to transfer and 2 to virtual card, and other values are
            // skipped. Each index may appear only once, because adding a view that already has a
            // parent throws an IllegalStateException. For example, {2, 0} shows virtual card and
            // then add money, and drops transfer.
            switch(order[i]) {
                case 0: cardAccountLayout.addView(mAddMoneyLayout); break;
                case 1: cardAccountLayout.addView(mTransferLayout); break;
                case 2: cardAccountLayout.addView(mVirtualCardLayout); break;
            }
        }


		if (res.getBoolean(R.bool.add_money_enabled)) {
			mAddMoney.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), LoadMoneyActivity.class);
					getActivity().startActivity(i);
				}
			});
		} else {
			// A disabled row is hidden even when the order array placed it.
			mAddMoneyLayout.setVisibility(View.GONE);
		}

		if (res.getBoolean(R.bool.transfer_enabled)) {
			mTransfer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
							TransferActivity.class);
					getActivity().startActivity(i);
				}
			});
		} else {
			mTransferLayout.setVisibility(View.GONE);
		}

		if (res.getBoolean(R.bool.program_features_virtual_card)) {
			mVirtualCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),
                            VirtualCardActivity.class);
					startActivity(i);
				}
			});
		} else {
			mVirtualCardLayout.setVisibility(View.GONE);
		}

		FontHelper.setRobotoFont(getActivity(), view);
		return view;
	}

}
