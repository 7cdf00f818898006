/*
 * Offers two actions for an enrolled person. Changing the PIN pushes YapSecurityQuestionFragment.
 * Unenrolling first asks for confirmation in a dialog, then calls removeYapRegistration for the
 * person's first account. The reply is parsed into a command object: success shows a toast,
 * refreshes the application's person and pops this screen, while failure shows a mapped error
 * message. Listeners are attached in onActivityCreated, after onCreateView has found the buttons,
 * and a progress dialog field covers the removal request.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.YapRemoveRegistrationCommand;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

public class YapSettingsFragment extends SherlockFragment {

	private Person mPerson;
	ProgressDialog mProg;

	private Button mChangePin;
	private Button mUnenroll;

	public static YapSettingsFragment newInstance(Person person) {
		YapSettingsFragment f = new YapSettingsFragment();

		// With a null person no arguments are set and mPerson stays null, yet both actions read
		// mPerson, so they need a person to work.
		if (person != null) {
			Bundle args = new Bundle();
			args.putSerializable("person", person);
			f.setArguments(args);
		}

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mPerson = (Person) getArguments().getSerializable("person");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_yap_settings, container, false);

		mChangePin = (Button) v.findViewById(R.id.change_pin);
		mUnenroll = (Button) v.findViewById(R.id.unenroll);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sets the activity title to the support string each time this screen's activity is
		// created.
		getActivity().setTitle(R.string.support);

		FontHelper.setRobotoFont(getActivity(), getView());

		mChangePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager()
						.beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(android.R.id.content, YapSecurityQuestionFragment.newInstance(mPerson))
						.addToBackStack(null).commit();
			}
		});

		// Captured once here and reused by every unenroll tap to inflate the confirmation body.
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		mUnenroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the error dialog layout to show the confirmation text.
				View view = inflater.inflate(R.layout.dialog_error, null, false);
				TextView t = (TextView) view.findViewById(R.id.text);
				t.setText(R.string.yap_unenroll_confirm);
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.confirm).setView(view)
						.setPositiveButton(R.string.unenroll_from_yap,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										onUnenrollConfirmed();
									}
								}).create().show();
			}
		});
	}

	private void onUnenrollConfirmed() {
		// Looked up only when needed, by the same custom service name the other screens use.
		RequestManager rm = (RequestManager) getActivity().getApplicationContext()
			.getSystemService("REV_RequestManager");

		startSpinner("Executing...");
		
		// Unenrolls only accounts[0], so the person needs at least one account for this request to
		// be built.
		rm.removeYapRegistration(mPerson.id, mPerson.accounts[0].id, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// A new Gson is built for each response instead of being kept in a field.
				Gson gson = new GsonBuilder().serializeNulls().create();
				YapRemoveRegistrationCommand resp = gson.fromJson(response.toString(), YapRemoveRegistrationCommand.class);
				if (resp.getCompletedSuccessfully()) {
					onUnenrollCompleted();
				} else {
					// Maps the response's error code constant to a displayable message through
					// ErrorUtils.
					String error = ErrorUtils.getErrorMessage(getActivity(), 
						resp.getErrorCode().getConstant(), null);
					displayError(error);
				}
			}

			@Override
			public void onFinish() {
				stopSpinner();
			}
		});
	}
	
	private void onUnenrollCompleted() {
		Toast.makeText(getActivity(), R.string.success_yap_unenroll, Toast.LENGTH_SHORT).show();
		RevMobileApplication app = (RevMobileApplication)getActivity().getApplicationContext();
		app.updatePerson();
		// Returns by popping the top back-stack entry rather than finishing the activity.
		getFragmentManager().popBackStack();
	}

	private void startSpinner(String message) {
		// A call while a dialog is already open keeps the existing one and its message.
		if (mProg == null) {
			mProg = ProgressDialog.show(getActivity(), message, message, true,
					false);
		}
	}

	private void stopSpinner() {
		if (mProg != null) {
			// Clearing the field after cancel lets a later startSpinner open a new dialog.
			mProg.cancel();
			mProg = null;
		}
	}

	private void displayError(String message) {
		displayError(getActivity().getString(R.string.error), message, 0);
	}

	private void displayError(String title, String message, int iconResId) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_error, null, false);

		// The dialog_error layout must supply both an ImageView with id icon and a TextView with
		// id text; the one-argument overload passes 0 as the icon resource.
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView text = (TextView) v.findViewById(R.id.text);
		icon.setImageResource(iconResId);
		text.setText(message);
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(v)
				.setPositiveButton(R.string.continue_, null).create().show();
	}
}
