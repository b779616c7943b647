/*
 * Builds and sends JSON status messages for a media player over an OkHttp WebSocket, relays events
 * to the app's web layer through "ScreenCaptureMessage" broadcasts, and runs root shell commands
 * for back navigation and reboot. Device info combines BatteryUtils and NetworkUtils results with
 * local time, while activity and crash logs carry only the fields the caller supplies.
 * restartAppWithAlarm first broadcasts "appRestarted", then after a delay arms an alarm to
 * relaunch the launcher activity and ends the process. A capped restart history is kept in the
 * "restart_logs" shared preferences as a JSON array string.
 */
package com.example.codot.PlayerFunctions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.example.codot.Utils.BatteryUtils;
import com.example.codot.Utils.DateTimeUtils;
import com.example.codot.Utils.NetworkUtils;
import com.getcapacitor.JSObject;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFunctions {
    /**
     * Sends one "playerInfo" message; the caller must pass a non-null socket, since send is called
     * here without a check.
     */
    public static void sendDeviceInfo(WebSocket webSocket, String username, String app_version, Context context) {
        String dateTime = DateTimeUtils.getCurrentLocalDateTime();

        JSONObject batteryStatus = BatteryUtils.getBatteryStatus(context);

        String batteryLevel;
        if (batteryStatus != null) {
            try {
                // getBatteryStatus can return an object holding only "error", in which case get
                // throws JSONException and the level falls back to null.
                batteryLevel = batteryStatus.get("batteryLevel").toString();
            } catch (JSONException e) {
                batteryLevel = null;
            }
        } else {
            batteryLevel = null;
        }
        // The percent sign is appended after the fallback, so the value is sent as text such as
        // "87%" rather than as a number.
        batteryLevel = batteryLevel + "%";

        // A null name makes getMacAddress return the first interface that reports a hardware
        // address.
        String mac_address = NetworkUtils.getMacAddress(null);

        JSObject message = new JSObject().put(
                "playerCommand",
                "playerInfo"
        );
        JSObject info = new JSObject()
                    .put("batteryPercent", batteryLevel)
                    .put("localTime", dateTime)
                    .put("updated_at", DateTimeUtils.getCurrentLocalDateTimeStamp());
        message.put("info", info);

        message.put("originalUserId", username)
                .put("macAddress", mac_address)
                .put("appVersion", app_version);

        webSocket.send(message.toString());
    }

    /**
     * Fields passed as null are left out of the message; activity_parent_id is a primitive, so 0
     * serves as its absent value.
     */
    public static void sendPlayerActivity(
            WebSocket webSocket, String activity, String playerCommand, String subType,
            Integer activityId, Integer interactionId, Integer duration,int activity_parent_id,
            String activityParentType, String logs, String updated_at_param
    ) {
        try {
            JSObject message = new JSObject();
            message.put("playerCommand", "playerActivityLogs");
            message.put("activity", activity);
            message.put("type", playerCommand);
            message.put("updated_at", updated_at_param);
            if (activityId!=null){
                message.put("activity_id", activityId);
            }
            if (interactionId!=null){
                message.put("interaction_id", interactionId);
            }
            if (duration!=null){
                message.put("duration", duration);
            }
            if (subType!=null){
                message.put("sub_type", subType);
            }
            if (activity_parent_id!=0){
                message.put("activity_parent_id", activity_parent_id);
            }
            if (logs!=null){
                message.put("log", logs);
            }
            if (activityParentType!=null){
                message.put("activity_parent_type",activityParentType);
            }
            // With a null socket the message is still built but never sent, and any exception
            // while building or sending is swallowed.
            if (webSocket != null) {
                webSocket.send(message.toString());
            }

        } catch (Exception e) {
        }
    }
    /**
     * crashCommand becomes the playerCommand value, so the receiving side tells crash kinds apart
     * by it.
     */
    public static void sendCrashActivity(WebSocket webSocket, String crashLog, String crashCommand) {
        try {
            JSObject message = new JSObject();
            message.put("playerCommand", crashCommand);
            message.put("logs", crashLog);
            if (webSocket != null) {
                webSocket.send(message.toString());
            }
        } catch (Exception e) {
        }
    }

    public static void popScreen() {
        Process process = null;
        try {
            // Runs input keyevent 4, the Android back key, as root for user 0; waitFor blocks the
            // calling thread until the command exits, and the finally block destroys the process
            // either way.
            process = Runtime.getRuntime().exec(new String[]{"su", "0", "input", "keyevent", "4"});
            process.waitFor();
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public  static void rebootDevice(ScheduledExecutorService scheduler) {
        // The reboot runs one second later on the caller's scheduler; exec is not waited on and
        // any failure is ignored.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] command = {"su", "0", "reboot"};
                    Runtime.getRuntime().exec(command);
                } catch (Exception e) {
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public static void restartAppWithAlarm(Context context) {
        // The broadcast goes out immediately, so listeners hear of the restart five seconds before
        // the process ends.
        sendMessageToIonic(context, "appRestarted");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // If there is no launch intent or Monitor.isServiceRunning returns false, nothing is
            // scheduled and the process keeps running.
            if (intent != null && Monitor.isServiceRunning(context)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                int requestCode = 12345;
                // A fixed request code with FLAG_CANCEL_CURRENT means a repeat call replaces any
                // earlier pending relaunch instead of adding a second one.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // RTC fires two seconds later by wall-clock time and does not wake a sleeping
                    // device; System.exit follows at once, so the relaunch depends entirely on
                    // this alarm.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
                }
                System.exit(0);
            }
        }, 5000);
    }

    /**
     * Appends one entry to the stored JSON array; any exception drops the entry without notice.
     */
    public static void saveRestartLog(Context context, String reason, long javaUsed, long nativeUsed, double cpuPercentage, double memoryUsagePercentage, long uptimeMs) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("restart_logs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String existingLogs = prefs.getString("logs", "[]");
            JSONArray logsArray;
            try {
                logsArray = new JSONArray(existingLogs);
            } catch (Exception e) {
                logsArray = new JSONArray();
            }
            // Example: uptimeMs 5,400,000 gives 1 hour and (5,400,000 % 3,600,000) / 60,000 = 30
            // minutes.
            long uptimeHours = uptimeMs / (1000 * 60 * 60);
            long uptimeMinutes = (uptimeMs % (1000 * 60 * 60)) / (1000 * 60);
            JSONObject logEntry = new JSONObject();
            logEntry.put("timestamp", DateTimeUtils.getCurrentLocalDateTimeStamp());
            logEntry.put("reason", reason);
            logEntry.put("javaUsed", javaUsed);
            logEntry.put("nativeUsed", nativeUsed);
            logEntry.put("totalMemory", javaUsed + nativeUsed);
            // Rounds to one decimal: 12.345 becomes round(123.45) = 123, then 12.3.
            double roundedCpu = Math.round(cpuPercentage * 10.0) / 10.0;
            double roundedMemory = Math.round(memoryUsagePercentage * 10.0) / 10.0;
            logEntry.put("cpuPercentage", roundedCpu);
            logEntry.put("memoryUsagePercentage", roundedMemory);
            logEntry.put("uptimeMs", uptimeMs);
            logEntry.put("uptimeHours", uptimeHours);
            logEntry.put("uptimeMinutes", uptimeMinutes);
            logsArray.put(logEntry);
            // Keep only the 50 most recent entries
            if (logsArray.length() > 50) {
                JSONArray newArray = new JSONArray();
                // With 51 entries the loop starts at index 1, dropping only the oldest entry at
                // index 0.
                for (int i = logsArray.length() - 50; i < logsArray.length(); i++) {
                    newArray.put(logsArray.get(i));
                }
                logsArray = newArray;
            }
            editor.putString("logs", logsArray.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        } catch (Exception e) {
        }
    }

    public static void sendMessageToIonic(Context context, String message) {
        // Receivers listen for the action "ScreenCaptureMessage"; the "message" extra names the
        // event.
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
    public static void sendMessageWithParamToIonic(Context context, String message, int intParam) {
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.putExtra("message", message);
        // The int and string overloads use different extra keys, "intParam" and "stringParam", so
        // a receiver can tell which kind of payload arrived.
        intent.putExtra("intParam", intParam);
        context.sendBroadcast(intent);
    }
    public static void sendMessageWithParamToIonic(Context context, String message, String strParam) {
        Intent intent = new Intent("ScreenCaptureMessage");
        intent.putExtra("message", message);
        intent.putExtra("stringParam", strParam);
        context.sendBroadcast(intent);
    }

    /**
     * Packs memory and CPU figures into JSON with percentages rounded to one decimal, and sends
     * that JSON text as the stringParam of a "memoryStats" broadcast, the same shape the string
     * overload produces.
     */
    public static void sendMemoryStatsToIonic(Context context, long javaUsed, long nativeUsed, double javaHeapPercentage, double memoryUsagePercentage, double cpuPercentage, long uptimeMs) {
        try {
            JSObject memoryData = new JSObject();
            memoryData.put("javaUsed", javaUsed);
            memoryData.put("nativeUsed", nativeUsed);
            
            double roundedJavaHeapPercentage = Math.round(javaHeapPercentage * 10.0) / 10.0;
            double roundedMemoryUsagePercentage = Math.round(memoryUsagePercentage * 10.0) / 10.0;
            double roundedCpuPercentage = Math.round(cpuPercentage * 10.0) / 10.0;
            
            memoryData.put("javaHeapPercentage", roundedJavaHeapPercentage);
            memoryData.put("memoryUsagePercentage", roundedMemoryUsagePercentage);
            memoryData.put("cpuPercentage", roundedCpuPercentage);
            memoryData.put("uptimeMs", uptimeMs);
            
            // Same hours and minutes split as saveRestartLog: 7,260,000 ms gives 2 hours and 1
            // minute.
            long uptimeHours = uptimeMs / (1000 * 60 * 60);
            long uptimeMinutes = (uptimeMs % (1000 * 60 * 60)) / (1000 * 60);
            memoryData.put("uptimeHours", uptimeHours);
            memoryData.put("uptimeMinutes", uptimeMinutes);
            
            Intent intent = new Intent("ScreenCaptureMessage");
            intent.putExtra("message", "memoryStats");
            intent.putExtra("stringParam", memoryData.toString());
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }
}
