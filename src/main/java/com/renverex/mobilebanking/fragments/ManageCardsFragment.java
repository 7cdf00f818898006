/*
 * Lists the physical cards of one customer account as buttons, and a tapped button opens a
 * SecurityFragment for that card. The account comes from the fragment arguments. After that it is
 * swapped for the matching account in the latest Person, both on resume and whenever the
 * application reports an updated person, so the list follows fresh data. The fragment is
 * registered as a person listener only between attach and detach.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.models.DataTypes.Card;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Person;
import com.renverex.mobilebanking.virgin.R;

import java.util.ArrayList;
import java.util.List;

public class ManageCardsFragment extends SherlockListFragment implements RevMobileApplication.OnPersonUpdatedListener {

    /**
     * With a null account no arguments are set, and onCreate then leaves mAccount null.
     */
    public static ManageCardsFragment newInstance(CustomerAccount account) {
        ManageCardsFragment f = new ManageCardsFragment();

        // Supply the account as an argument.
        if(account != null) {
            Bundle args = new Bundle();
            args.putSerializable("account", account);
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Replaced in place by onResume and onPersonUpdated; the card click handler reads mAccount.id
     * from it.
     */
    private CustomerAccount mAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = getArguments() != null ? (CustomerAccount)getArguments().getSerializable("account") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_cards, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateCards(mAccount);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(Log.LOGV) Log.v("Updating account");
        Person person = (Person) getActivity().getApplicationContext().getSystemService("REV_Person");
        if(person.accounts != null) {
            for(CustomerAccount a : person.accounts) {
                // Matches by account number: == covers two nulls or the same string object, and
                // equals covers equal strings. The loop stops at the first match, so only one
                // account is used.
                if(a.accountNumber == mAccount.accountNumber
                        || (a.accountNumber != null && a.accountNumber.equals(mAccount.accountNumber))) {
                    mAccount = a;
                    populateCards(mAccount);
                    return;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Register person update listener
        RevMobileApplication app = (RevMobileApplication)activity.getApplicationContext();
        // Registered on the application object, so onDetach has to unregister it to stop callbacks
        // after the fragment is gone.
        app.registerListener(this);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // De-register person update listener
        RevMobileApplication app = (RevMobileApplication)getActivity().getApplicationContext();
        app.unregisterListener(this);
    }

    @Override
    public void onPersonUpdated(Person person) {
        if(person.accounts != null) {
            for(CustomerAccount a : person.accounts) {
                // As in onResume, two null account numbers also match.
                if(a.accountNumber == mAccount.accountNumber
                        || (a.accountNumber != null && a.accountNumber.equals(mAccount.accountNumber))) {
                    mAccount = a;
                    populateCards(mAccount);
                    return;
                }
            }
        }
    }


    /**
     * Uses data from the person object to populate the cards
     */
    public void populateCards(CustomerAccount account) {
        // Cards are read from mAccount.cards, and every caller passes mAccount itself. The old
        // adapter is dropped before the new one is built.
        setListAdapter(null);
        List<Card> activeCards = new ArrayList<Card>();
        for(Card c : mAccount.cards) {
            // VirtualCard objects are left out. Other cards stay if they are visible or can be
            // activated, so a hidden card that can still be activated is listed.
            if(!c.objectType.equals("VirtualCard") && (c.getVisible() || c.isActivatable()))
                activeCards.add(c);
        }
        setListAdapter(new CardAdapter(getActivity(), activeCards.toArray(new Card[0])));
    }


    public class CardAdapter extends ArrayAdapter<Card> {
        private final LayoutInflater mInflater;
        public CardAdapter(Context context, Card[] cards) {
            super(context, 0, cards);
            mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for each call, and the button shows the masked card number.
            View v = mInflater.inflate(R.layout.row_card, parent, false);
            final Card card = getItem(position);

            Button button = (Button) v.findViewById(R.id.button);
            button.setText(card.getMaskedPAN());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The security screen replaces the whole activity content and is pushed onto
                    // the back stack as "manage_cards", so Back returns to this list.
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(android.R.id.content, SecurityFragment.newInstance(mAccount.id, card))
                            .addToBackStack("manage_cards")
                            .commit();
                }
            });

            return v;
        }
    }
}
