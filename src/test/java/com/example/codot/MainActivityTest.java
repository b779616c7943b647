/*
 * Checks under Robolectric that launching MainActivity requests the Monitor service, then drives
 * that service through create and destroy to confirm the static running flag follows its
 * lifecycle.
 */
package com.example.codot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.codot.PlayerFunctions.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchStartsMonitor() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(Monitor.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the test builds the service from the
        // captured intent before checking the flag.
        ServiceController<Monitor> monitor = Robolectric.buildService(Monitor.class, started).create();
        assertTrue(Monitor.isServiceRunning(activity));
        monitor.destroy();
        assertFalse(Monitor.isServiceRunning(activity));
    }
}
