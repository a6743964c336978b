package com.vmware.ee.common;

/**
 * Predicate applied to the elements of a collection
 */
public interface Filter<T> {
	boolean apply(T t);
}
