/*
 * Exercises two utilities: battery status read from a sticky ACTION_BATTERY_CHANGED broadcast, and
 * the MAC lookup for an interface that does not exist.
 */
package com.example.codot.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void batteryStatusScalesLevelAndTemperature() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 285).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        // Level 45 of scale 50 should give 45 * 100 / 50 = 90, temperature 285 tenths should give
        // 28.5, and the voltage should pass through unchanged.
        JSONObject status = BatteryUtils.getBatteryStatus(RuntimeEnvironment.getApplication());
        assertEquals(90, status.getInt("batteryLevel"));
        assertEquals(28.5, status.getDouble("batteryTemp"), 0);
        assertEquals(4100, status.getInt("batteryVoltage"));
    }

    @Test
    public void macAddressOfUnknownInterfaceIsNull() {
        // An unknown interface name should yield null rather than an exception.
        assertNull(NetworkUtils.getMacAddress("no-such-interface0"));
    }
}
