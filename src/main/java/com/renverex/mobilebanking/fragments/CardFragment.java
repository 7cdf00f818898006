/*
 * Provides a card layout with header, content and action areas, which callers fill by inflating a
 * layout resource into an area or by adding a ready view. onCreateView must run first, because
 * every setter adds to a container found there. The id-based setters attach the inflated layout
 * and return the container rather than the new child, since inflate with attachToRoot true returns
 * the root.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.virgin.R;

public class CardFragment extends SherlockFragment {


    protected FrameLayout mHeaderContainer;
    protected FrameLayout mContentContainer;
    protected FrameLayout mActionContainer;
    private LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);
        mHeaderContainer = (FrameLayout)view.findViewById(R.id.header_container);
        mContentContainer = (FrameLayout)view.findViewById(R.id.content_container);
        mActionContainer = (FrameLayout)view.findViewById(R.id.action_container);
        return view;
    }

    public View setHeaderView(int id) {
        LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(id, mHeaderContainer, true);
    }

    public void setHeaderView(View v) {
        mHeaderContainer.addView(v);
    }

    public View setContentView(int id) {
        LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(id, mContentContainer, true);
    }

    public void setContentView(View v) {
        mContentContainer.addView(v);
    }

    public View setActionView(int id) {
        LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(id, mActionContainer, true);
    }

    public void setActionView(View v) {
        mActionContainer.addView(v);
    }

    /**
     * Caches the activity's inflater on first use; the fragment must be attached, because
     * getActivity() supplies the system service.
     */
    private LayoutInflater getLayoutInflater() {
        if(mInflater == null) {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }




}
