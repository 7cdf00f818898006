/*
 * Displays a card with an icon and title in the header, HTML content with optional secondary text,
 * and an optional action button that opens a URL. The values come from the full constructor, or,
 * after the framework re-creates the fragment, from the bundle written in onSaveInstanceState.
 * onCreateView fills the CardFragment shell with three layouts and keeps their views.
 * onActivityCreated restores any saved values and then calls setupContent, which needs those views
 * to exist.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.virgin.R;

public class AdCardFragment extends CardFragment {

    private Context mContext;
    /**
     * The resource id is kept beside the drawable because only the id can be put into the saved
     * bundle; the drawable is reloaded from it on restore.
     */
    private int mIconId;
    private Drawable mIcon;
    private String mTitle;
    private String mContent;
    private String mSecondaryContent;
    private String mActionUrl;
    private String mActionText;

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mContentView;
    private TextView mSecondaryContentView;
    private Button mActionView;

    /**
     * Used when the framework re-creates the fragment; all fields stay null until
     * onActivityCreated restores them from saved state.
     */
    public AdCardFragment() {

    }

    /**
     * These values are not put into fragment arguments, so a re-created instance gets them back
     * only through onSaveInstanceState.
     */
    public AdCardFragment(Context context,
                          int icon,
                          String title,
                          String content,
                          String secondaryContent,
                          String actionUrl,
                          String actionText) {

        mContext = context;
        mIconId = icon;
        mIcon = context.getResources().getDrawable(icon);
        mTitle = title;
        mContent = content;
        mSecondaryContent = secondaryContent;
        mActionUrl = actionUrl;
        mActionText = actionText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass builds the card shell. The lookups below go through the containers that
        // setHeaderView, setContentView and setActionView fill.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Header
        setHeaderView(R.layout.ad_card_header);
        mIconView = (ImageView) mHeaderContainer.findViewById(R.id.image);
        mTitleView = (TextView) mHeaderContainer.findViewById(R.id.title);

        // Content
        setContentView(R.layout.ad_card_content);
        mContentView = (TextView) mContentContainer.findViewById(R.id.content);
        mSecondaryContentView = (TextView) mContentContainer.findViewById(R.id.secondary_content);

        // Action
        setActionView(R.layout.ad_card_action);
        mActionView = (Button) mActionContainer.findViewById(R.id.action);


        // Applied last, after all three sections are in place, so their text views get the font
        // too.
        FontHelper.setRobotoFont(getActivity(), view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Null on first creation, when the constructor has already filled the fields; non-null
        // after re-creation, when the keys written in onSaveInstanceState bring them back.
        if (savedInstanceState != null) {
            mIconId = savedInstanceState.getInt("icon");
            mIcon = getActivity().getResources().getDrawable(mIconId);
            mTitle = savedInstanceState.getString("title");
            mContent = savedInstanceState.getString("content");
            mSecondaryContent = savedInstanceState.getString("secondary");
            mActionText = savedInstanceState.getString("actionText");
            mActionUrl = savedInstanceState.getString("actionUrl");
        }

        setupContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("icon", mIconId);
        outState.putString("title", mTitle);
        outState.putString("content", mContent);
        outState.putString("secondary", mSecondaryContent);
        outState.putString("actionText", mActionText);
        outState.putString("actionUrl", mActionUrl);
    }

    /**
     * Must run after onCreateView, since it writes into the views found there.
     */
    public void setupContent() {
        mIconView.setImageDrawable(mIcon);
        mTitleView.setText(mTitle);
        mContentView.setText(Html.fromHtml(mContent));

        // With no secondary text the view is removed entirely rather than left empty, so it takes
        // no space.
        if (mSecondaryContent == null || mSecondaryContent.equals("")) {
            mSecondaryContentView.setVisibility(View.GONE);
        } else {
            mSecondaryContentView.setText(mSecondaryContent);
        }

        // No action text hides the button. Text without a URL shows the button with no click
        // listener, so tapping it does nothing.
        if (TextUtils.isEmpty(mActionText)) {
            mActionView.setVisibility(View.GONE);
        } else {
            mActionView.setText(mActionText);
            if (!TextUtils.isEmpty(mActionUrl)) {
                mActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW with the parsed URI lets the system pick a handler, such as
                        // a browser for an http link.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(mActionUrl));
                        getActivity().startActivity(i);
                    }
                });
            }
        }
    }
}
