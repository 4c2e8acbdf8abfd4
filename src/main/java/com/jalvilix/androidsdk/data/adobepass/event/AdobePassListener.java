/*
 * Callback through which the pay-TV sign-in reports each event with its bundle.
 */
package com.jalvilix.androidsdk.data.adobepass.event;

import android.os.Bundle;

public interface AdobePassListener {
    boolean onAdobePassEvent(AdobePassEvent event, Bundle bundle);
}
