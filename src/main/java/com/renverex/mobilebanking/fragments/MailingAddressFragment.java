/*
 * Shows the mailing address of the shared Person object, taken from the application context, as
 * one multi-line block. It also fills a note with the domestic support phone number.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

public class MailingAddressFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mailing_address, container, false);

		// When there is no person or no mailing address, the address view keeps whatever the
		// layout defines.
		Person p = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
		if(p != null && p.mailingAddress != null) {
			// Each part after the street is added with a leading newline, and null parts are
			// skipped. So street "1 Main", city "Leeds" and postal code "LS1" give three lines,
			// and a null street makes the text start with a newline.
			StringBuilder builder = new StringBuilder();

			if(p.mailingAddress.streetAddress != null)
				builder.append(p.mailingAddress.streetAddress);

			if(p.mailingAddress.addressLine2 != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.addressLine2);
			}

			if(p.mailingAddress.addressLine3 != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.addressLine3);
			}

			if(p.mailingAddress.locality != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.locality);
			}

			if(p.mailingAddress.neighborhood != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.neighborhood);
			}
			
			if(p.mailingAddress.city != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.city);
			}

			if(p.mailingAddress.stateOrProvince != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.stateOrProvince);
			}

			if(p.mailingAddress.postalCode != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.postalCode);
			}
			
			if(p.mailingAddress.country != null) {
				builder.append('\n');
				builder.append(p.mailingAddress.country);
			}

			TextView address = (TextView) view.findViewById(R.id.address);
			address.setText(builder.toString());
		}	
		
		TextView tvInfo = (TextView) view.findViewById(R.id.mailing_secondary_information);
		// The phone number string is inserted into the format placeholder of the secondary
		// information string.
		tvInfo.setText(getResources().getString(R.string.mailing_address_secondary_information, getResources().getString(R.string.customer_support_domestic_phone_number)));
		return view;
	}
}
