/*
 * Declares an empty package-private class with no members.
 */
package com.jalvilix.androidsdk.data.api;

class Placeholder {
}
