/*
 * Tests the static DeviceFunctions helpers against three things set up before every test. A
 * MockWebServer's server-side listener queues each text frame the client socket sends. A receiver
 * collects ScreenCaptureMessage broadcasts, the app's messages to Ionic. A file named by the
 * SU_LOG environment variable is expected to record commands run through su. Frames are read back
 * with a bounded wait, and broadcasts arrive only when the main looper is idled. The log file is
 * deleted first, so each test sees only its own commands.
 */
package com.example.codot.PlayerFunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import com.example.codot.Utils.NetworkUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's thread by the upgrade listener; a blocking queue lets the test wait
     * for frames that arrive asynchronously.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<Intent> ionic = new ArrayList<>();
    /**
     * Read once per test instance; SU_LOG must be set, since a null path makes the File
     * constructor throw.
     */
    private final File suLog = new File(System.getenv("SU_LOG"));
    private WebSocket socket;

    @Before
    public void setUp() {
        // The queued response answers the next connection with a WebSocket upgrade, so the client
        // socket opened below becomes its peer.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        }));
        // The client needs no callbacks; it is only the channel handed to DeviceFunctions.
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(server.url("/")).build(), new WebSocketListener() {});
        // Broadcasts reach this receiver on the main looper, so tests idle it before reading the
        // list.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ionic.add(intent);
            }
        }, new IntentFilter("ScreenCaptureMessage"), Context.RECEIVER_NOT_EXPORTED);
        // Deleted rather than emptied, so suLog() returns an empty string when no command was
        // written.
        suLog.delete();
    }

    @After
    public void tearDown() throws Exception {
        socket.cancel();
        server.shutdown();
    }

    /**
     * Waits up to ten seconds for the next frame, so a missing message fails the test instead of
     * blocking it.
     */
    private JSONObject next() throws Exception {
        return new JSONObject(received.poll(10, TimeUnit.SECONDS));
    }

    private String suLog() throws Exception {
        return suLog.exists() ? Files.readString(suLog.toPath()) : "";
    }

    @Test
    public void sendDeviceInfoSendsPlayerInfo() throws Exception {
        // Sticky, so the battery reading finds it without a new broadcast; level 45 of scale 50
        // should appear as 45 * 100 / 50 = 90%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        DeviceFunctions.sendDeviceInfo(socket, "user7", "2.1.0", context);
        JSONObject message = next();
        assertEquals("playerInfo", message.getString("playerCommand"));
        assertEquals("user7", message.getString("originalUserId"));
        assertEquals("2.1.0", message.getString("appVersion"));
        // opt rather than getString, so a missing key and a null address compare equal.
        assertEquals(NetworkUtils.getMacAddress(null), message.opt("macAddress"));
        JSONObject info = message.getJSONObject("info");
        assertEquals("90%", info.getString("batteryPercent"));
        // localTime must match yyyy-MM-dd HH:mm:ss, while updated_at must carry milliseconds and
        // either Z or a signed hh:mm offset.
        assertTrue(info.getString("localTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(info.getString("updated_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}(Z|[+-]\\d\\d:\\d\\d)"));

        // When the battery status cannot be read, playerInfo is still sent, without a figure.
        DeviceFunctions.sendDeviceInfo(socket, "user7", "2.1.0", new ContextWrapper(context) {
            // Every two-argument registerReceiver call on this wrapper throws, so the battery read
            // fails while the rest of the message is still built.
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new SecurityException("no battery access");
            }
        });
        // The expected text is the literal null%, not a missing key.
        assertEquals("null%", next().getJSONObject("info").getString("batteryPercent"));
    }

    @Test
    public void sendPlayerActivityLeavesOutEmptyFields() throws Exception {
        // All fields set; the expected JSON below fixes both the key set and its order.
        DeviceFunctions.sendPlayerActivity(socket, "video", "start", "clip", 4, 9, 30, 2, "playlist", "ok", "t1");
        // Null fields and a zero parent id are expected to be left out entirely.
        DeviceFunctions.sendPlayerActivity(socket, "video", "stop", null, null, null, null, 0, null, null, "t2");
        // A null socket must not throw; the test reads only the first two frames.
        DeviceFunctions.sendPlayerActivity(null, "video", "stop", null, null, null, null, 0, null, null, "t3");
        // Compared as raw strings, so order matters: updated_at follows type, then the optional
        // fields.
        assertEquals("{\"playerCommand\":\"playerActivityLogs\",\"activity\":\"video\",\"type\":\"start\",\"updated_at\":\"t1\","
                + "\"activity_id\":4,\"interaction_id\":9,\"duration\":30,\"sub_type\":\"clip\",\"activity_parent_id\":2,"
                + "\"log\":\"ok\",\"activity_parent_type\":\"playlist\"}", received.poll(10, TimeUnit.SECONDS));
        assertEquals("{\"playerCommand\":\"playerActivityLogs\",\"activity\":\"video\",\"type\":\"stop\",\"updated_at\":\"t2\"}",
                received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sendCrashActivitySendsLog() throws Exception {
        // The third argument becomes playerCommand and the second the logs field.
        DeviceFunctions.sendCrashActivity(socket, "trace", "playerCrash");
        JSONObject message = next();
        assertEquals("playerCrash", message.getString("playerCommand"));
        assertEquals("trace", message.getString("logs"));
    }

    @Test
    public void restartAppWithAlarmSchedulesLaunchAndExits() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Create then destroy leaves the running flag false, so the first restart runs with the
        // monitor stopped.
        Robolectric.buildService(Monitor.class).create().destroy();
        DeviceFunctions.restartAppWithAlarm(context);
        // Five seconds of virtual time let any delayed task run; with the monitor stopped only
        // appRestarted is expected, and no alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("appRestarted", ionic.get(0).getStringExtra("message"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // This monitor stays created, so the flag is true for the second round.
        Robolectric.buildService(Monitor.class).create();
        DeviceFunctions.restartAppWithAlarm(context);
        // idle runs only tasks already due, enough for the second appRestarted broadcast but not
        // for the delayed exit.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ionic.size());
        // checkExit turns System.exit into a catchable SecurityException; the empty
        // checkPermission lets every other check pass, including removing the manager in the
        // finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Taken before the exit so the alarm time can be bounded from both sides.
        long before = System.currentTimeMillis();
        try {
            // Any exception type is accepted; only its text is checked for exit status 0.
            Exception exit = assertThrows(Exception.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)));
            assertTrue(String.valueOf(exit), String.valueOf(exit).contains("exit 0"));
        } finally {
            // Removed in finally so a failed assertion cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must fall two seconds after the restart: no earlier than before + 2000 and
        // no later than now + 2000.
        assertTrue(alarm.getTriggerAtMs() >= before + 2000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 2000);
        // The alarm's PendingIntent should relaunch MainActivity by explicit component.
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.example.codot.MainActivity", launch.getComponent().getClassName());
    }

    @Test
    public void saveRestartLogKeepsFiftyNewest() throws Exception {
        // Stored text that is not JSON must be replaced by a fresh list rather than make saving
        // fail.
        context.getSharedPreferences("restart_logs", Context.MODE_PRIVATE).edit().putString("logs", "not json").commit();
        // Total memory is 100 + 50 = 150; 12.34 and 45.67 round to 12.3 and 45.7; 5,430,000 ms is
        // 90.5 minutes, so 1 hour and 30 minutes.
        DeviceFunctions.saveRestartLog(context, "r0", 100, 50, 12.34, 45.67, 5_430_000);
        JSONObject entry = new JSONArray(context.getSharedPreferences("restart_logs", Context.MODE_PRIVATE).getString("logs", null)).getJSONObject(0);
        assertEquals("r0", entry.getString("reason"));
        assertEquals(150, entry.getLong("totalMemory"));
        assertEquals(12.3, entry.getDouble("cpuPercentage"), 0);
        assertEquals(45.7, entry.getDouble("memoryUsagePercentage"), 0);
        assertEquals(1, entry.getLong("uptimeHours"));
        assertEquals(30, entry.getLong("uptimeMinutes"));
        // Fifty more entries make 51; the oldest, r0, must be dropped, and the list stays oldest
        // first, so r1 leads.
        for (int i = 1; i <= 50; i++) {
            DeviceFunctions.saveRestartLog(context, "r" + i, 0, 0, 0, 0, 0);
        }
        JSONArray logs = new JSONArray(context.getSharedPreferences("restart_logs", Context.MODE_PRIVATE).getString("logs", null));
        assertEquals(50, logs.length());
        assertEquals("r1", logs.getJSONObject(0).getString("reason"));
    }

    @Test
    public void messagesReachIonic() throws Exception {
        // Each send is a broadcast, so the list stays empty until the looper is idled below.
        DeviceFunctions.sendMessageToIonic(context, "plain");
        DeviceFunctions.sendMessageWithParamToIonic(context, "volume", 7);
        DeviceFunctions.sendMessageWithParamToIonic(context, "screen", "on");
        // Percentages should come out at one decimal (33.33 to 33.3, 55.55 to 55.6), and 3,600,000
        // ms as 1 hour.
        DeviceFunctions.sendMemoryStatsToIonic(context, 10, 20, 33.33, 44.44, 55.55, 3_600_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("plain", ionic.get(0).getStringExtra("message"));
        // The overload picks the extra: an int goes in intParam, a string in stringParam.
        assertEquals(7, ionic.get(1).getIntExtra("intParam", 0));
        assertEquals("on", ionic.get(2).getStringExtra("stringParam"));
        assertEquals("memoryStats", ionic.get(3).getStringExtra("message"));
        // The stats travel as a JSON string in stringParam under the message memoryStats.
        JSONObject stats = new JSONObject(ionic.get(3).getStringExtra("stringParam"));
        assertEquals(33.3, stats.getDouble("javaHeapPercentage"), 0);
        assertEquals(44.4, stats.getDouble("memoryUsagePercentage"), 0);
        assertEquals(55.6, stats.getDouble("cpuPercentage"), 0);
        assertEquals(1, stats.getLong("uptimeHours"));
    }

    @Test
    public void popScreenSendsBackKeyThroughSu() throws Exception {
        DeviceFunctions.popScreen();
        // Exact match, so popScreen must write that single command line and nothing else.
        assertEquals("input keyevent 4\n", suLog());
    }

    @Test
    public void rebootDeviceRunsAfterOneSecond() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        DeviceFunctions.rebootDevice(scheduler);
        // Right after scheduling, the command must not have been written yet.
        assertFalse(suLog().contains("reboot"));
        // Under the executor's default policy, shutdown still runs an already scheduled delayed
        // task, and awaitTermination waits for it.
        scheduler.shutdown();
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS));
        // The test then polls up to 50 times at 100 ms, five seconds in all, for the command to
        // reach the log.
        for (int i = 0; i < 50 && !suLog().contains("reboot"); i++) {
            Thread.sleep(100);
        }
        assertEquals("reboot\n", suLog());
    }
}
