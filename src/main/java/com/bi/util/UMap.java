/*
 * The set method builds a new map pairing the i-th value with the i-th constructor key, leaving
 * this map unchanged.
 */
package com.bi.util;

import java.util.HashMap;

public class UMap<K,V> extends HashMap<K, V>
{
	transient public K[] key;
	
	public UMap(K... keys)
	{
		key = keys;
	}
	
	@SuppressWarnings("unchecked")
	public UMap set(V... value)
	{
		UMap<K,V> klon = new UMap<K,V>(key);
		int i=0;
		for(V v : value)
			klon.put(key[i++], v);
		return klon;
	}
}
