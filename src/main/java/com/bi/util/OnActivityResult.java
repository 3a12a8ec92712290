/*
 * One-shot local-broadcast receiver for "onActivityResult" that passes the request code, result
 * code and Intent to the subclass.
 */
package com.bi.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class OnActivityResult extends SimpleReceiver<Intent>
{
	public OnActivityResult(Context ctx)
	{
		super(ctx, "onActivityResult");
	}

	@Override
	public void onReceive(Intent intent)
	{
		// Unregistering before dispatch makes the callback fire at most once per registration.
		unregister();
		Bundle bundle = intent.getExtras();
		onActivityResult(bundle.getInt("REQUEST_CODE"), bundle.getInt("RESULT_CODE"), intent);
	}
	
	abstract protected void onActivityResult(int requestCode, int resultCode, Intent data);
}
