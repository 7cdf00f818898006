/*
 * Transaction history regrouped for display: entries are split into per-currency lists, and
 * authorization holds are kept as a separate list.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class History extends Base implements Serializable {
	public Long startBalance;
	public Long endBalance;
	public Long queryStartDate;
	public Long queryEndDate;
	public Long oldestTransactionDate; 
	public Long newestTransactionDate;
	public Long stopCount;
	public Boolean hasMore;

	public Map<String, List<HistoryEntry>> entriesByCurrency;
	public List<AuthorizationHold> authorizationHolds;

    /**
     * Each transaction goes into the list for its Amount's currencyCode, in the order given; for
     * example USD, EUR, USD yields a USD list of two entries and a EUR list of one. The
     * transactions and holds arrays must be non-null. hasMore is always false here, startBalance
     * stays unset, and the holds list is the fixed-size view Arrays.asList returns.
     */
    public static History fromTransactionHistory(TransactionHistory transactionHistory) {
        History ret = new History();
        ret.endBalance = transactionHistory.availableBalance.value;
        ret.hasMore = false;
        ret.queryStartDate = transactionHistory.fromDate;
        ret.queryEndDate = transactionHistory.toDate;
        ret.entriesByCurrency = new HashMap<>();
        for(FinancialTransaction t: transactionHistory.transactions) {
            List<HistoryEntry> list = ret.entriesByCurrency.get(t.amount.currencyCode);
            if(list == null) {
                list = new ArrayList<>();
                ret.entriesByCurrency.put(t.amount.currencyCode, list);
            }
            list.add(HistoryEntry.fromFinancialTransaction(t));
        }
        ret.authorizationHolds = Arrays.asList(transactionHistory.authorizationHolds);

        return ret;
    }
}
