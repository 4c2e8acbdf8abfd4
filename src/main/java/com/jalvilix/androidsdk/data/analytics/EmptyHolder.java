/*
 * Package-private class with no fields and only an empty constructor.
 */
package com.jalvilix.androidsdk.data.analytics;

class EmptyHolder
{

	EmptyHolder() {
	}
}
