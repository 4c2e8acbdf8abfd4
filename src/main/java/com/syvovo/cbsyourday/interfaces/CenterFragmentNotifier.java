/*
 * Declares one callback, taking no arguments, for notifying implementers about fragment
 * visibility.
 */
package com.syvovo.cbsyourday.interfaces;

public interface CenterFragmentNotifier {

	public void notifyFragmentVisibility();

}
