/*
 * Shows the about screen: it titles the activity, applies the Roboto font, fills in a version line
 * from string resources, and turns three legal buttons into links that open their address in a
 * viewing app. onCreateView only looks up the views, and onActivityCreated, which runs after it,
 * wires them, so the fields are set before they are used. A button whose address resource is empty
 * is hidden instead of getting a listener.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

public class AboutFragment extends SherlockFragment {

	private ImageView mLogo;
	private TextView mVersion;
	private Button mTermsConditions;
	private Button mPrivacy;
	private Button mAppTerms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_about, container, false);
		mLogo = (ImageView) v.findViewById(R.id.logo);
		mVersion = (TextView) v.findViewById(R.id.version);
		mTermsConditions = (Button) v.findViewById(R.id.terms_conditions);
		mPrivacy = (Button) v.findViewById(R.id.privacy_policy);
		mAppTerms = (Button) v.findViewById(R.id.app_terms);


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle(R.string.about);

		FontHelper.setRobotoFont(getActivity(), getView());

		//Set text of version string
		String appVersion = getActivity().getString(R.string.app_data_app_version);
		// app_version is a format string, and the version resource is passed to it as the
		// argument.
		mVersion.setText(getActivity().getString(R.string.app_version, appVersion));

		//Set up links

		final String terms = getString(R.string.marketing_legal_terms_and_conditions);
		if(TextUtils.isEmpty(terms)){
			mTermsConditions.setVisibility(View.GONE);
		}else{
			mTermsConditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(terms);
					// ACTION_VIEW lets the system pick an app that handles the Uri, such as a
					// browser for a web address.
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					getActivity().startActivity(i);
				}
			});
		}


		final String privacy = getString(R.string.marketing_legal_privacy_policy);
		if(TextUtils.isEmpty(privacy)){
			mPrivacy.setVisibility(View.GONE);
		}else{
			mPrivacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(privacy);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					getActivity().startActivity(i);
				}
			});
		}


		final String appTerms = getString(R.string.marketing_legal_app_terms_and_conditions);
		if(TextUtils.isEmpty(appTerms)){
			mAppTerms.setVisibility(View.GONE);
		}else{
			mAppTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(appTerms);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					getActivity().startActivity(i);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a BaseMenuActivity host has its menu selection set, here to index 2. Other hosts
		// are left alone.
		if (getActivity() instanceof BaseMenuActivity) {
			((BaseMenuActivity) getActivity()).setSelectedMenuItem(2);
		}
	}
}
