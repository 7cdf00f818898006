/*
 * Collects a mobile carrier, phone number and five-character PIN for the person passed in through
 * the arguments, then submits a registration for that person's first account. The carrier choices
 * come either from a JSON resource string or from a server lookup keyed by country code. Both
 * paths are parsed with the same Gson instance and reach the spinner through onCarriersReceived.
 * The request manager is fetched in onActivityCreated, so the carrier lookup and the submit button
 * both depend on that step having run. One progress dialog field covers each request and is
 * dismissed in the handler's onFinish; on success the person is refreshed and the screen closes.
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.YapRegistrationCommand;
import com.renverex.mobilebanking.models.DataTypes.MobileCarrier;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YapEnrollFragment extends SherlockFragment {

	private Person mPerson;
	private RequestManager mRequestManager;
	/**
	 * Holds the progress dialog that is showing, if any; null means none is open, and startSpinner
	 * and stopSpinner both rely on that.
	 */
	ProgressDialog mProg;
	/**
	 * Shared by carrier-list parsing and registration-response parsing.
	 */
	final Gson gson = new GsonBuilder().serializeNulls().create();

	private Spinner mCarrier;
	private EditText mPhone;
	private EditText mPin;
	private EditText mConfirmPin;

	/**
	 * Stores the person as a serializable argument under the "person" key, the same key onCreate
	 * reads back, so it survives fragment recreation.
	 */
	public static YapEnrollFragment newInstance(Person person) {
		YapEnrollFragment f = new YapEnrollFragment();
		Bundle args = new Bundle();
		args.putSerializable("person", person);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Later steps read mPerson.id and mPerson.accounts[0], so this fragment expects to be
			// created through newInstance.
			mPerson = (Person) args.getSerializable("person");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yap_enroll, container, false);

		mCarrier = (Spinner) view.findViewById(R.id.carrier);
		mPhone = (EditText) view.findViewById(R.id.phone);
		mPin = (EditText) view.findViewById(R.id.pin);
		mConfirmPin = (EditText) view.findViewById(R.id.confirm_pin);
		Button submit = (Button) view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEnrollClicked();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreateView because getView() returns the inflated view only
		// after onCreateView has returned.
		FontHelper.setRobotoFont(getActivity(), getView());

		// Fetched from the application context by a custom service name; it must be set before
		// setupCarriers, which uses it for the server lookup.
		mRequestManager = (RequestManager) getActivity()
				.getApplicationContext().getSystemService("REV_RequestManager");

		setupCarriers();
	}

	private void setupCarriers() {
		// A program-specific carrier list in resources takes precedence over the server lookup
		String carrierOverride = getString(R.string.program_features_mobile_carrier_override);
		if (!TextUtils.isEmpty(carrierOverride)) {
			if (Log.LOGV) Log.v("Found carrier override: " + carrierOverride);
			ArrayList<MobileCarrier> carriers = parseCarriers(carrierOverride);
			onCarriersReceived(carriers);
		} else {
			startSpinner("Loading Carriers...");
			// Takes the first two characters of the first account's currency, e.g. "USD" gives
			// "US"; this needs at least one account and a currency of two or more characters.
			final String countryCode = mPerson.accounts[0].currency.substring(0, 2);

			mRequestManager.mobileCarriers(countryCode, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONArray response) {
					if (Log.LOGV) Log.v("mobileCarriersResponse(" + response.toString() + ")");

					ArrayList<MobileCarrier> carriers = parseCarriers(response.toString());
					onCarriersReceived(carriers);
				}

				@Override
				public void onFinish() {
					// onFinish runs after both success and failure, so the dialog closes either
					// way; after a failure the spinner simply gets no adapter.
					stopSpinner();
				}
			});
		}
	}

	private ArrayList<MobileCarrier> parseCarriers(String json) {
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// MobileCarrier objects from a JSON array rather than untyped maps.
		Type listType = new TypeToken<ArrayList<MobileCarrier>>() {
		}.getType();
		return gson.fromJson(json, listType);
	}

	private void onCarriersReceived(ArrayList<MobileCarrier> carriers) {
		mCarrier.setAdapter(new CarrierAdapter(getActivity(), carriers));
	}

	/**
	 * Shows each carrier by its carrierName, using the platform's simple spinner row for the
	 * closed spinner and a custom row layout for the drop-down list.
	 */
	private class CarrierAdapter extends ArrayAdapter<MobileCarrier> {
		private LayoutInflater mInflater;

		public CarrierAdapter(Context context, List<MobileCarrier> carriers) {
			super(context, android.R.layout.simple_spinner_item, android.R.id.text1, carriers);

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given; the Holder kept in its tag avoids a
			// findViewById on every rebind.
			View v = convertView;
			Holder holder;
			if (v == null) {
				v = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				holder = new Holder();
				holder.text = (TextView) v.findViewById(android.R.id.text1);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			MobileCarrier carrier = getItem(position);
			holder.text.setText(carrier.carrierName);

			return v;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Holder holder;
			if (v == null) {
				// The custom row must contain a TextView with id android.R.id.text1, because that
				// is the id the holder looks up.
				v = mInflater.inflate(R.layout.row_transfer_spinner, parent, false);
				holder = new Holder();
				holder.text = (TextView) v.findViewById(android.R.id.text1);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}

			MobileCarrier carrier = getItem(position);
			holder.text.setText(carrier.carrierName);

			return v;
		}
	}

	class Holder {
		TextView text;
	}

	private void onEnrollClicked() {
		if (validateFields()) {
			startSpinner("Enrolling...");

			// validateFields has already rejected a null selection, so this cast yields a carrier.
			MobileCarrier carrier = (MobileCarrier) mCarrier.getSelectedItem();

			// Only the PIN field is sent; the confirmation field is used only by validation.
			mRequestManager.yapRegistration(mPerson.id, mPerson.accounts[0].id, carrier.carrierId,
					mPhone.getText().toString(), mPin.getText().toString(), new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					YapRegistrationCommand resp = gson.fromJson(response.toString(), YapRegistrationCommand.class);
					if (resp.getCompletedSuccessfully()) {
						onEnrolled();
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
	}

	private void onEnrolled() {
		if (Log.LOGV) Log.v("Successfully enrolled, exiting.");
		// Asks the application to refresh its person through updatePerson before leaving this
		// screen.
		RevMobileApplication app = (RevMobileApplication)getActivity().getApplicationContext();
		app.updatePerson();
		Toast.makeText(getActivity(), R.string.successfully_enrolled_yap, Toast.LENGTH_SHORT).show();

		// With exactly one back-stack entry the activity is finished; with more, only the top
		// entry is popped and the previous fragment returns.
		if (getFragmentManager().getBackStackEntryCount() == 1) {
			getActivity().finish();
		} else {
			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * The PIN must match its confirmation and be exactly 5 characters long, and a carrier must be
	 * chosen. The mismatch is checked first, so only one error is shown.
	 */
	private boolean validateFields() {
		boolean isValid = false;
		
		String pin = mPin.getText().toString();
		String confirm = mConfirmPin.getText().toString();
		
		// equals compares the exact text, so a stray space in either field counts as a mismatch.
		if (!pin.equals(confirm))
		{
			displayError(getString(R.string.error_pins_dont_match));		
		}		
		else if (pin.length() != 5)
		{
			// Counts characters, not digits: "1234" and "123456" both fail here, while "12345"
			// passes.
			displayError(getString(R.string.error_pins_wrong_length));
		}
		else if (mCarrier.getSelectedItem() == null)
		{
			// The selection is null when the adapter is empty or not yet set, e.g. while the
			// server carrier lookup is still running.
			displayError(getString(R.string.error_no_carrier));
		}
		else
		{
			isValid = true;			
		}
		
		return isValid;
	}

	private void startSpinner(String message) {
		// A second call while a dialog is open keeps the first dialog and its message.
		if (mProg == null) {
			// Title and message get the same text; the dialog is indeterminate and not cancelable,
			// so the user waits until onFinish closes it.
			mProg = ProgressDialog.show(getActivity(), message, message, true, false);
		}
	}

	private void stopSpinner() {
		if (mProg != null) {
			mProg.cancel();
			mProg = null;
		}
	}

	private void displayError(String message) {
		displayError(getActivity().getString(R.string.error), message, 0);
	}

	private void displayError(String title, String message, int iconResId) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the alert dialog supplies its own container.
		View v = inflater.inflate(R.layout.dialog_error, null, false);

		TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(message);
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(v)
				.setPositiveButton(R.string.continue_, null).create().show();
	}
}
