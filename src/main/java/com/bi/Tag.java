/*
 * A Stack that skips duplicates: push returns null and indexed add does nothing when an equal
 * element is already present.
 */
package com.bi;

import java.util.Stack;

public class Tag<E> extends Stack<E> {
	private static final long serialVersionUID = -4252206388331045786L;

	@Override
	public E push(E object) {
		for (E tag : this) {
			if (tag.equals(object)) return null;
		}
		return super.push(object);
	}

	@Override
	public void add(int location, E object) {
		for (E tag : this) {
			if (tag.equals(object)) return;
		}
		super.add(location, object);
	}
}
