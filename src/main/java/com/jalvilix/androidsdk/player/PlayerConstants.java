/*
 * Declares an empty package-private class with no members.
 */
package com.jalvilix.androidsdk.player;

class PlayerConstants {
}
