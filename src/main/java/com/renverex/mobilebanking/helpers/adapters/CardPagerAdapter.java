/*
 * Builds, once in the constructor, the ordered list of fragments a pager shows for the signed-in
 * person; getCount and getItem then read straight from that list. First comes one card per
 * account, each followed by its savings account if it has one. Next come any Fragment classes
 * named in the custom_card_fragments string array, created by reflection, and then the bank ad
 * cards whose optional display condition holds. Last come the alerts enrollment and account action
 * tiles when their feature flags are on. The Person is read from the application context's
 * "REV_Person" system service, so it must be available before this adapter is built.
 */
package com.renverex.mobilebanking.helpers.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.fragments.AccountActionsFragment;
import com.renverex.mobilebanking.fragments.AdCardFragment;
import com.renverex.mobilebanking.fragments.AirnzYAPEnrollmentFragment;
import com.renverex.mobilebanking.fragments.GeneralAccountCardFragment;
import com.renverex.mobilebanking.fragments.TravelAccountCardFragment;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the account card fragments ({@link GeneralAccountCardFragment} or {@link TravelAccountCardFragment})
 * followed by custom cards, bank ad cards and optional feature tiles.
 */
public class CardPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private List<Fragment> mFragments = new ArrayList<Fragment>();

    public CardPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        init();
    }

    private void init() {
        // Add cards for the accounts

        Person person = (Person) mContext.getApplicationContext().getSystemService("REV_Person");

        // Each account card is followed directly by its linked savings card: accounts A (with
        // savings S) and B give pages A, S, B.
        for (int i = 0; i < person.accounts.length; i++) {
            mFragments.add(createAccountFragment(person.accounts[i]));
            if (person.accounts[i].savingsAccount != null) {
                mFragments.add(createAccountFragment(person.accounts[i].savingsAccount));
            }
        }

        // Add custom cards if they are declared
        Resources res = mContext.getResources();
        String[] customCards = res.getStringArray(R.array.custom_card_fragments);

        if (Log.LOGV) {
            Log.v("customCards.length = " + customCards.length);
        }
        for (String card : customCards) {
            try {
                if (Log.LOGV) {
                    Log.v("Dislpaying custom card: " + card);
                }
                // Each entry must be a fully qualified class name with an accessible no-argument
                // constructor. Failures are logged and only that card is skipped, so the remaining
                // cards still load.
                Class<?> cls = Class.forName(card);
                if (Fragment.class.isAssignableFrom(cls)) {
                    Fragment f = (Fragment)cls.newInstance();
                    Bundle args = new Bundle();
                    // Every custom card receives the first account's id, so the person needs at
                    // least one account whenever a custom card is declared.
                    args.putString("accountId", person.accounts[0].id);
                    f.setArguments(args);
                    mFragments.add(f);
                } else {
                    if (Log.LOGV) {
                        Log.v("Declared card class is not a Fragment: " + card);
                    }
                }
            } catch (InstantiationException e) {
                Log.e("CustomCard(" + card + ") declared but couldn't be instantiated.", e);
            } catch (IllegalAccessException e) {
                Log.e("CustomCard(" + card + ") declared but couldn't be instantiated.", e);
            } catch (ClassNotFoundException e) {
                Log.e("CustomCard(" + card + ") declared but couldn't be found.", e);
            }
        }

        // Add the internal bank ads cards
        TypedArray titles = res.obtainTypedArray(R.array.bank_ads_titles);
        // The seven ad arrays are read in parallel by index, and titles sets the count, so each
        // array needs at least as many entries as bank_ads_titles.
        TypedArray icons = res.obtainTypedArray(R.array.bank_ads_icons);
        TypedArray contents = res.obtainTypedArray(R.array.bank_ads_contents);
        TypedArray secondarys = res.obtainTypedArray(R.array.bank_ads_secondary_contents);
        TypedArray actions = res.obtainTypedArray(R.array.bank_ads_action_urls);
        TypedArray actionTexts = res.obtainTypedArray(R.array.bank_ads_action_text);
        TypedArray conditions = res.obtainTypedArray(R.array.bank_ads_display_condition);

        for (int i = 0; i < titles.length(); i++) {
            String title = titles.getString(i);
            int icon = icons.getResourceId(i, 0);
            String content = contents.getString(i);
            String secondary = secondarys.getString(i);
            String actionUrl = actions.getString(i);
            String actionText = actionTexts.getString(i);
            // The fragment is built before its condition is checked and is simply dropped if the
            // condition fails.
            AdCardFragment f = new AdCardFragment(mContext, icon, title, content, secondary, actionUrl, actionText);

            String condition = conditions.getString(i);

            // An empty or missing condition always shows the card; otherwise evaluateCondition
            // decides.
            if (TextUtils.isEmpty(condition) || evaluateCondition(condition, person)) {
                mFragments.add(f);
            }
        }

        // Add the alerts enrollment tile
        if (res.getBoolean(R.bool.program_features_alerts_tile)) {
            // The enrollment tile is offered only while mobile registration is anything other than
            // ACCEPTED.
            if (person.getMobileRegistrationStatus() != Person.MobileRegistrationStatus.ACCEPTED) {
                mFragments.add(new AirnzYAPEnrollmentFragment());
            }
        }


        // Add the action buttons tile
        if (res.getBoolean(R.bool.program_features_move_action_buttons_to_tiles)) {
            mFragments.add(new AccountActionsFragment());
        }

        // Recycling hands the arrays back to the resource system, so none of them may be read
        // after this point.
        titles.recycle();
        icons.recycle();
        contents.recycle();
        secondarys.recycle();
        actions.recycle();
        actionTexts.recycle();
        conditions.recycle();
    }

    /**
     * Parses a condition of three space-separated tokens (property, operator, value) and reads the
     * public String field of that name from Person by reflection. For example, "p == v" is true
     * when field p holds "v". Only == and != are understood; any other operator, or a missing or
     * non-String field, gives false. The condition must have at least three tokens.
     */
    private boolean evaluateCondition(String condition, Person person) {
        boolean result = false;
        String[] cmpts = condition.split(" ");
        String prop = cmpts[0];
        String comp = cmpts[1];
        String value = cmpts[2];

        String actual = null;
        try {
            actual = (String) Person.class.getField(prop).get(person);
        } catch (Exception e) {
            Log.e("Error evaluating card condition", e);
            return result;
        }

        if (Log.LOGV) {
            Log.v("Evaluating: " + condition + " : " + actual);
        }

        if (comp.equals("==")) {
            // value.equals(actual) is false when the field is null, so != treats a null field as
            // different from any value.
            result = value.equals(actual);
        } else if (comp.equals("!=")) {
            result = !value.equals(actual);
        }
        return result;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    private Fragment createAccountFragment(CustomerAccount account) {
        // Savings accounts always get the general card; other accounts get it only when
        // account_type_general is true, and the travel card otherwise.
        if (account.accountType.equals("SavingsAccount")) {
            return GeneralAccountCardFragment.newInstance(account);
        } else if (mContext.getResources().getBoolean(R.bool.account_type_general)) {
            return GeneralAccountCardFragment.newInstance(account);
        } else {
            return TravelAccountCardFragment.newInstance(account);
        }
    }


}
