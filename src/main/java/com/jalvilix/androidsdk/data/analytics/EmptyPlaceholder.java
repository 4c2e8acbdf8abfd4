/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.jalvilix.androidsdk.data.analytics;

class EmptyPlaceholder {
}
