/*
 * Holds one page of financial transactions with its paging counters, first and last flags, index
 * range, sort and links, as read from a paged list.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;
import java.util.ArrayList;

public class TransactionsPage implements Serializable {
    public ArrayList<FinancialTransaction> content;
    public int totalPages;
    public int totalElements;
	public int numberOfElements;
	public int number;
    public int size;
    public boolean lastPage;
	public boolean firstPage;
    public int startIndex;
    public int endIndex;
    public Object sort;
    public Links links;
	
}
