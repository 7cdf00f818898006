/*
 * Offers the ways to add money to an account as a list of buttons. The methods come from a JSON
 * string resource, which Gson parses into LoadMethod name and url pairs. Each button replaces the
 * screen with a LoadMoneyFragment for that url and account, on the back stack. When the remote
 * deposit capture flag is set, a header button launches the camera. The returned photo is sent
 * through RequestManager.depositCheck, and the host BaseActivity shows the loading indicator and
 * result dialog. The account reaches these paths through the arguments set in newInstance.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.DepositCheckCommand;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.virgin.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LoadMoneyMenuFragment extends SherlockListFragment {

	/**
	 * Request code matched in onActivityResult to recognise the camera's reply.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	
	private CustomerAccount mAccount;
	List<LoadMethod> mMethods;
	
	/**
	 * Target of the Gson parse: each JSON object's name labels a button, and its url is passed to
	 * LoadMoneyFragment.
	 */
	public class LoadMethod  {
		public String name;
		public String url;
	}

    /**
     * Caches the row's button so recycled rows skip findViewById.
     */
    public class ViewHolder{
        Button button;
    }
    
    public class LoadMethodAdapter extends ArrayAdapter<LoadMethod> {

        private LayoutInflater mInflater;

        public LoadMethodAdapter(Context context, List<LoadMethod> items) {
            // The resource id 0 is never used because getView inflates row_card itself.
            super(context, 0, items);
            // Takes the inflater from the fragment's activity, so the adapter must be created
            // while the fragment is attached.
            mInflater = getActivity().getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            if (v == null) {
            	v = mInflater.inflate(R.layout.row_card, parent, false);
                holder = new ViewHolder();
                holder.button = (Button)v.findViewById(R.id.button);
                
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }
            
            final LoadMethod method = getItem(position);
            holder.button.setText(method.name);
            
            // Set on every bind because a recycled row may have shown a different method.
            holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment f = LoadMoneyFragment.newInstance(method.url, mAccount);
					// Replaces the whole content area; the back stack entry lets Back return to
					// this menu.
					getFragmentManager()
						.beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(android.R.id.content, f)
						.addToBackStack("load_money_menu")
						.commit();
				}
            });
            
            return v;
        }
    }
	
	public static LoadMoneyMenuFragment newInstance(CustomerAccount account) {
	    
	    final LoadMoneyMenuFragment f = new LoadMoneyMenuFragment();
	
	    // A null account leaves the arguments unset, and onCreate then stores null.
	    if (account != null) {
		    final Bundle args = new Bundle();
		    args.putSerializable("account", account);
		    f.setArguments(args);
		}
	    
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = (getArguments() == null ? null : (CustomerAccount) getArguments().getSerializable("account"));
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);
        
        // set the page title and background
        getActivity().setTitle(R.string.add_money); 
        getView().setBackgroundResource(R.drawable.bg_primary);
        getListView().setDivider(null);

        String loadMethodString = getString(R.string.load_methods);
        if (Log.LOGV) Log.v("Parsing json: " + loadMethodString);

        // The TypeToken keeps the element type, so Gson builds LoadMethod objects rather than
        // maps.
        Type listType = new TypeToken<ArrayList<LoadMethod>>(){}.getType();

        Gson gson = new GsonBuilder().serializeNulls().create();
        mMethods = gson.fromJson(loadMethodString, listType);

        // The header and adapter are added to each new list view, also after recreation.
	    	if (getActivity().getResources().getBoolean(R.bool.supported_load_methods_remote_deposit_capture)) {
		    	View v = getActivity().getLayoutInflater().inflate(R.layout.row_card, null, false);
		    	Button b = (Button)v.findViewById(R.id.button);
		    	b.setText(R.string.check);
		    	b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						uploadCheckImage();
					}
		    	});
		    	// The header takes list position 0, and its button handles its own clicks, so the
		    	// shifted positions don't matter. On older Android versions headers must be added
		    	// before setListAdapter, which is why the adapter is set afterwards.
		    	getListView().addHeaderView(v);
	    	}
        	
	    	setListAdapter(new LoadMethodAdapter(getActivity(), mMethods));
    }
	
    private void uploadCheckImage() {
    	
    	// Without any app that handles image capture, a dialog explains the problem and no
    	// activity is started.
    	if (isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE) == false) { // no image capture intent available

	    	BaseActivity activity = (BaseActivity) getActivity();
	    	activity.showDialog(getString(R.string.no_camera_available), getString(R.string.no_camera_explanation), null);
    	
    	} else {
	    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	intent.putExtra("return-data", true);
	    	// The reply comes back to onActivityResult tagged with PICK_FROM_CAMERA.
	    	startActivityForResult(intent, PICK_FROM_CAMERA);
    	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures and other request codes are ignored.
		if (requestCode == PICK_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
			handleCheckImage(data);
		}
	}
    
	/**
	 * Sends the camera's photo as a check deposit into this account; the loading indicator spans
	 * the request and the outcome is shown in a dialog.
	 */
	private void handleCheckImage(Intent intent) {
		// Without an output file, the camera returns a small Bitmap in the "data" extra, and that
		// bitmap is what gets uploaded.
		Bitmap check = (Bitmap) intent.getExtras().get("data");
		final BaseActivity activity = (BaseActivity) getActivity();
		RequestManager rm = (RequestManager) activity.getApplicationContext().getSystemService("REV_RequestManager");
		// onStart and onFinish bracket the request with the activity's loading indicator, whatever
		// the outcome.
		rm.depositCheck(check, mAccount.id, new RequestManager.RequestManagerResponseHandler() {
			@Override
			public void onStart() {
				activity.showLoading();
			}

			@Override
			public void onFinish() {
				activity.hideLoading();
			}

			@Override
			public void onSuccess(Object object) {
				Gson gson = new GsonBuilder().serializeNulls().create();
				DepositCheckCommand resp = gson.fromJson(object.toString(), DepositCheckCommand.class);

				// The command's completedSuccessfully flag decides the outcome; a refusal's error
				// constant is mapped to a message.
				if (resp.getCompletedSuccessfully()) {
					activity.showDialog(activity.getString(R.string.alert_title_successful_operation),
							activity.getString(R.string.alert_message_successful_information_for_check_deposit),
							OperationResultDialog.OperationResult.SUCCESS);
				} else {
					activity.showDialog(activity.getString(R.string.alert_title_failed_operation),
							ErrorUtils.getErrorMessage(activity, resp.getErrorCode().getConstant(), resp),
							OperationResultDialog.OperationResult.FAILURE);
				}
			}

			@Override
			public void onFailure(String title, String message) {
				// Failures reported by the request manager come with their own title and message,
				// which are shown unchanged.
				activity.showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
			}
		});
	}
    
    /**
     * Asks the package manager for activities that accept an implicit intent with this action.
     * MATCH_DEFAULT_ONLY limits the match to activities declaring the default category, which
     * startActivity needs. Returns true when at least one activity matches.
     */
    public boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
}
