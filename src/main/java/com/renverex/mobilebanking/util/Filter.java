/*
 * Lets callers pass a test that accepts or rejects one object of type T.
 */
package com.renverex.mobilebanking.util;

public interface Filter<T> {
	public boolean test(T object);
}
