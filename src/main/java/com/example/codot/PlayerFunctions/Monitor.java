/*
 * Tracks whether this service is alive through one static volatile flag, set in onCreate and
 * cleared in onDestroy; isServiceRunning reads it and ignores its context argument.
 */
package com.example.codot.PlayerFunctions;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The monitor service. It is counted as running from its onCreate until its onDestroy.
 */
public class Monitor extends Service {
    private static volatile boolean running;

    public static boolean isServiceRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound.
        return null;
    }
}
