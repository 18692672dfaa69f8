package com.norteren.ab;

/**
 * An activity that owns a JSActivity. The result is an Object; callers cast it to JSActivity.
 */
public interface JSActivityProvider {
	public Object getJSActivity();
}
