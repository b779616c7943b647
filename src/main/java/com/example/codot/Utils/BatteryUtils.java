/*
 * Reads the last sticky ACTION_BATTERY_CHANGED broadcast and returns the level as a whole
 * percentage, the temperature in degrees Celsius and the raw voltage as JSON. On failure it
 * returns an object with only an "error" key, or null if even that cannot be built.
 */
package com.example.codot.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

public class BatteryUtils {
    public static JSONObject getBatteryStatus(Context context) {
        try {
            // A null receiver registers nothing and only returns the sticky intent, which may be
            // null.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
            // The level is scaled, then truncated: level 3 of scale 4 gives 75.
            int batteryLevel = (int) ((level * 100f) / scale);
            int batteryVoltage = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) : -1;
            int batteryTemp = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) : -1;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("batteryLevel", batteryLevel);
            // The extra is in tenths of a degree, so 315 becomes 31.5.
            jsonObject.put("batteryTemp", batteryTemp / 10.0);
            jsonObject.put("batteryVoltage", batteryVoltage);
            return jsonObject;
        } catch (Exception e) {
            try {
                return new JSONObject().put("error", "Unable to retrieve battery status.");
            } catch (Exception exception) {
                return null;
            }
        }
    }
}
