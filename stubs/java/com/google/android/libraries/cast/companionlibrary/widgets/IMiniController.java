/*
 * Stand-in for the cast companion library (com.google.android.libraries.cast.companionlibrary),
 * which is not served to this build. Plain: the called members only; no cast device is found.
 */
package com.google.android.libraries.cast.companionlibrary.widgets;

public interface IMiniController {
    void setVisibility(int visibility);
}
