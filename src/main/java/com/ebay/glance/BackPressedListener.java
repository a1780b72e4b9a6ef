/*
 * Lets the screen in the activity's container take the system back press before the activity
 * handles it.
 */
package com.ebay.glance;

/**
 * A screen that handles the system back press itself. MainHandsetActivity asks the fragment in its
 * container first; true means the press was handled and the activity does nothing more.
 */
public interface BackPressedListener {
	public boolean SystemBackPressed();
}
