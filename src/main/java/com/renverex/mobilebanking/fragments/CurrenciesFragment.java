/*
 * Shows an account's home currency and its active purse currencies in a drag-sortable list ordered
 * by the account's drawdown order, and lets the user add or remove a purse, change that order, or
 * open the exchange screen. onActivityCreated wires the buttons, starts an asynchronous fetch of
 * the program limits, copies the drawdown order into mDrawOrder and fills the adapter, and that
 * copy must exist before the first sort. Every change goes to the server through the
 * RequestManager looked up from the application context. On success the fragment asks
 * ManageAccountActivity to refresh the account, and onAccountChange rebuilds the list when the
 * activity reports a new one. Only one progress dialog, mProg, is open at a time across all these
 * requests.
 */
package com.renverex.mobilebanking.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mobeta.android.dslv.DragSortListView;
import com.renverex.mobilebanking.Log;
import com.renverex.mobilebanking.RevMobileApplication;
import com.renverex.mobilebanking.activities.BaseActivity;
import com.renverex.mobilebanking.activities.BaseMenuActivity;
import com.renverex.mobilebanking.activities.ExchangeActivity;
import com.renverex.mobilebanking.activities.ManageAccountActivity;
import com.renverex.mobilebanking.helpers.adapters.TravelCurrencyAdapter;
import com.renverex.mobilebanking.helpers.requests.RequestManager;
import com.renverex.mobilebanking.models.Commands.ActivatePurseAccountCommand;
import com.renverex.mobilebanking.models.Commands.ClosePurseAccountCommand;
import com.renverex.mobilebanking.models.Commands.UpdateDrawdownOrderCommand;
import com.renverex.mobilebanking.models.DataTypes.CustomerAccount;
import com.renverex.mobilebanking.models.DataTypes.Program;
import com.renverex.mobilebanking.models.DataTypes.PurseAccount;
import com.renverex.mobilebanking.util.CurrencyUtils;
import com.renverex.mobilebanking.util.ErrorUtils;
import com.renverex.mobilebanking.util.Filter;
import com.renverex.mobilebanking.virgin.R;
import com.renverex.mobilebanking.widget.StringPicker;
import com.renverex.mobilebanking.widget.StringPickerDialog;
import com.renverex.mobilebanking.widget.StringPickerDialogCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as the account-change listener while attached to a ManageAccountActivity.
 * onCreateView and onActivityCreated dereference mContext and mAccount, so the instance shown must
 * come from the two-argument constructor.
 */
public class CurrenciesFragment extends SherlockFragment implements ManageAccountActivity.OnAccountChangeListener {

    /**
     * Null when no request is pending. startSpinner reuses an open dialog rather than stacking a
     * second one, and stopSpinner may be called when nothing is open.
     */
    ProgressDialog mProg;
    // Orders purses by the position of their currency in the drawdown order.
    Comparator<PurseAccount> PURSE_SORTER = new Comparator<PurseAccount>() {

        // A currency missing from mDrawOrder keeps index 0 and sorts with the first entry, and a
        // currency listed twice takes its last index. Example: with order [USD, EUR, GBP],
        // comparing EUR with USD gives 1 - 0 = 1, so EUR goes after USD. Indexes are list
        // positions, so the subtraction cannot overflow.
        @Override
        public int compare(PurseAccount lhs, PurseAccount rhs) {
            int l = 0;
            int r = 0;
            for (int i = 0; i < mDrawOrder.size(); i++) {
                String s = mDrawOrder.get(i);
                if (s.equals(lhs.currency)) {
                    l = i;
                }
                if (s.equals(rhs.currency)) {
                    r = i;
                }
            }
            return l - r;
        }
    };
    private Context mContext;
    private CustomerAccount mAccount;
    private DragSortListView mListView;
    private TravelCurrencyAdapter mAdapter;
    private LinearLayout mButtonBar;
    private Button mExchangeCurrency;
    private Button mAddCurrency;
    private Button mRemoveCurrency;
    private Button mChangeOrder;
    private Button mConfirmOrder;
    /**
     * Working copy of mAccount.drawdownOrder. Drops edit it in place, and it is copied again from
     * the account on account change, on cancel and when a save is rejected.
     */
    private ArrayList<String> mDrawOrder;
    /**
     * True from reorder() until the save answers or the user cancels. onBackPressed reads it.
     */
    private boolean mReordering;
    /**
     * Set only by the getProgram response. It stays null until that arrives, and for good if the
     * request fails, so adding a currency shows the generic error meanwhile.
     */
    private Program mProgram;

    /**
     * For the system, which recreates fragments with it. ManageAccountActivity then replaces the
     * recreated fragment with its own.
     */
    public CurrenciesFragment() {
    }

    /**
     * The only constructor that sets the context and account the rest of the fragment needs.
     */
    public CurrenciesFragment(Context context, CustomerAccount account) {
        mContext = context;
        mAccount = account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The resource flag picks between two layouts. Both must contain every id looked up below,
        // because a missing one leaves a null field that fails when its listener is set.
        boolean useIcons = mContext.getResources().getBoolean(R.bool.program_config_use_currencies_icons);
        View v =
                inflater.inflate(useIcons ? R.layout.fragment_currencies_icons :
                        R.layout.fragment_currencies, container, false);
        mListView = (DragSortListView) v.findViewById(R.id.list);
        mButtonBar = (LinearLayout) v.findViewById(R.id.button_bar);
        mExchangeCurrency = (Button) v.findViewById(R.id.exchange_currency);
        mAddCurrency = (Button) v.findViewById(R.id.add_currency);
        mRemoveCurrency = (Button) v.findViewById(R.id.remove_currency);
        mChangeOrder = (Button) v.findViewById(R.id.change_order);
        mConfirmOrder = (Button) v.findViewById(R.id.confirm);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here rather than in onCreateView, after the activity exists, and is
        // filled by setupAdapter at the end of this method.
        mAdapter = new TravelCurrencyAdapter(getActivity(), R.layout.row_currency);
        mAdapter.setUsePrettyName(false);
        mAdapter.setHomeCurrency(mAccount.currency);
        // When the flag is false the exchange button gets no listener and keeps whatever
        // visibility the layout gives it.
        if (getActivity().getResources().getBoolean(R.bool.program_change_exchange_location)) {
            mExchangeCurrency.setVisibility(View.VISIBLE);
            mExchangeCurrency.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Exchange needs funds on one side and a purse to move them to or from. If the
                    // home balance is positive and there is at least one active purse, it is
                    // allowed. Otherwise any active purse with a positive balance allows it.
                    // Example: home 0 with purses at 0 and 10 passes on the second purse. Home 50
                    // with no active purses fails both tests.
                    boolean canEnterExchange = false;
                    if (mAccount.availableBalance.value > 0 && mAccount.getActivePurseAccounts().size() > 0) {
                        canEnterExchange = true;
                    } else {
                        for (PurseAccount purse : mAccount.getActivePurseAccounts()) {
                            if (purse.availableBalance.value > 0) {
                                canEnterExchange = true;
                                break;
                            }
                        }
                    }
                    if (!canEnterExchange) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        OperationResultDialog operationResultDialog;
                        // A positive home balance here means only the lack of active purses
                        // blocked it, so the message speaks of other accounts.
                        if (mAccount.availableBalance.value > 0) {
                            operationResultDialog = new OperationResultDialog("Exchange", "This account has no other active accounts with a balance.", OperationResultDialog.OperationResult.FAILURE);
                        } else {
                            operationResultDialog = new OperationResultDialog("Exchange", "This account has no active accounts with a balance.", OperationResultDialog.OperationResult.FAILURE);
                        }
                        operationResultDialog.setCancelable(false);
                        operationResultDialog.show(fragmentManager, "fragment_dialog");
                    } else {
                        Intent i = new Intent(getActivity(), ExchangeActivity.class);
                        startActivity(i);
                    }
                }
            });
        }
        mAddCurrency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The +1 counts the home currency. With maxNumCurrencies 5 and 3 active purses, 5
                // > 4 allows one more, bringing the total to 5. With 4 active purses it is
                // refused.
                // Until the program has arrived the maximum is unknown, and the user is asked to try
                // again.
                if (mProgram == null) {
                    displayError(mContext.getString(R.string.alert_message_generic_error));
                } else if (mProgram.maxNumCurrencies > mAccount.getActivePurseAccounts().size() + 1) {
                    // Passing false offers only inactive purses. The empty onNoPursesAvailable
                    // means nothing is shown when every purse is already active.
                    selectPurse(R.string.add_currency, false, new OnSelectPurseListener() {

                        @Override
                        public void onSelectPurse(PurseAccount account) {
                            activatePurse(account);
                        }

                        @Override
                        public void onNoPursesAvailable() {

                        }
                    });
                } else {
                    displayError(mContext.getString(R.string.oops),
                            mContext.getString(R.string.max_currencies_reached));
                }
            }
        });
        mRemoveCurrency.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only active purses with a zero available balance can be closed. When none
                // qualifies, the user gets the funds message, including when the account has no
                // active purses at all.
                selectPurse(R.string.remove_currency, new Filter<PurseAccount>() {

                    @Override
                    public boolean test(PurseAccount purse) {
                        return purse.active && purse.availableBalance.value == 0;
                    }
                }, new OnSelectPurseListener() {

                    @Override
                    public void onSelectPurse(PurseAccount account) {
                        deactivatePurse(account);
                    }

                    @Override
                    public void onNoPursesAvailable() {
                        displayError(mContext.getString(R.string.oops),
                                mContext.getString(R.string.currency_has_funds));
                    }
                });
            }
        });
        mChangeOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reorder();
            }
        });
        // setupReordering must run before setupAdapter, because the sort in setupAdapter reads
        // mDrawOrder and would fail on a null list. getProgram only starts a request, and its
        // answer arrives later.
        getProgram();
        setupReordering();
        setupAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onAccountChange(CustomerAccount account) {
        mAccount = account;
        mDrawOrder = new ArrayList<String>(Arrays.asList(mAccount.drawdownOrder));
        clearAdapter();
        setupAdapter();
    }

    /**
     * The home currency is added first, as a purse, followed by each active purse. The sort then
     * places every row, the home row included, by the drawdown order. A null purseAccounts leaves
     * only the home row.
     */
    private void setupAdapter() {
        ArrayList<PurseAccount> accounts = new ArrayList<PurseAccount>();
        accounts.add(mAccount.toPurseAccount()); // add home currency
        if (mAccount.purseAccounts != null) {
            for (PurseAccount p : mAccount.purseAccounts) {
                if (p.active) {
                    accounts.add(p);
                }
            }
        }
        mAdapter.addAll(accounts);
        mAdapter.sort(PURSE_SORTER);
    }

    /**
     * Both listeners set here work on mDrawOrder. The drop listener edits it and the confirm
     * button sends it.
     */
    private void setupReordering() {
        mDrawOrder = new ArrayList<String>(Arrays.asList(mAccount.drawdownOrder));
        mConfirmOrder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishReorder();
            }
        });
        mListView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // from and to are list positions used directly as mDrawOrder indexes. They line up
                // when the list shows exactly the currencies of mDrawOrder in its order. Example:
                // [A, B, C] dropped from 0 to 2 removes A to give [B, C], then inserts it at 2 to
                // give [B, C, A]. The sort then redraws the list to match.
                String item = mDrawOrder.remove(from);
                mDrawOrder.add(to, item);
                mAdapter.sort(PURSE_SORTER);
            }
        });

    }

    private void clearAdapter() {
        mAdapter.clear();
    }

    /**
     * Turns the active flag into a filter: true offers active purses and false offers inactive
     * ones.
     */
    private void selectPurse(int titleRes, boolean active, final OnSelectPurseListener listener) {
        if (active) {
            selectPurse(titleRes, new Filter<PurseAccount>() {

                @Override
                public boolean test(PurseAccount purse) {
                    return purse.active;
                }
            }, listener);
        } else {
            selectPurse(titleRes, new Filter<PurseAccount>() {

                @Override
                public boolean test(PurseAccount purse) {
                    return !purse.active;
                }
            }, listener);
        }
    }

    /**
     * The picker works on display names, so accountMap turns the chosen name back into its purse.
     * If two purses share a display name, both appear in the list but the map keeps the later one,
     * and either choice selects it.
     */
    private void selectPurse(int titleRes, Filter<PurseAccount> filter,
                             final OnSelectPurseListener listener) {
        ArrayList<String> accounts = new ArrayList<String>();
        final HashMap<String, PurseAccount> accountMap = new HashMap<String, PurseAccount>();
        // A null purseAccounts offers nothing, as in setupAdapter.
        for (PurseAccount p : mAccount.purseAccounts != null ? mAccount.purseAccounts : new PurseAccount[0]) {
            if (filter.test(p)) {
                String pretty = CurrencyUtils.getDisplayName(mContext, p.currency);
                accountMap.put(pretty, p);
                accounts.add(CurrencyUtils.getDisplayName(mContext, p.currency));
            }
        }
        // An empty list goes to the listener instead of opening an empty picker.
        if (accounts.size() == 0) {
            listener.onNoPursesAvailable();
        } else {
            StringPickerDialog dialog;
            // Below Honeycomb (API 11) the compat picker dialog is used. Both variants hand the
            // chosen string to the same lookup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                dialog =
                        new StringPickerDialogCompat(mContext, accounts.toArray(new String[0]),
                                titleRes, new StringPickerDialog.OnStringSelectedListener() {

                                    @Override
                                    public void onStringSelected(StringPicker view, String value) {
                                        listener.onSelectPurse(accountMap.get(value));
                                    }
                                });
            } else {
                dialog =
                        new StringPickerDialog(mContext, accounts.toArray(new String[0]), titleRes,
                                new StringPickerDialog.OnStringSelectedListener() {

                                    @Override
                                    public void onStringSelected(StringPicker view, String value) {
                                        listener.onSelectPurse(accountMap.get(value));
                                    }
                                });
            }
            dialog.show();
        }
    }

    /**
     * Shows a spinner, asks the server to activate the purse, and reads the reply as an
     * ActivatePurseAccountCommand. Transport failures go to PurseChangeHandler.onFailure.
     */
    private void activatePurse(PurseAccount account) {
        startSpinner(mContext.getString(R.string.adding_currency));
        RequestManager rm =
                (RequestManager) mContext.getApplicationContext().getSystemService(
                        "REV_RequestManager");
        rm.activatePurseAccount(mAccount.id, account.id, new PurseChangeHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ActivatePurseAccountCommand resp =
                        gson.fromJson(response.toString(), ActivatePurseAccountCommand.class);
                // The spinner is closed before the result is checked, so it goes away on both
                // outcomes.
                stopSpinner();
                if (resp.getCompletedSuccessfully()) {
                    if (Log.LOGV) {
                        Log.v("Successfully activated account.");
                    }
                    ((ManageAccountActivity) getActivity()).updateAccount();
                    ((RevMobileApplication) getActivity().getApplication()).updatePerson();
                } else {
                    if (Log.LOGV) {
                        Log.v("Failed to activate account.");
                    }
                    // A rejected request is turned into text from its error code and shown. The
                    // list stays as it was.
                    String error =
                            ErrorUtils.getErrorMessage(getActivity(),
                                    resp.getErrorCode().getConstant(), null);
                    displayError(error);
                }
            }
        });
    }

    /**
     * Follows the same steps as activatePurse but sends a close request and reads a
     * ClosePurseAccountCommand. On success the account is refreshed, which drops the purse from
     * the list.
     */
    private void deactivatePurse(PurseAccount account) {
        startSpinner(mContext.getString(R.string.removing_currency));
        RequestManager rm =
                (RequestManager) mContext.getApplicationContext().getSystemService(
                        "REV_RequestManager");
        rm.closePurseAccount(mAccount.id, account.id, new PurseChangeHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                ClosePurseAccountCommand resp =
                        gson.fromJson(response.toString(), ClosePurseAccountCommand.class);
                stopSpinner();
                if (resp.getCompletedSuccessfully()) {
                    if (Log.LOGV) {
                        Log.v("Successfully activated account.");
                    }
                    ((ManageAccountActivity) getActivity()).updateAccount();
                    ((RevMobileApplication) getActivity().getApplication()).updatePerson();
                } else {
                    if (Log.LOGV) {
                        Log.v("Failed to activate account.");
                    }
                    String error =
                            ErrorUtils.getErrorMessage(getActivity(),
                                    resp.getErrorCode().getConstant(), null);
                    displayError(error);
                }
            }
        });
    }

    /**
     * A failed change, including an error answer that carries JSON, closes the spinner and shows
     * the error.
     */
    private abstract class PurseChangeHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(Throwable e) {
            if (Log.LOGV) {
                Log.e("Error: " + e.getMessage());
            }
            stopSpinner();
            displayError(e.getMessage());
        }

        @Override
        public void onFailure(Throwable e, JSONObject error) {
            // Failures that carry a JSON body are handled exactly like plain failures. Because the
            // call is virtual, it reaches any override of the one-argument version.
            onFailure(e);
        }
    }

    /**
     * Only switches the screen into reorder mode. Nothing is sent until the confirm button calls
     * finishReorder.
     */
    private void reorder() {
        mReordering = true;
        showReorderControls();
    }

    /**
     * Sends the whole edited mDrawOrder as an array. The spinner stays open until the server
     * answers.
     */
    private void finishReorder() {
        startSpinner(mContext.getString(R.string.saving_order));
        RequestManager rm =
                (RequestManager) mContext.getApplicationContext().getSystemService(
                        "REV_RequestManager");
        rm.updateDrawdownOrder(mAccount.id, mDrawOrder.toArray(new String[0]),
                new PurseChangeHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        UpdateDrawdownOrderCommand resp =
                                gson.fromJson(response.toString(), UpdateDrawdownOrderCommand.class);
                        // Reorder mode ends before the result is checked, so the normal buttons
                        // return whether the save succeeded or not.
                        mReordering = false;
                        stopSpinner();
                        hideReorderControls();
                        if (resp.getCompletedSuccessfully()) {
                            if (Log.LOGV) {
                                Log.v("Successfully updated order.");
                            }
                            ((ManageAccountActivity) getActivity()).updateAccount();
                            ((RevMobileApplication) getActivity().getApplication()).updatePerson();
                        } else {
                            if (Log.LOGV) {
                                Log.v("Failed to update order.");
                            }
                            String error =
                                    ErrorUtils.getErrorMessage(getActivity(),
                                            resp.getErrorCode().getConstant(), null);
                            displayError(error);
                            // After a rejection the local order is copied again from the account,
                            // which still holds the last order the server accepted, and the list
                            // is re-sorted to match.
                            mDrawOrder =
                                    new ArrayList<String>(Arrays.asList(mAccount.drawdownOrder));
                            mAdapter.sort(PURSE_SORTER);
                        }
                    }

                    // Overrides the base failure handling for this request only. cancelReorder
                    // also stops the spinner and leaves reorder mode, and then the error is shown.
                    @Override
                    public void onFailure(Throwable e) {
                        if (Log.LOGV) {
                            Log.e("Error: " + e.getMessage());
                        }
                        cancelReorder();
                        displayError(e.getMessage());
                    }
                });
    }

    /**
     * Leaves reorder mode and throws away unsaved drops by restoring the order from mAccount. It
     * is used both for the back button and for failed saves.
     */
    private void cancelReorder() {
        mReordering = false;
        stopSpinner();
        hideReorderControls();
        mDrawOrder = new ArrayList<String>(Arrays.asList(mAccount.drawdownOrder));
        mAdapter.sort(PURSE_SORTER);
    }

    /**
     * Shows drag handles on each row and swaps the button bar for the confirm button. INVISIBLE
     * keeps the bar's space, so the layout does not shift during the animation.
     */
    private void showReorderControls() {
        mAdapter.setShowDragHandle(true);
        mAdapter.notifyDataSetChanged();
        Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.out_to_bottom);
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom);
        mButtonBar.startAnimation(slideOut);
        mButtonBar.setVisibility(View.INVISIBLE);
        mConfirmOrder.setVisibility(View.VISIBLE);
        mConfirmOrder.startAnimation(slideIn);

    }

    /**
     * Reverses showReorderControls. Here the confirm button becomes GONE, and the button bar
     * slides back in.
     */
    private void hideReorderControls() {
        mAdapter.setShowDragHandle(false);
        mAdapter.notifyDataSetChanged();
        Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.out_to_bottom);
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.in_from_bottom);
        mConfirmOrder.startAnimation(slideOut);
        mConfirmOrder.setVisibility(View.GONE);
        mButtonBar.setVisibility(View.VISIBLE);
        mButtonBar.startAnimation(slideIn);
    }

    /**
     * Returns true only when the press was used to cancel an unsaved reorder. Otherwise it returns
     * false so the caller can handle the press normally.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mReordering) {
            handled = true;
            cancelReorder();
        }
        return handled;
    }

    /**
     * If a dialog is already open, the new message is ignored. The dialog is indeterminate and
     * cannot be cancelled by the user, so only stopSpinner closes it.
     */
    private void startSpinner(String message) {
        if (mProg == null) {
            mProg =
                    ProgressDialog.show(mContext, message, message, true, false);
        }
    }

    /**
     * Clearing the field lets the next startSpinner open a fresh dialog.
     */
    private void stopSpinner() {
        if (mProg != null) {
            mProg.cancel();
            mProg = null;
        }
    }

    private void displayError(String message) {
        displayError(mContext.getString(R.string.error), message);
    }

    /**
     * The error is shown only when the host is a BaseActivity or a BaseMenuActivity. With any
     * other host, or with no activity because getActivity is null, nothing is displayed.
     */
    private void displayError(String title, String message) {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
        } else if (getActivity() instanceof BaseMenuActivity) {
            BaseMenuActivity activity = (BaseMenuActivity) getActivity();
            activity.showDialog(title, message, OperationResultDialog.OperationResult.FAILURE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ManageAccountActivity) {
            ((ManageAccountActivity) activity).registerListener(this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof ManageAccountActivity) {
            ManageAccountActivity activity = (ManageAccountActivity) getActivity();
            activity.unregisterListener(this);
        }
        super.onDetach();
    }

    /**
     * Loads the program from the account's program link to learn maxNumCurrencies. There is no
     * failure override, so an error leaves mProgram null.
     */
    private void getProgram() {
        RequestManager rm =
                (RequestManager) getActivity().getApplicationContext().getSystemService(
                        "REV_RequestManager");
        rm.get(mAccount.links.program.toString(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                mProgram = gson.fromJson(response.toString(), Program.class);
            }
        });
    }

    /**
     * The callback for selectPurse. It receives the chosen purse, or a notice that the filter left
     * nothing to choose.
     */
    interface OnSelectPurseListener {

        public void onSelectPurse(PurseAccount account);

        public void onNoPursesAvailable();
    }
}
