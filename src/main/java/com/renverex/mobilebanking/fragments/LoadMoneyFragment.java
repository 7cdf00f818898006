/*
 * Fetches one load-money instruction page and fills it as a Mustache template with the program
 * name, issuing bank and the account's ACH numbers. The result is shown in a WebView. newInstance
 * puts the page path and account into the arguments, and onCreate reads them back.
 * onActivityCreated starts the request once the WebView exists. The activity's indeterminate
 * progress indicator stays on while the request runs.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.virgin.R;
import com.samskivert.mustache.Mustache;

public class LoadMoneyFragment extends SherlockFragment {

	private String mUrl;
	private WebView mWebView;
	private CustomerAccount mAccount;
	
	public static LoadMoneyFragment newInstance(String url, CustomerAccount account) {
	    
	    final LoadMoneyFragment f = new LoadMoneyFragment();
	
	    // With a null url no arguments are set, so the account is dropped as well and onCreate
	    // leaves both fields null.
	    if (url != null) {
		    final Bundle args = new Bundle();
		    args.putString("url", url);
		    args.putSerializable("account", account);
		    f.setArguments(args);
		}
	    
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = (getArguments() != null ? getArguments().getString("url") : null);
		mAccount = (getArguments() != null ? (CustomerAccount) getArguments().getSerializable("account") : null);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		return mWebView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
        // Turns the indicator off when the fragment leaves, even if the request is still running.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }
	
	/**
	 * Template values; Mustache resolves each {{name}} tag against these public fields.
	 */
	static class MustacheContext {
		public String achAccountNumber;
		public String achRoutingNumber;
		public String casualProgramName;
		public String issuingBank;
	}

	private void loadData() {
		
		final String baseUrl = getString(R.string.supported_load_methods_base_url);
		
		if (Log.LOGV) {
			Gson gson = new Gson();
			Log.v("mAccount(" + gson.toJson(mAccount) + ")");
		}
		
		final MustacheContext context = new MustacheContext();
		context.casualProgramName = getString(R.string.program_data_program_name);
		context.issuingBank = getString(R.string.program_data_bank_name);
		
		if (mAccount != null) {
			// A missing ACH number is replaced by a readable label; when mAccount is null both ACH
			// fields stay null.
			context.achAccountNumber = (mAccount.achAccountNumber != null) ? mAccount.achAccountNumber : "ACH Account Number";
			context.achRoutingNumber = (mAccount.achRoutingNumber != null) ? mAccount.achRoutingNumber : "ACH Routing Number";
		}
		
		if (Log.LOGV) {
			Log.v("context(casualProgramName=" + context.casualProgramName + ", issuingBank=" + context.issuingBank 
					+ ", achAccountNumber=" + context.achAccountNumber + ", achRoutingNumber=" + context.achRoutingNumber + ")");
		}
		
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		AsyncHttpClient client = new AsyncHttpClient();
		// mUrl is appended directly to the configured base URL, with no separator added between
		// them.
		client.get(baseUrl + mUrl, new AsyncHttpResponseHandler() {
		
			@Override
		    public void onSuccess(String response) {
		        
				String html = Mustache.compiler().compile(response).execute(context);
				// Using baseUrl as the page's base lets relative links and resources in the
				// template resolve against the same server.
				mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		    }
			
			@Override
			public void onFinish() {
			    // the fragment may have been detached before the request completed
			    if (getActivity() != null) {
			        getActivity().setProgressBarIndeterminateVisibility(false);
			    }
			}
		});

	}
}
