/*
 * Keeps a String-keyed map mirrored into a named SharedPreferences file, storing each value as
 * JSON through Util.parser(). The constructor loads every stored entry, and put, remove and clear
 * write through with a synchronous commit before changing memory. The static get hands out one
 * shared instance per preferences name through CACHE.
 */
package com.bi.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.bi.MainApplication;
import com.bi.Util;

import java.util.HashMap;
import java.util.Map;

public class PersistMap<V> extends HashMap<String, V>
{
	private static final long			serialVersionUID	= 4512135651911471509L;
	private SharedPreferences			pref;
	private Class<V>					cls;
	/**
	 * Holds one instance per preferences name, so a later get with a different class still returns
	 * the first map created for that name.
	 */
	public static HashMap<String, PersistMap> CACHE = new HashMap<String, PersistMap>();
	
	@SuppressWarnings("unchecked")
	private PersistMap(SharedPreferences pref, Class<V> cls)
	{
		this.pref = pref;
		this.cls = cls;
		try
		{
			Map<String, ?> all = pref.getAll();
			for(Map.Entry<String,?> entry : all.entrySet())
				super.put(entry.getKey(), Util.parser().fromJson(""+entry.getValue(), cls));
		}
		catch(Exception ex)
		{	Log.w("CACHE:", Log.getStackTraceString(ex));	}
	}
	
	public PersistMap(String key, Class<V> cls)
	{
		this(MainApplication.baseContext.getSharedPreferences(key, 0), cls);
		Log.w("CACHE:0:", key+":"+this);
	}

	public V put(String key, V value)
	{
		Log.w("CACHE:PUT:", key+":"+value);
		pref.edit().putString(key, Util.parser().toJson(value)).commit();
		return super.put(key, value);
	}
	
	public V remove(Object key)
	{
		pref.edit().remove(key+"").commit();
		return super.remove(key);
	}
	
	public void clear()
	{
		pref.edit().clear().commit();
		super.clear();
	}

	@SuppressWarnings("unchecked")
	public static <V> PersistMap<V> get(String key, Class<V> cls)
	{
		if(CACHE.containsKey(key))
			return CACHE.get(key);
		else
		{
			PersistMap<V> map = new PersistMap<V>(key, cls);
			CACHE.put(key, map);
			return map;
		}
	}
}
