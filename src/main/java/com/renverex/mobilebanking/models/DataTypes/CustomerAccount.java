/*
 * Account record that also holds its cards, purses and savings account, with helpers that filter
 * those arrays. The card filters match state and type strings ignoring case, with virtual and
 * MAILORDER as the two types checked. The purse helpers select by currency or by the active flag.
 * The cards and purseAccounts arrays must be non-null before any filter runs.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data type used by Customer model in the web service
 */

public class CustomerAccount extends FinancialAccount implements Serializable {
    public String accountNumber;
    public boolean isMultiCurrency;
    public String achAccountNumber;
    public String achRoutingNumber;
    public SavingsAccount savingsAccount;
    public Card[] cards;
    public PurseAccount[] purseAccounts;
    public String alertType;
    public String[] supportedCurrencies;
    public String[] drawdownOrder;

    public CustomerAccount() {
        objectType = "CustomerAccount";
    }

    /**
     * Keeps cards whose state is active and whose type is virtual, in any letter case; every card
     * needs a non-null state and type, or the loop throws.
     */
    public ArrayList<Card> getActiveVirtualCardsList(){
        ArrayList<Card> list = new ArrayList<Card>();
        for(Card c: cards)
        {
            if (c.getState().equalsIgnoreCase("active") && c.getCardType().equalsIgnoreCase("virtual"))
                list.add(c);
        }
        return list;
    }
    public ArrayList<Card> getActivePhysicalCardsList(){
        ArrayList<Card> list = new ArrayList<Card>();
        for(Card c: cards)
        {
            if (c.getState().equalsIgnoreCase("active") && c.getCardType().equalsIgnoreCase("MAILORDER"))
                list.add(c);
        }
        return list;
    }

    /**
     * Like the active-physical filter but ignores state, so MAILORDER cards in any state,
     * deactivated ones included, are returned.
     */
    public ArrayList<Card> getAllPhysicalCardsList(){
        ArrayList<Card> list = new ArrayList<Card>();
        for(Card c: cards)
        {
            if (c.getCardType().equalsIgnoreCase("MAILORDER"))
                list.add(c);
        }
        return list;
    }

    /**
     * Returns the first purse whose currency matches ignoring case, but only on multi-currency
     * accounts; otherwise, or when nothing matches, returns null.
     */
    public PurseAccount getPurseFromCurrency(String cur) {
        if(isMultiCurrency) {
            for (PurseAccount account : purseAccounts) {
                if (account.currency.equalsIgnoreCase(cur)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Appends size and page as a query string: a link T with 20 and 2 gives T?size=20&page=2, so
     * the link must not already carry a query.
     */
    public String getTransactionsPageLink(int page_size, int page_number) {
        return links.transactions.toString() + "?size=" + page_size + "&page=" + page_number;
    }

    public String getAccountName() {
        return "MobileBanking";
    }

    /**
     * The new active purse shares this account's Amount object rather than a copy, so a change to
     * one balance shows in both.
     */
    public PurseAccount toPurseAccount() {
        PurseAccount act = new PurseAccount();
        act.availableBalance = availableBalance;
        act.currency = currency;
        act.active = true;

        return act;
    }

    // filter active/inactive purse accounts
    public List<PurseAccount> getActivePurseAccounts() {
        ArrayList<PurseAccount> ret = new ArrayList<>();
        for (PurseAccount p : purseAccounts) {
            if (p.active) {
                ret.add(p);
            }
        }
        return ret;
    }

    public List<PurseAccount> getInactivePurseAccounts() {
        ArrayList<PurseAccount> ret = new ArrayList<>();
        for (PurseAccount p: purseAccounts) {
            if (!p.active) {
                ret.add(p);
            }
        }
        return ret;
    }
}
