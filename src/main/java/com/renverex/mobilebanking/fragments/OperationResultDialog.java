/*
 * Shows an operation's outcome as a dialog with a title, a message, an icon and one or two
 * buttons. newInstance packs the title, the message, the result's ordinal and optional button
 * labels into the arguments Bundle. onCreate reads them back into the fields, and onCreateView
 * fills the inflated layout from those fields. The click listeners live only in fields and are
 * read in onCreateView, so their setters must be called before the dialog's view is created.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog to display operation results.
 */
public class OperationResultDialog extends DialogFragment {

	/********************************************************************
	 * Enum that is used to show the operation result 					*
	 ********************************************************************/
	public enum OperationResult {
		/**
		 * SUCCESS and FAILURE show one button; the two confirmation values fall into
		 * onCreateView's else branch and get a second button.
		 */
		SUCCESS,
		FAILURE,
        DELETE_CONFIRMATION,
        SECURITY_CONFIRMATION
	}

	/* Instance members */
	private String mTitle = "";
	private String mInformation = "";
    /**
     * Optional button labels used only in the two-button mode: index 0 relabels the first button,
     * index 1 the second, and any further entries are ignored.
     */
    private List<String> mButtons;
	/**
	 * Defaults to FAILURE, so a dialog created without arguments shows the failure icon.
	 */
	private OperationResult mOperationResult = OperationResult.FAILURE;
	private View mContainer;
	/**
	 * When null, the first button gets a listener that only dismisses the dialog.
	 */
	private View.OnClickListener mFirstButtonListener;
    private View.OnClickListener mSecondButtonListener;

    public OperationResultDialog() { }

    /**
     * These constructors only set fields and build no arguments Bundle; onCreate overwrites the
     * fields only when arguments exist.
     */
    public OperationResultDialog(String title, String information, OperationResult operationResult) {
		mTitle = title;
		mInformation = information;
		mOperationResult = operationResult;
	}

    public OperationResultDialog(String title, String information, List<String> buttons, OperationResult operationResult) {
        mTitle = title;
        mInformation = information;
        mOperationResult = operationResult;
        mButtons = buttons;
    }

	public static OperationResultDialog newInstance(String title, String information, OperationResult result) {
        return newInstance(title, information, null, result);
	}

    /**
     * The result is stored as its ordinal, so reordering the enum changes what stored arguments
     * mean; a null result throws at ordinal(), while a null buttons list is simply stored as null.
     */
    public static OperationResultDialog newInstance(String title, String information, ArrayList<String> buttons, OperationResult result) {
        OperationResultDialog f = new OperationResultDialog();
        // Supply title, information input as an argument.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("info", information);
        args.putInt("result", result.ordinal());
        args.putStringArrayList("buttons", buttons);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Holo themes exist only from API 11, so API 10 and lower fall back to the plain dialog
        // theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
		    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
        }


		if (getArguments() != null) {
            Bundle args = getArguments();
            mTitle = args.getString("title");
            mInformation = args.getString("info");
            // Maps the ordinal back to the enum, e.g. 2 becomes DELETE_CONFIRMATION; a missing
            // "result" key reads as 0, which is SUCCESS.
            mOperationResult = OperationResult.values()[ args.getInt("result") ];
            mButtons = args.getStringArrayList("buttons");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mContainer = inflater.inflate(R.layout.fragment_dialog, container);

		final TextView titleTextView = (TextView) mContainer.findViewById(R.id.dialog_text_view_title);
		final TextView informationTextView = (TextView) mContainer.findViewById(R.id.dialog_text_view_information);

		titleTextView.setText(mTitle);
		informationTextView.setText(mInformation);

		final ImageView iconImageView = (ImageView) mContainer.findViewById(R.id.dialog_image_view_icon);
		if (mOperationResult == OperationResult.SUCCESS) {
			iconImageView.setImageResource(R.drawable.icn_check);
            initializeButtonEvent();
		} else if (mOperationResult == OperationResult.FAILURE){
			iconImageView.setImageResource(R.drawable.icn_oops);
            initializeButtonEvent();
		} else {
            // The first button's listener is set before addSecondButton runs; that method only
            // changes the button's label, so the listener stays in place.
            initializeButtonEvent();
            addSecondButton(inflater);
            iconImageView.setImageResource(R.drawable.icn_oops);
        }

        // Runs after any second button is added, so that button also gets the font.
        FontHelper.setRobotoFont(getActivity(), mContainer);

        return mContainer;
	}

    /**
     * The first button defaults to the cancel label. The second is inflated with btnContainer as
     * its parent for layout parameters but not attached, then added by hand; a null
     * mSecondButtonListener leaves it with no action.
     */
    private void addSecondButton(LayoutInflater inflater) {
        LinearLayout btnContainer = (LinearLayout) mContainer.findViewById(R.id.btn_container);
        Button firstButton = (Button)mContainer.findViewById(R.id.dialog_button_continue);
        firstButton.setText(R.string.cancel);
        Button secondButton = (Button)inflater.inflate(R.layout.btn_for_dialog, btnContainer, false);
        btnContainer.addView(secondButton);
        secondButton.setText(R.string.button_for_delete);
        secondButton.setOnClickListener(mSecondButtonListener);
        // E.g. ["No", "Yes"] labels the buttons "No" and "Yes"; a one-entry list relabels only the
        // first button, and an empty list keeps both defaults.
        if (mButtons != null) {
            if (mButtons.size() > 0) {
                firstButton.setText(mButtons.get(0));
            }
            if (mButtons.size() > 1) {
                secondButton.setText(mButtons.get(1));
            }
        }
    }

    /**
     * A custom first listener replaces the dismissal, so it has to dismiss the dialog itself if
     * that is wanted.
     */
    private void initializeButtonEvent() {
        Button continueButton = (Button) mContainer.findViewById(R.id.dialog_button_continue);
        if (mFirstButtonListener == null) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            continueButton.setOnClickListener(mFirstButtonListener);
        }
    }

    public void setFirstButtonListener(View.OnClickListener firstButtonListener) {
        mFirstButtonListener = firstButtonListener;
    }


    public void setSecondButtonListener(View.OnClickListener secondButtonListener) {
        mSecondButtonListener = secondButtonListener;
    }
}
