/*
 * Shows the account screen: a ViewPager of cards supplied by CardPagerAdapter with a circle
 * indicator underneath, plus a bottom bar of action buttons. onCreateView only inflates the layout
 * and looks up the views. onActivityCreated then styles the action bar, attaches the adapter and
 * wires the buttons, so it relies on those fields already being set. Boolean resources decide
 * whether the whole bottom bar is hidden or which of the add-money, transfer and virtual-card
 * buttons appear, each opening its own activity. On each resume it marks menu item 0 as selected
 * and hides the soft keyboard.
 */
package com.renverex.mobilebanking.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.LoadMoneyActivity;
import com.renverex.mobilebanking.activities.TransferActivity;
import com.renverex.mobilebanking.activities.VirtualCardActivity;
import com.renverex.mobilebanking.helpers.adapters.CardPagerAdapter;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.Button;
import com.viewpagerindicator.CirclePageIndicator;

public class AccountViewFragment extends SherlockFragment {

    /**
     * A callback interface that other activities and fragments can use in order to be notified of
     * particular user actions.
     */
    public interface Callbacks {
        /**
         * Callback for when the add money button is clicked.
         */
        public void onAddMoneyButtonClicked();

        /**
         * Callback for when the transfer button is clicked.
         */
        public void onTransferButtonClicked();

        /**
         * Callback for when the virtual card button is clicked.
         */
        public void onVirtualCardButtonClicked();
    }

    private String mCurrentAccountId;

    // Adapter and pager.
    private CardPagerAdapter mAdapter;
    /**
     * The {@link android.support.v4.view.ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    /**
     * The indicator that indicates which page is selected.
     */
    private CirclePageIndicator mPageIndicator;

    /**
     * Buttons looked up in onCreateView. The last three are made visible in onActivityCreated only
     * when their feature flag is on; otherwise they keep the visibility the layout gives them.
     */
    private Button mExchange;
    private Button mAddMoney;
    private Button mTransfer;
    private Button mVirtualCards;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public AccountViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_account_view, container, false);

        ((BaseMenuActivity) getActivity()).getSelectedMenuItem();

        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
        // Keeps up to five pages on each side of the current one alive, so swiping between cards
        // does not destroy and rebuild their fragments.
        mViewPager.setOffscreenPageLimit(5);
        mPageIndicator = (CirclePageIndicator) v.findViewById(R.id.page_indicator);

        // Buttons
        mExchange = (Button) v.findViewById(R.id.exchange);
        mAddMoney = (Button) v.findViewById(R.id.add_money);
        mTransfer = (Button) v.findViewById(R.id.transfer);
        mVirtualCards = (Button) v.findViewById(R.id.virtual_card);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is hidden and a logo background drawn instead, so the bar shows the branding
        // rather than text.
        ActionBar bar = getSherlockActivity().getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bg_actionbar_logo));

        // Set up the adapter
        mAdapter = new CardPagerAdapter(getActivity(), getChildFragmentManager());

        // Set the adapter.
        mViewPager.setAdapter(mAdapter);
        // Bound only after setAdapter, because the indicator reads page count and position from
        // the pager's adapter and refuses a pager that has none.
        mPageIndicator.setViewPager(mViewPager);
        // Remove page indicator if only one page.
        if (mAdapter.getCount() <= 1) {
            // With zero or one card there is nothing to page between, so the dots are removed
            // along with the space they take.
            mPageIndicator.setVisibility(View.GONE);
        }

        Resources res = getActivity().getResources();

        // When this flag is true the actions live on tiles elsewhere: the whole bar is hidden and
        // none of the per-button flags below are consulted, so no click listeners are set.
        if (res.getBoolean(R.bool.program_features_move_action_buttons_to_tiles)) {
            // Hide the bottom button bar
            getView().findViewById(R.id.bottom_button_layout).setVisibility(View.GONE);
        } else {
            // Handle the Add Money button.
            if (res.getBoolean(R.bool.add_money_enabled)) {
                mAddMoney.setVisibility(View.VISIBLE);
                mAddMoney.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), LoadMoneyActivity.class);
                        getActivity().startActivity(i);
                    }
                });
            }

            // Handle the Transfer Money button.
            if (res.getBoolean(R.bool.transfer_enabled)) {
                mTransfer.setVisibility(View.VISIBLE);
                mTransfer.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), TransferActivity.class);
                        getActivity().startActivity(i);
                    }
                });
            }

            // Handle the Virtual Card button.
            if (res.getBoolean(R.bool.program_features_virtual_card)) {
                // Passes the page shown at setup, normally index 0 right after setAdapter, to the
                // same handler that SimplePageListener forwards selections to.
                handleOnPageSelected(mViewPager.getCurrentItem());
                mVirtualCards.setVisibility(View.VISIBLE);
                mVirtualCards.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), VirtualCardActivity.class);
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Page-selection handler, called once during button setup and from
     * SimplePageListener.onPageSelected.
     */
    private void handleOnPageSelected(int position) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure the slide out menu knows which item is selected
        if (getActivity() instanceof BaseMenuActivity) {
            if (Log.LOGV) {
                Log.v("Selecting Account menu item.");
            }
            ((BaseMenuActivity) getActivity()).setSelectedMenuItem(0);
        }

        InputMethodManager inputManager = (InputMethodManager) ((BaseMenuActivity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus is null when no view has focus, and without a focused view there is no
        // window token to hide the keyboard from. HIDE_NOT_ALWAYS leaves a keyboard the user
        // forced open.
        if (((BaseMenuActivity) getActivity()).getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(((BaseMenuActivity) getActivity()).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Pager listener in which only page selection does any work; scrolling and scroll-state
     * changes are ignored.
     */
    private class SimplePageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            handleOnPageSelected(position);
        }
    }
}
