package com.syvovo.cbsyourday.interfaces;

/**
 * Implemented by fragments that want the back key first; returning true stops the host's default
 * back handling.
 */
public interface BackButtonListener {

	/**
	 * Callback when the user presses the back button.
	 * @return True if the back button event was consumed.
	 */
	public boolean onBackPressed();
	
}
