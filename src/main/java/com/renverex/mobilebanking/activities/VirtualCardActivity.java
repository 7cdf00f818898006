package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.fragments.OperationResultDialog;
import com.renverex.mobilebanking.fragments.VirtualCardBackFragment;
import com.renverex.mobilebanking.fragments.VirtualCardDialogFragment;
import com.renverex.mobilebanking.fragments.VirtualCardFrontFragment;
import com.renverex.mobilebanking.fragments.VirtualCardNoneFragment;
import com.renverex.mobilebanking.helpers.UI.FontHelper;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.models.DataTypes.VirtualCard;
import com.renverex.mobilebanking.virgin.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents a list of:  VirtualCardFrontFragment and VirtualCardBackFragment
 * Also handles the request flow to get all the data required for the two states of the card.
 */
public class VirtualCardActivity extends BaseActivity {


    // -----------------------------------     VARIABLES     -----------------------------------
    // ---------------------------------------------------------------------------------------

    /**
     * The general collection of Virtual Cards
     */
    private ArrayList<VirtualCard> mCardsCollection;
    /**
     * The pager that holds the card fragments.
     */
    private ViewPager mCardPager;
    /**
     * Array of flags for flip operation.<br>
     * True: Flipped to VirtualCardBackFragment.<br>
     * False: Flipped to VirtualCardFrontFragment.
     */
    private boolean[] mFlipFlags;
    /**
     * While true, the adapter reports every page as changed so the pager rebuilds them. It stays
     * true until cleared through setIsFlipping.
     */
    private boolean mIsFlipping;
    private boolean mNoneFragmentInitialized = false;
    /**
     * To track the cards, and only send a detail request if there is at least one card in the collection
     * Stores the index for the _next_ request to made.
     */
    private int mDetailRequestCount;
    /**
     * RequestManager used to get data from the web-service
     */
    private RequestManager mRequestManager;
    /**
     * Stores the account information for the Request Manager calls.
     */
    private String mAccountId;
    /**
     * Position of the card to flip.
     */
    private short mChangePosition;


    // -----------------------------------     METHODS     -----------------------------------
    // ---------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_card);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.virtual_card));

        // Get the person from the application context:
        Person p = (Person)getApplicationContext().getSystemService("REV_Person");
        // Uses the first account of the person; an empty accounts array throws here.
        mAccountId = p.accounts[0].id;

        // Get the request manager from the application context:
        mRequestManager = (RequestManager)getApplicationContext().getSystemService("REV_RequestManager");

        // A fresh start fetches the card list. A recreated activity restores the cards and flip
        // state instead, with no network call, unless the list or a card's details were still
        // loading, which starts the loading again.
        if(savedInstanceState == null) {
            sendGetCardsListRequest();
        } else {
            // Gets parcelables and flags after rotation
            mAccountId = savedInstanceState.getString("mAccountId");
            mDetailRequestCount = savedInstanceState.getInt("mDetailRequestCount");
            mChangePosition = savedInstanceState.getShort("mChangePosition");
            mFlipFlags = savedInstanceState.getBooleanArray("mFlipFlags");
            mIsFlipping = savedInstanceState.getBoolean("mIsFliping");
            mCardsCollection = savedInstanceState.getParcelableArrayList("cards");
            if(savedInstanceState.getBoolean("mCardsLoaded"))
                initializeCardUI();
            else
                sendGetCardsListRequest();
        }

        FontHelper.setRobotoFont(this, findViewById(android.R.id.content));
        // initializeCardUI looks the pager up by the same id itself, so it does not depend on this
        // field being set first.
        mCardPager = (ViewPager)findViewById(R.id.virtual_card_fragment_container);
        LinearLayout vcHelp = (LinearLayout) findViewById(R.id.vc_btn_help);
        vcHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // If the current card shows its back, Back flips it to the front instead of leaving. The
        // flag index is the pager's current page.
        if(mFlipFlags != null && mFlipFlags.length != 0 && mFlipFlags[mCardPager.getCurrentItem()])
        {
            flipCard((short)mCardPager.getCurrentItem());
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mAccountId", mAccountId);
        outState.putParcelableArrayList("cards", mCardsCollection);
        outState.putBooleanArray("mFlipFlags", mFlipFlags);
        outState.putShort("mChangePosition", mChangePosition);
        outState.putInt("mDetailRequestCount", mDetailRequestCount);
        outState.putBoolean("mIsFliping", mIsFlipping);
        // Loaded once the pager or the no-cards screen was built.
        outState.putBoolean("mCardsLoaded", mCardsCollection != null && (mCardsCollection.isEmpty() || mCardPager.getAdapter() != null));
    }

    public void flipCard(short position)
    {
        mIsFlipping=true;
        mChangePosition = position;

        // With mIsFlipping set, getItemPosition returns POSITION_NONE, so this call recreates every
        // page. getItem toggles only the page at mChangePosition.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter)mCardPager.getAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * Sends Cards list request.
     */
    public void sendGetCardsListRequest()
    {
        mRequestManager.getCardsList(mAccountId, new RequestManager.RequestManagerResponseHandler() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(Object object) {

                handleSuccessfulGetCardsList(object);
            }

            @Override
            public void onFailure(String errorTitle, String message) {
                hideLoading();
                // Dismissing the failure dialog goes through onBackPressed, which leaves the
                // screen unless the current card is showing its back.
                showDialog(errorTitle, message, OperationResultDialog.OperationResult.FAILURE,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VirtualCardActivity.this.onBackPressed();
                            }
                        });
            }

            @Override
            public void onFinish() {

            }

        });
    }

    /**
     * Sends Virtual Card request only if cards were obtained.
     */
    private void sendGetVirtualCardDetailRequest()
    {
        // Details are fetched one card at a time. Each success calls back here until the index
        // reaches the list size, and then the pager is built. The index is advanced before
        // sending, so the handler writes to index count - 1.
        if(mCardsCollection.size() > mDetailRequestCount) {
            String cardId = mCardsCollection.get(mDetailRequestCount).id;
            mDetailRequestCount++;
            mRequestManager.getVirtualCard(cardId, new RequestManager.RequestManagerResponseHandler() {

                @Override
                public void onStart() {
                    // Loading is shown for each request but hidden only after the last one or on
                    // failure.
                    showLoading();
                }

                @Override
                public void onSuccess(Object object) {

                    handleSuccessfulGetVirtualCardDetail((JSONObject)object);
                }

                @Override
                public void onFailure(String errorTitle, String message) {
                    hideLoading();
                    showDialog(errorTitle, message, OperationResultDialog.OperationResult.FAILURE,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VirtualCardActivity.this.onBackPressed();
                                }
                            });
                }

                @Override
                public void onFinish() {

                }

            });
        }
        else {
            initializeCardUI();
            hideLoading();
        }
    }

    /**
     * Shows an explanatory dialog
     */
    private void showHelpDialog(){
        FragmentManager fm = getSupportFragmentManager();
        VirtualCardDialogFragment dialog = VirtualCardDialogFragment.newInstance(R.string.virtual_card_dialog_tittle, R.array.virtual_card_dialog_pages_drawables, R.array.virtual_card_dialog_pages_information);
        dialog.show(fm, "fragment_dialog");
    }

    /**
     * Performs the action for the cards list operation after a successful response.
     *
     * @param object the response message.
     */
    private void handleSuccessfulGetCardsList(Object object)
    {
        // A new list response discards any previous cards and restarts the detail chain from index
        // 0.
        mCardsCollection = new ArrayList<VirtualCard>();
        mDetailRequestCount = 0;

        if(Log.LOGV) Log.v("Get response:" + object.toString());

        // The following deals with the registered card
        Gson gson;

        if(object instanceof JSONArray) {

            for(int i=0; i<((JSONArray) object).length(); i++) {

                gson = new GsonBuilder().serializeNulls().create();
                try {
                    VirtualCard card = gson.fromJson(((JSONArray) object).getJSONObject(i).toString(), VirtualCard.class);
                    // Only cards of type VIRTUAL that are both activated and visible are kept for
                    // display.
                    if(card.getCardType().equals("VIRTUAL") && card.isActivated() && card.getVisible()) {
                        mCardsCollection.add(card);
                    }
                } catch (JsonSyntaxException e) {
                    // A malformed entry stops the loop. Cards accepted before it are kept and
                    // still shown.
                    e.printStackTrace();
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        if (mCardsCollection != null && mCardsCollection.size() > 0) {
            // One flag per card, all false, so every card starts on its front.
            mFlipFlags = new boolean[mCardsCollection.size()];
            sendGetVirtualCardDetailRequest();
        }
        else {
            initializeNoCardsUI();
        }
    }

    /**
     * Performs the action for the Virtual Card Detail operation after a successful response.
     *
     * @param object the response message.
     */
    private void handleSuccessfulGetVirtualCardDetail(JSONObject object)
    {
        if(Log.LOGV) Log.v("Get response:" + object.toString());

        // The following deals with the registered card
        Gson gson = new GsonBuilder().serializeNulls().create();
        VirtualCard card = gson.fromJson(object.toString(), VirtualCard.class);
        // Overwrites the list entry with the detailed card for the request just answered. Example:
        // after the first detail request the count is 1, so index 0 is replaced.
        mCardsCollection.set(mDetailRequestCount-1, card);
        sendGetVirtualCardDetailRequest();
    }

    public boolean isFlipping() {
        return mIsFlipping;
    }

    /**
     * Sets the flag and returns the value just stored.
     */
    public boolean setIsFlipping(boolean isFlipping) {
        return mIsFlipping = isFlipping;
    }

    public short getChangePosition() {
        return mChangePosition;
    }

    /**
     * Adapter for view pager, handles indicator for pager
     */
    private class VirtualCardsAdapter extends FragmentStatePagerAdapter {
        public VirtualCardsAdapter(FragmentManager fm) {
            super(fm);
            // Flags restored from saved state or created by the list handler are kept. They are
            // only allocated here when still missing.
            if(mFlipFlags == null)
                mFlipFlags = new boolean[mCardsCollection.size()];
        }

        @Override
        public int getCount() {
            return mCardsCollection.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-request every page's fragment.
            // POSITION_UNCHANGED keeps the existing ones.
            return mIsFlipping ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fr;
            if(!mIsFlipping) {
                fr =
                        (mFlipFlags[position] ?
                                VirtualCardBackFragment.newInstance(mCardsCollection.get(position), mAccountId, position) :
                                VirtualCardFrontFragment.newInstance(mCardsCollection.get(position), mAccountId, position));
            }
            else {
                // Only the requested page changes face. The flag is toggled here, so each call for
                // this position while flipping alternates the side.
                if(position==mChangePosition) {
                    if(mFlipFlags[position]) {
                        mFlipFlags[position]=false;
                        fr = VirtualCardFrontFragment.newInstance(mCardsCollection.get(position), mAccountId, position);
                    }
                    else {
                        mFlipFlags[position]=true;
                        fr = VirtualCardBackFragment.newInstance(mCardsCollection.get(position), mAccountId, position);
                    }
                }
                else{
                    // Other pages are rebuilt showing the face they already had.
                    fr =
                            (mFlipFlags[position] ?
                                    VirtualCardBackFragment.newInstance(mCardsCollection.get(position), mAccountId, position) :
                                    VirtualCardFrontFragment.newInstance(mCardsCollection.get(position), mAccountId, position));
                }
            }
            return fr;
        }
    }


    /**
     * Sets up the card pager and its page indicator.
     */
    private void initializeCardUI() {

        // An empty collection, such as one restored after every card was filtered out, shows the
        // no-cards screen instead of an empty pager.
        if(mCardsCollection.size() == 0) {
            initializeNoCardsUI();
        } else {

            ViewPager pager = (ViewPager)findViewById(R.id.virtual_card_fragment_container);

            ViewGroup noneContainer = (ViewGroup) findViewById(R.id.virtual_card_none_container);
            noneContainer.setVisibility(View.GONE);
            RelativeLayout listContentContainer = (RelativeLayout) findViewById(R.id.virtual_card_list_content_container);
            listContentContainer.setVisibility(View.VISIBLE);

            VirtualCardsAdapter adapter = new VirtualCardsAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);

            CirclePageIndicator pageInd = (CirclePageIndicator)findViewById(R.id.virtual_card_page_indicator);

            // The page indicator is shown only when there is more than one card to swipe between.
            if( mCardsCollection.size() > 1 ) {
                pageInd.setVisibility(View.VISIBLE);
                pageInd.setViewPager(pager);
            }
        }
    }

    /**
     * Configures screen if there is no virtual card associated with account.
     */
    private void initializeNoCardsUI() {
        // No card is left to flip, so Back leaves the activity.
        mFlipFlags = null;
        VirtualCardNoneFragment virtualCardNoneFragment = VirtualCardNoneFragment.newInstance(mAccountId);
        // The no-cards fragment fills its own container, and the card list container is hidden
        // below.
        getSupportFragmentManager().beginTransaction().replace(R.id.virtual_card_none_container, virtualCardNoneFragment)
                .commit();
        FontHelper.setRobotoFont(this, getWindow().getDecorView().findViewById(android.R.id.content));
        hideLoading();

        RelativeLayout listContentContainer = (RelativeLayout) findViewById(R.id.virtual_card_list_content_container);
        listContentContainer.setVisibility(View.GONE);
        ViewGroup noneContainer = (ViewGroup) findViewById(R.id.virtual_card_none_container);
        noneContainer.setVisibility(View.VISIBLE);
        mNoneFragmentInitialized = true;
    }
}
