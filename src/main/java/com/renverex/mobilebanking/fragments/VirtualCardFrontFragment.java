/*
 * Shows the front of one virtual card, setting the PAN, CVV2 and expiry images from a serialized
 * VirtualCard passed in the arguments. An info button asks the hosting VirtualCardActivity to flip
 * the card at this fragment's position. onCreateAnimation works with the same activity's flipping
 * flag and change position to play flip animations instead of the default transition. Every cast
 * assumes the host is a VirtualCardActivity.
 */
package com.renverex.mobilebanking.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.VirtualCard;
import com.renverex.mobilebanking.virgin.R;

@SuppressLint("ValidFragment")
public class VirtualCardFrontFragment extends Fragment {
	private VirtualCard mVirtualCard;
	/**
	 * Index of this card among the activity's cards, restored from the arguments in onCreateView.
	 */
	private short mPosition;

	public static VirtualCardFrontFragment newInstance(VirtualCard vCard, String accountId, int position) {
		VirtualCardFrontFragment fragment = new VirtualCardFrontFragment();
		Bundle args = new Bundle();
		args.putSerializable("vCard", vCard);
		args.putString("accountId", accountId);
		// The position is narrowed to a short, so a value above 32767 wraps; for example, 32768 is
		// stored as -32768.
		args.putShort("position", (short) position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;
		VirtualCardActivity vcAct = (VirtualCardActivity) getActivity();
		if (enter) {
			if (vcAct.isFlipping() && vcAct.getChangePosition() == mPosition) {
				((VirtualCardActivity) getActivity()).setIsFlipping(false);
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.virtual_card_flip_in);
			} else {
				animation = super.onCreateAnimation(transit, enter, nextAnim);
			}
		} else {
			if (vcAct.isFlipping()) {
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.virtual_card_flip_out);
			} else {
				animation = super.onCreateAnimation(transit, enter, nextAnim);
			}
		}
		return animation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainLayout = inflater.inflate(R.layout.fragment_virtual_card_front, container, false);

		mVirtualCard = (VirtualCard) getArguments().getSerializable("vCard");

		ImageButton infoButton = (ImageButton) mainLayout.findViewById(R.id.virtual_card_info);
		// The click passes mPosition, which is read from the arguments further down in this
		// method, before any click can occur.
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((VirtualCardActivity) getActivity()).flipCard(mPosition);
			}
		});

		mVirtualCard = (VirtualCard) getArguments().getSerializable("vCard");
		// The short stored by newInstance is read back with the matching getter.
		mPosition = getArguments().getShort("position");

		// Each image is set only when decoding returns a drawable; otherwise the layout's default
		// image stays.
		if (mVirtualCard.getDecodedPanImage(getActivity()) != null) {
			ImageView panImage = (ImageView) mainLayout.findViewById(R.id.virtual_card_image_view_pan);
			panImage.setImageDrawable(mVirtualCard.getDecodedPanImage(getActivity()));
		}

		if (mVirtualCard.getDecodedCvv2Image(getActivity()) != null) {
			ImageView ccv2Image = (ImageView) mainLayout.findViewById(R.id.virtual_card_image_view_ccv2);
			ccv2Image.setImageDrawable(mVirtualCard.getDecodedCvv2Image(getActivity()));
		}

		if (mVirtualCard.getDecodedExpirationImage(getActivity()) != null) {
			ImageView expirationImage = (ImageView) mainLayout.findViewById(R.id.virtual_card_image_view_expiration_date);
			expirationImage.setImageDrawable(mVirtualCard.getDecodedExpirationImage(getActivity()));
		}

		Person person = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");

		return mainLayout;
	}
}
