/*
 * Runs a callback inside a Service. run stores the Duet under a random key not already pending in
 * a static SparseArray, then starts the service with that key as an extra. onStartCommand takes
 * the entry out and calls it with the service and the delivering Intent.
 */
package com.bi.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.bi.Util;

import java.util.Random;

public class SimpleService extends Service
{
	private static final String KEY = "KEY";

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return new Binder();
	}

	public static SparseArray<Util.Duet<Service, Intent>> pendingDuets = new SparseArray<Util.Duet<Service, Intent>>();

	public static void run(Context context, final Util.Duet<Service, Intent> duet)
	{
		int key = Math.abs(new Random().nextInt());
		while(pendingDuets.get(key) != null)
		{
			key = Math.abs(new Random().nextInt());
		}
		pendingDuets.append(key, duet);
		Intent intent = new Intent(context, SimpleService.class);
		intent.putExtra(KEY, key);
		context.startService(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final int key = intent.getIntExtra(KEY, -1);
		// A key of -1 means the extra was missing. The entry is removed before the call, so each
		// Duet runs at most once.
		if(key >= 0)
		{
			final Util.Duet<Service, Intent> duet = pendingDuets.get(key);
			pendingDuets.remove(key);
			if(duet != null)
				duet.get(this, intent);
		}
		return START_NOT_STICKY;
	}
}
