/*
 * Launch activity whose only work on creation is to start the Monitor service; it sets no layout
 * and keeps no state.
 */
package com.example.codot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.codot.PlayerFunctions.Monitor;

/**
 * The launcher. It starts the monitor service, which restartAppWithAlarm needs before it relaunches
 * the app.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Monitor.class));
    }
}
