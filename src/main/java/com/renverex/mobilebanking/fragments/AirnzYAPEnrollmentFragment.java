/*
 * A CardFragment that invites the user to turn on transaction alerts, built from three layouts and
 * string resources. Its button reads the Person that the application context supplies under
 * "REV_Person". If mobile registration is still pending, it shows an error dialog. Otherwise it
 * opens OtherSettingsActivity with the extra "launch" set to "yapenroll".
 */
package com.renverex.mobilebanking.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renverex.mobilebanking.activities.OtherSettingsActivity;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

public class AirnzYAPEnrollmentFragment extends CardFragment {

    public AirnzYAPEnrollmentFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Header, content and action
        View header = setHeaderView(R.layout.card_alerts_header);
        View content = setContentView(R.layout.ad_card_content);
        View action = setActionView(R.layout.card_button);

        ((TextView) header.findViewById(R.id.balance)).setText(R.string.transaction_alerts);
        ((TextView) content.findViewById(R.id.content)).setText(R.string.alerts_body);

        Button actionButton = (Button) action.findViewById(R.id.button);
        actionButton.setText(R.string.activate_alerts);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Person person = (Person) getActivity().getApplicationContext().
                        getSystemService("REV_Person");

                // Enrollment is blocked while mobile registration is pending; the user only gets
                // an explanation.
                if (person.getMobileRegistrationStatus() == Person.MobileRegistrationStatus.PENDING) {
                    View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_error, null, false);
                    TextView textView = (TextView) dialog.findViewById(R.id.text);
                    textView.setText(R.string.yap_pending_registration);

                    // The positive button has no listener, so tapping it just dismisses the
                    // dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.oops)
                            .setView(dialog)
                            .setPositiveButton(R.string.continue_, null)
                            .create()
                            .show();
                } else {
                    Intent i = new Intent(getActivity(), OtherSettingsActivity.class);
                    // OtherSettingsActivity receives the extra "launch" with the value
                    // "yapenroll".
                    i.putExtra("launch", "yapenroll");
                    startActivity(i);
                }
            }
        });

        // Applied after the header, content and button are added, so their text views get the font
        // too.
        FontHelper.setRobotoFont(getActivity(), view);

        return view;
    }
}
