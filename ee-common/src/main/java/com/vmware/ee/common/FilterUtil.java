/*
 * Static helpers that run a Filter over a collection: filter copies each accepted element, in
 * iteration order, into a new ArrayList, which is empty if nothing matches; select returns the
 * first accepted element, or else null or the given default.
 */
package com.vmware.ee.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection util methods for filter
 */
public class FilterUtil {

   public static Object predicateParams;

	public static <T> Collection<T> filter(Collection<T> l, Filter<T> f) {
		Collection<T> res = new ArrayList<T>();

		for (T t : l)
			if (f.apply(t))
				res.add(t);

		return res;
	}
	public static <T> T select(Collection<T> l, Filter<T> f) {

		T res = null;

		for (T t : l)
			if (f.apply(t)) {
				res = t;
				break;
			}

		return res;
	}
	public static <T> T select(Collection<T> l, Filter<T> f,
			T def) {

		T res = def;

		for (T t : l)
			if (f.apply(t)) {
				res = t;
				break;
			}

		return res;
	}
}
