package com.syvovo.cbsyourday.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

/**
 * The bound service the screens send their player messages to (SystemUtils.bindFireAndForget).
 */
public class MediaPlayerService extends Service {

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()));

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
