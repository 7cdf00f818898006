/*
 * Shows the money-loading menu for the signed-in person's first account, placing
 * LoadMoneyMenuFragment directly in the activity's content view.
 */
package com.renverex.mobilebanking.activities;

import android.os.Bundle;
import android.view.Window;

import com.renverex.mobilebanking.fragments.LoadMoneyMenuFragment;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;

public class LoadMoneyActivity extends BaseActivity {

    private CustomerAccount mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is created, so this runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        //set user data
        Person p = (Person)getApplicationContext().getSystemService("REV_Person");

        mAccount = p.accounts[0];

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, LoadMoneyMenuFragment.newInstance(mAccount)).commit();
    }


}
