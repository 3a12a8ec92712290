/*
 * Models a form whose submitted fields go into req. getData prepares the view with form(v), and
 * send puts the data into the request and runs it asynchronously. When a result comes back, the
 * form closes unless onReturn returns false.
 */
package com.bi.model;

import android.view.View;

import com.bi.Request;
import com.bi.Util;
import com.valdevel.ipos.R;

import java.util.HashMap;

public class FormUpload<T> extends Model {
	private transient String title = "Form";
	private transient int layout = R.layout.form;
	protected transient Request<T> req;
	private transient Util.MethodInterface<Boolean, T> onReturn;

	public FormUpload(Request<T> req) {
		super();
		this.req = req;
	}

	public FormUpload(String title, int layout, Request<T> req) {
		super();
		this.title = title;
		this.layout = layout;
		this.req = req;
	}

	public FormUpload<T> onFinish(Util.MethodInterface<Boolean, T> fun) {
		onReturn = fun;
		return this;
	}

	@Override
	public boolean getData(View v, int i) {
		form(v);
		return super.getData(v, i);
	}

	@Override
	protected void send(final View view, View v, HashMap<String, Object> data) {
		req.set(data).requestAsync(view.getContext(), new Util.ReturnInterface<T>() {
			@Override
			public void get(T data) {
				// With no onReturn, the form always closes on a result; a false from onReturn
				// keeps it open.
				if (onReturn == null || onReturn.invoke(data)) {
					clickfinish(view);
				}
			}
		});
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public int getLayout() {
		return layout;
	}
}
