package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.renverex.mobilebanking.fragments.SelectTransferFragment;
import com.renverex.mobilebanking.virgin.R;

/**
 * TransferActivity is the activity in charge of the Transfer UI flow.
 * It holds a SelectTransferFragment, which will hold the buttons with the
 * transfer options.
 */
public class TransferActivity extends BaseActivity {

    //---------------------- VARIABLE      -----------------------//
    //----------------------------------------------------//
    /**
     * SelectTransferFragment basic fragment to hold the Buttons with the options for
     * Transfers
     */
    private SelectTransferFragment mSelectTransferFragment;

    //---------------------- PRIVATE VARIABLES  -----------------------//
    //-------------------------------------------------------//
    /**
     * Buttons used for transfer type option.
     */
    private Button mAccountTransferButton, mFriendTransferButton, mInternationalTransferButton;

    //---------------------- METHODS      -----------------------//
    //----------------------------------------------------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfers);
        super.setTitle(R.string.transfer_money);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSelectTransferFragment = new SelectTransferFragment();
        // Runs on every creation, including recreation after rotation, so any fragment restored
        // into the root content container is swapped for a new one. replace() only removes
        // fragments already in that container, not the layout set above.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mSelectTransferFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The Up button closes this screen instead of navigating to a parent activity, the
            // same as Back.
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
}
