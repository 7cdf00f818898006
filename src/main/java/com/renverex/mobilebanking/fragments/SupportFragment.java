/*
 * Inflates the help tab and lets its About button push an AboutFragment into the host
 * BaseMenuActivity's fragment container with a slide. Once the activity is attached, it sets the
 * Help title and passes the inflated view to FontHelper.
 */
package com.renverex.mobilebanking.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

/**
 * Help tab of the side menu: the customer support phone number, and an About row pushed inside
 * the tab.
 */
public class SupportFragment extends SherlockFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support, container, false);

        Button about = (Button) v.findViewById(R.id.support_about);
        // The cast happens at click time, so the fragment must be hosted by a BaseMenuActivity or
        // the click throws ClassCastException.
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseMenuActivity) getActivity()).changeFragment(R.id.fragment_container, new AboutFragment(),
                        ActivityHelper.ChangeFragmentAnimation.SLIDE, true);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Waits until onActivityCreated because getView() is null until onCreateView has returned.
        getActivity().setTitle(R.string.help);
        FontHelper.setRobotoFont(getActivity(), getView());
    }
}
