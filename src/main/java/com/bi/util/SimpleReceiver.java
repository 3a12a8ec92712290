/*
 * Wraps LocalBroadcastManager so a typed payload can be sent under a string action and delivered
 * to an abstract onReceive(T). Data travels in a Bundle extra under "DATA", as a Parcelable or a
 * Serializable depending on which broadcast overload is used. Registered receivers are tracked per
 * Context in a weak-keyed map, so unregister(Context) can detach all of a context's receivers at
 * once.
 */
package com.bi.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class SimpleReceiver<T> extends BroadcastReceiver
{
	private static String DATA = "DATA";
	/**
	 * Keys are weak, so a Context and its list can drop out once nothing else references that
	 * Context.
	 */
	private static final Map<Context, List<SimpleReceiver>> receiverMap = new WeakHashMap<Context, List<SimpleReceiver>>();
	protected transient WeakReference<Context> ctx = new WeakReference<Context>(null);
	protected String key;
	
	public SimpleReceiver(Context ctx, String key)
	{
		register(ctx, key);
	}

	public SimpleReceiver()
	{
	}

	public SimpleReceiver(String key)
	{
		this.key = key;
	}
	
	public void register(Context ctx)
	{
		// Registering again on the same context does nothing, and moving to another context
		// detaches from the old one first.
		if(this.ctx.get() == ctx)
		{	return;	}
		else if(this.ctx.get() != null)
		{	unregister();	}
		register(ctx, key);
	}
	
	public void register(Context ctx, String key)
	{
		this.ctx = new WeakReference<Context>(ctx);
		this.key = key;
		// The action string is the filter, so only broadcasts sent with the same key reach this
		// receiver.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(this, new IntentFilter(key));
		List<SimpleReceiver> list = receiverMap.get(ctx);
		if(list == null)
		{
			list = new ArrayList<SimpleReceiver>();
			receiverMap.put(ctx, list);
		}
		list.add(this);
	}
	
	public static void unregister(Context ctx)
	{
		List<SimpleReceiver> list = receiverMap.get(ctx);
		// The head is removed from this list before it is unregistered, so the loop shrinks it to empty.
		if(list != null)
		while(!list.isEmpty())
			list.remove(0).unregister();

		// This second pass also detaches the receivers of any Activity that is finishing, without
		// removing them from their lists.
		for(Map.Entry<Context, List<SimpleReceiver>> pair: receiverMap.entrySet())
		{
			if(pair.getKey() instanceof Activity && ((Activity)pair.getKey()).isFinishing())
			{
				for(SimpleReceiver receiver : pair.getValue())
					LocalBroadcastManager.getInstance(pair.getKey()).unregisterReceiver(receiver);
			}
		}
	}
	
	public void unregister()
	{
		if(ctx.get() != null)
		{
			LocalBroadcastManager.getInstance(ctx.get()).unregisterReceiver(this);
			List<SimpleReceiver> list = receiverMap.get(ctx.get());
			if(list != null)
				list.remove(this);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Serializable is tried first, then Parcelable, and if neither is present nothing is
		// delivered.
		Serializable serializable = extras.getSerializable(DATA);
		Log.w("SR:"+key+":R:", "S:"+serializable);
		if(serializable != null)
		{
			onReceive((T)serializable);
		}
		else
		{
			Parcelable parcelable = extras.getParcelable(DATA);
			if(parcelable != null)
			{
				Log.w("SR:"+key+":R:", "P:"+parcelable);
				onReceive((T)parcelable);
			}
		}
	}
	
	public abstract void onReceive(T data);

	public Context getContext()
	{
		return ctx.get();
	}
	
	public static <A extends Parcelable> boolean broadcast(Context ctx, String key, A data)
    {
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA, data);
		Log.w("SR:"+key+":S:", "P:"+data);
		return LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(key).putExtras(bundle));
    }

	/**
	 * Returns whether LocalBroadcastManager found any receiver that matched the key.
	 */
	public static <A extends Serializable> boolean broadcast(Context ctx, String key, A data)
    {
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATA, data);
		return LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(key).putExtras(bundle));
    }

	public String toString()
	{
		return key != null ? "L:"+key : super.toString();
	}
}
