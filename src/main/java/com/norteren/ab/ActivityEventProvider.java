/*
 * Lets a caller register and unregister activity event listeners of any type.
 */
package com.norteren.ab;

public interface ActivityEventProvider {
	public void addActivityEventListener(Object listener);
	public void removeActivityEventListener(Object listener);
}
