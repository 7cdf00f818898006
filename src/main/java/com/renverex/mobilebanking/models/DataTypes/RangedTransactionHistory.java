/*
 * One page of transaction results with its ending balance, paging metadata, the query that
 * produced it and links onward. Callers check hasMore and follow getNextQuery for the next range;
 * Query describes a date window and a result cap.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class RangedTransactionHistory implements Serializable {
    public Amount endingBalance;
    public ResultsMetadata resultMetadata;
    public FinancialTransaction[] results;
    public AllTransactionsMeta allTransactionsMeta;
    public Query query;
    public RangedTransactionHistoryLinks links;

    public static class AllTransactionsMeta implements Serializable {
        public int total;
        public long oldestTransaction;
        public long newestTransaction;
        public Date oldestFormatted;
        public Date newestFormatted;
    }

    public static class ResultsMetadata implements Serializable {
        public int count;
        public int remaining;
        public boolean hasMoreResults;
        public long newest;
        public long oldest;
    }

    // results query
    public static class Query implements Serializable {
        public long oldestTransaction;
        public long newestTransaction;
        public String qs;
        public int max;

        /**
         * The default window spans the past month up to now: the calendar is moved back one month
         * and recorded as oldest, then moved forward again and recorded as newest. max defaults to
         * 30.
         */
        public Query() {
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(Calendar.MONTH, -1);
            setDateRange(cal);
            this.qs = "";
            this.max = 30;
        }

        /**
         * Copies the window and the cap; o.qs must be non-null, because it is passed to the String
         * constructor.
         */
        public Query(Query o) {
            this.oldestTransaction = o.oldestTransaction;
            this.newestTransaction = o.newestTransaction;
            this.max = o.max;
            this.qs = new String(o.qs);
        }

        /**
         * Mutates the calendar passed in, so afterwards it sits one month later than on entry.
         */
        private void setDateRange(Calendar calendar) {
            this.oldestTransaction = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            this.newestTransaction = calendar.getTimeInMillis();
        }
    }

    // links to get more data
    public static class RangedTransactionHistoryLinks implements Serializable {
        public String nextRange;
        public String oldestRange;
    }


    /**
     * More data is available in this transaction history
     */
    public boolean hasMore() {
        // Reads the metadata flag directly, so resultMetadata must be non-null.
        return resultMetadata.hasMoreResults;
    }

    /**
     * Returns the next query to get more data.
     */
    public String getNextQuery() {
        return links.nextRange;
    }
}
