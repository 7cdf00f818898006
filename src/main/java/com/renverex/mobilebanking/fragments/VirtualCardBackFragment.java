/*
 * Shows the back face of one virtual card inside a VirtualCardActivity, which the code casts to
 * for flipping, loading, dialogs and reloading the card list. The card, the account id and the
 * card's position come from the arguments set in newInstance. Flip animations depend on the
 * activity's flipping flag and change position: the info button asks the activity to flip, and the
 * entering side whose position matches clears the flag. The delete button opens a confirmation
 * dialog whose second button sends the cancel request; on success the activity reloads its cards,
 * on failure the error code is turned into a message.
 */
package com.renverex.mobilebanking.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.CancelVirtualCardCommand;
import com.renverex.mobilebanking.models.DataTypes.VirtualCard;
import com.renverex.mobilebanking.virgin.R;

/** 
 * Fragment to represent the back part of a virtual card
 * 
 */
@SuppressLint("ValidFragment") public class VirtualCardBackFragment extends Fragment
{

	private VirtualCard mCard;
	/**
	 * The position is narrowed to a short when stored and is compared with the activity's change
	 * position to tell whether this card is the one being flipped.
	 */
	private short mPosition;
	private String mAccountId; // used to cancel the virtual card
	private RequestManager mRequestManager;

	public static VirtualCardBackFragment newInstance(VirtualCard card, String accountId, int position)
	{
		VirtualCardBackFragment fragment = new VirtualCardBackFragment();
		Bundle args = new Bundle();
		args.putSerializable("vCard", card);
		args.putString("accountId", accountId);
		args.putShort("position", (short) position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainLayout = inflater.inflate(R.layout.fragment_virtual_card_back, container, false);
		// Arguments are read here rather than in onCreate, so the fields are set again each time
		// the view is created.
		mCard = (VirtualCard) getArguments().getSerializable("vCard");
		mAccountId = getArguments().getString("accountId");
		mPosition = getArguments().getShort("position");
		mRequestManager = (RequestManager) getActivity().getApplicationContext().getSystemService("REV_RequestManager");
		initializeUI(mainLayout);
		return mainLayout;
	}

	@Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		VirtualCardActivity vcAct = (VirtualCardActivity) getActivity();
		Animation anim;

		// The flip-in animation plays only when a flip is in progress and targets this card's
		// position, and the flag is cleared at that point so later transitions get the default
		// animation.
		if (enter) // the back side is being shown
			if (vcAct.isFlipping() && vcAct.getChangePosition() == mPosition)
			{
				((VirtualCardActivity) getActivity()).setIsFlipping(false);
				anim = AnimationUtils.loadAnimation(getActivity(), R.anim.virtual_card_flip_in);
			}
			else
			{
				anim = super.onCreateAnimation(transit, enter, nextAnim);
			}
		else
		{
			// the back side is being left
			if (vcAct.isFlipping())
			{
				// The leaving side plays the flip-out but does not clear the flag, so it is still
				// set when the entering side's animation is created.
				anim = AnimationUtils.loadAnimation(getActivity(), R.anim.virtual_card_flip_out);
			}
			else
			{
				anim = super.onCreateAnimation(transit, enter, nextAnim);
			}
		}

		return anim;
	}

	/*
	 * This method will help initialize the UI.
	 */
	private void initializeUI(View mainLayout)
	{
		// Info button will flip the card side again, going back to the front side.
		ImageButton infoButton = (ImageButton) mainLayout.findViewById(R.id.virtual_card_info);
		// Pressing info asks the activity to flip this card's position back to the front side.
		infoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				((VirtualCardActivity) getActivity()).flipCard(mPosition);

			}
		});

		// Delete virtual card button.
		Button btnDeleteVC = (Button) mainLayout.findViewById(R.id.btn_delete_vcard);
		btnDeleteVC.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDeleteDialogConfirmation(); // confirming sends the cancel virtual card request
			}
		});
	}

	/*
	 * Shows a dialog asking for confirmation for the delete action.
	 */
	private void showDeleteDialogConfirmation()
	{
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		final OperationResultDialog deleteConfirmDialog = new OperationResultDialog(getString(R.string.virtual_card_dialog_label_confirm_delete_title), getString(R.string.virtual_card_dialog_label_confirm_delete),
				OperationResultDialog.OperationResult.DELETE_CONFIRMATION);
		// Only the second dialog button gets a listener here; it sends the request and then
		// dismisses the dialog, while the loading indicator and result dialogs come from the
		// request callbacks.
		deleteConfirmDialog.setSecondButtonListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendCancelVirtualCardRequest();
				deleteConfirmDialog.dismiss();
			}
		});
		deleteConfirmDialog.show(fragmentManager, null);
	}

	/*
	 * This method will send a cancel virtual request to the API.
	 */
	private void sendCancelVirtualCardRequest()
	{
		// The request names both the card id and the account id kept from the arguments.
		mRequestManager.cancelVirtualCard(mCard.id, mAccountId, new RequestManager.RequestManagerResponseHandler()
		{
			public void onSuccess(Object object)
			{
				handleSuccessCancelVirtualCardRequest(object);
			}

			public void onStart()
			{
				((VirtualCardActivity) getActivity()).showLoading();
			}

			public void onFinish()
			{
				((VirtualCardActivity) getActivity()).hideLoading();
			}

			public void onFailure(String errorTitle, String errorMessage)
			{
				((VirtualCardActivity) getActivity()).showDialog(errorTitle, errorMessage, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}

	/*
	 * Handle success virtual card cancel request.
	 */
	private void handleSuccessCancelVirtualCardRequest(Object object)
	{
		Gson gson = new GsonBuilder().serializeNulls().create();
		// The response's string form is parsed by Gson into a CancelVirtualCardCommand, whose
		// completed flag decides between the success and failure dialogs.
		CancelVirtualCardCommand cancelVirtualCardCommand = gson.fromJson(object.toString(), CancelVirtualCardCommand.class);

		// On success the flipping flag is cleared and the activity requests the card list again;
		// on failure the command's error code constant is turned into a message through
		// RequestManager.getErrorMessage.
		if (cancelVirtualCardCommand.getCompletedSuccessfully())
		{
			((VirtualCardActivity) getActivity()).showDialog(getActivity().getResources().getString(R.string.alert_title_successful_operation),
					getActivity().getResources().getString(R.string.alert_message_successful_information_for_virtual_card_cancellation), OperationResultDialog.OperationResult.SUCCESS);
			((VirtualCardActivity) getActivity()).setIsFlipping(false);
			((VirtualCardActivity) getActivity()).sendGetCardsListRequest();
		}
		else
		{
			// Show dialog with failed cancel operation message.
			((VirtualCardActivity) getActivity()).showDialog(getActivity().getResources().getString(R.string.alert_title_failed_operation),
					mRequestManager.getErrorMessage(cancelVirtualCardCommand.getErrorCode().getConstant()), OperationResultDialog.OperationResult.FAILURE);
		}
	}
}
