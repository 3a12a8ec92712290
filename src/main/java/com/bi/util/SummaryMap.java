/*
 * Integer tally map in which get yields 0 for absent keys, so add sums amounts; for example,
 * add("a",3) then add("a",2) leaves 5.
 */
package com.bi.util;

import java.util.HashMap;

public class SummaryMap<K, V extends Integer> extends HashMap<K, Integer>
{
	private static final long serialVersionUID = 6429003011447590868L;
	
	public void add(K key, Integer amount)
	{
		Integer counter = get(key);
		if(counter != null)
			put(key, counter+amount);
		else put(key, amount);
	}

	@Override
	public Integer get(Object key)
	{
		Integer ret = super.get(key);
		return ret == null ? 0 : ret;
	}
}
