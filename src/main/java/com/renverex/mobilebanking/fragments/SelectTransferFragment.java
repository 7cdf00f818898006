/*
 * Shows a menu of transfer types and swaps the screen's content for the chosen transfer fragment.
 * onCreateView inflates the buttons and wires their clicks. onActivityCreated runs after it and
 * hides each button whose feature-flag resource is false. Both methods read the Person that the
 * application context returns for "REV_Person" and use its first account, so that person must have
 * at least one account.
 */
package com.renverex.mobilebanking.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

public class SelectTransferFragment extends SherlockFragment {
	private Button mAccountTransfer;
	private Button mFriendTransfer;
	private Button mInternationalTransfer;
	private Button mAirpointsPurchase;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With attachToRoot false, the framework adds the returned view to the container itself.
		View v = inflater.inflate(R.layout.fragment_select_transfer, container, false);
		
		mAccountTransfer = (Button) v.findViewById(R.id.account_transfer);
		mFriendTransfer = (Button) v.findViewById(R.id.friend_transfer);
		mInternationalTransfer = (Button) v.findViewById(R.id.international_transfer);
		mAirpointsPurchase = (Button) v.findViewById(R.id.airpoints_purchase);
		
		mAccountTransfer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces whatever fills android.R.id.content and records the step on the back
				// stack, so Back returns to this menu.
				getFragmentManager().beginTransaction().replace(android.R.id.content, new AccountTransferFragment()).addToBackStack(null).commit();
				
			}
		});
		
		mFriendTransfer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(android.R.id.content, new FriendTransferFragment()).addToBackStack(null).commit();
			}
		});
		
		mAirpointsPurchase.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The purchase screen receives only the id of the person's first account.
				Person p = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
				getFragmentManager().beginTransaction().replace(android.R.id.content, AirpointPurchaseFragment.newInstance(p.accounts[0].id)).addToBackStack(null).commit();
			}
		});
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Person p = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
		Resources res = getActivity().getResources();
		
		// Account transfer needs both its flag and a savings account on the first account; if
		// either is missing, the button is hidden.
		if(!res.getBoolean(R.bool.account_transfer_enabled) || p.accounts[0].savingsAccount == null) {
			mAccountTransfer.setVisibility(View.GONE);
		}
		
		if(!res.getBoolean(R.bool.friend_transfer_enabled)) {
			mFriendTransfer.setVisibility(View.GONE);
		}
		
		if(!res.getBoolean(R.bool.international_transfer_enabled)) {
			mInternationalTransfer.setVisibility(View.GONE);
		}
		
		if(!res.getBoolean(R.bool.airpoints_purchase_enabled)) {
			mAirpointsPurchase.setVisibility(View.GONE);
		}
	}
}
