/*
 * String links carried by Base objects; CustomerAccount appends paging parameters to transactions,
 * and Person uses avatar as a cache key.
 */
package com.renverex.mobilebanking.models.DataTypes;

import java.io.Serializable;

public class Links implements Serializable {
	public String self;
	public String cards;
    public String program;
	public String exchangeRates;
    public String avatar;
    public String transactions;
    public String identityGraph;
    public String virtual;
    public String next;
    public String previous;
    public String history;
}
