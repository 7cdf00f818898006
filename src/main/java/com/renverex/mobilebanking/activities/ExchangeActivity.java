/*
 * Shows the exchange screen by placing a new ExchangeFragment into the window's content view on
 * first creation; everything the screen does lives in that fragment.
 */
package com.renverex.mobilebanking.activities;

import android.os.Bundle;

import com.renverex.mobilebanking.fragments.ExchangeFragment;

/**
 * Hosts the exchange between the purses of the account. The fragment sets the title and reads
 * the person from the application.
 */
public class ExchangeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout of its own: the fragment fills the window content. A recreated activity keeps
        // the fragment the manager restored.
        if (savedInstanceState == null) {
            // Uses replace rather than add, so anything already in android.R.id.content is removed
            // first.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ExchangeFragment()).commit();
        }
    }
}
