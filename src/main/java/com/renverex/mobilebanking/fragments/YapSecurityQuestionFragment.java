/*
 * Starts a PIN reset for the person in the arguments, shows the security question the server
 * picks, and passes the question id and the typed answer on to YapChangePinFragment. The reset
 * request is sent in onActivityCreated. Its response sets mQuestionId and the question text, which
 * the continue button later reads. A progress dialog covers the request and is dismissed in
 * onFinish.
 */
package com.renverex.mobilebanking.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.YapPinResetResponse;
import com.renverex.mobilebanking.virgin.R;

import org.json.JSONObject;

public class YapSecurityQuestionFragment extends Fragment {

	private Person mPerson;
	private RequestManager mRequestManager;
	ProgressDialog mProg;

	private TextView mLabel;
	private TextView mQuestion;
	private EditText mAnswer;

	/**
	 * Index into R.array.securityQuestions taken from the reset response; it stays 0 until that
	 * response arrives.
	 */
	private int mQuestionId;

	public static YapSecurityQuestionFragment newInstance(Person person) {
		YapSecurityQuestionFragment f = new YapSecurityQuestionFragment();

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
			mPerson = (Person) args.getSerializable("person");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_yap_security_question, container, false);
		Button cont = (Button) view.findViewById(R.id.continue_button);

		mLabel = (TextView) view.findViewById(R.id.information_panel_text_view);
		mQuestion = (TextView) view.findViewById(R.id.question);
		mAnswer = (EditText) view.findViewById(R.id.answer);

		mLabel.setText(R.string.answer_question);

		cont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the answer text and question id at the moment of the tap, so an empty
				// answer is passed as is, and a tap before the response arrives passes id 0.
				YapChangePinFragment f = YapChangePinFragment.newInstance(mPerson, mQuestionId, mAnswer.getText().toString());
				// Replacing the content view and adding the change to the back stack lets Back
				// return to this question.
				getFragmentManager().beginTransaction()
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(android.R.id.content, f)
						.addToBackStack(null).commit();
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FontHelper.setRobotoFont(
				getActivity(), getView());

		mRequestManager = (RequestManager) getActivity()
				.getApplicationContext().getSystemService("REV_RequestManager");

		// The reset request is made as soon as the screen is ready, and the question view stays
		// empty until it answers.
		startSpinner("Initiating pin reset.");

		mRequestManager.requestYapPinReset(mPerson.id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject obj) {
						Gson gson = new GsonBuilder().serializeNulls().create();
						YapPinResetResponse response = gson.fromJson(obj.toString(),
								YapPinResetResponse.class);
						
						mQuestionId = response.questionId;
						
						String[] questions = getResources().getStringArray(R.array.securityQuestions);
						// The server's question id is used directly as an array index, e.g.
						// questionId 2 shows the third entry, so the id must lie within the
						// array's bounds.
						mQuestion.setText(questions[mQuestionId]);
					}

					@Override
					public void onFinish() {
						stopSpinner();
					}
				});
	}

	private void startSpinner(String message) {
		// A call while a dialog is already open keeps the existing one.
		if (mProg == null) {
			mProg = ProgressDialog.show(getActivity(), message, message, true,
					false);
		}
	}

	private void stopSpinner() {
		// Clearing the field after cancel lets a later startSpinner open a new dialog.
		if (mProg != null) {
			mProg.cancel();
			mProg = null;
		}
	}
}
