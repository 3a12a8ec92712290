/*
 * Turns a received Intent into an onActivityResult call for subclasses, reading the request and
 * result codes from its extras; "onActivityResult" is the name passed to SimpleReceiver.
 */
package com.bi.listener;

import android.content.Context;
import android.content.Intent;

import com.bi.util.SimpleReceiver;

public abstract class ActivityReceiver extends SimpleReceiver<Intent> {
	public ActivityReceiver(Context context) {
		super(context, "onActivityResult");
	}

	@Override
	public void onReceive(Intent intent) {
		unregister();
		// unregister() runs before the callback, and a missing extra gives -1 for either code.
		onActivityResult(getContext(), intent.getIntExtra("REQUEST_CODE", -1), intent.getIntExtra("RESULT_CODE", -1), intent);
	}

	protected abstract void onActivityResult(Context context, int requestCode, int resultCode, Intent intent);
}
