/*
 * Runnable that holds its target weakly and skips run(T) once the target has been collected.
 */
package com.bi.util;

import java.lang.ref.WeakReference;

public abstract class Run<T> implements Runnable
{
	private final WeakReference<T> target;
	
	public Run(T target)
	{
		this.target =  new WeakReference<T>(target);
	}
	
	public void  run()
	{
		T t = target.get();
		if(t != null)
			run(t);
	}
	
	public abstract void run(T target);
}
