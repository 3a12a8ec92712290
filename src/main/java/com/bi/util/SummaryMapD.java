/*
 * Double tally kept in insertion order, in which get yields 0.0 for absent keys, so calling
 * add(k,1.5) twice leaves 3.0 under k.
 */
package com.bi.util;

import java.util.LinkedHashMap;

public class SummaryMapD<K, V extends Double> extends LinkedHashMap<K, Double>
{
	private static final long serialVersionUID = 6429003011447590868L;
	
	public void add(K key, Double amount)
	{
		Double counter = get(key);
		if(counter != null)
			put(key, counter+amount);
		else put(key, amount);
	}

	@Override
	public Double get(Object key)
	{
		Double ret = super.get(key);
		return ret == null ? 0 : ret;
	}
}
