/*
 * Checks the app's background services end to end: the remote config fetch with its update
 * notices, the ad area and option bar, the reminder alarm and notification, the crash log, and a
 * colour state list lookup. The config test runs a Python script as a local HTTP server and points
 * the JVM's proxy properties at it, so the app's requests reach that server. stopServer() runs
 * after every test, clearing those properties and ending the process. The fetch runs on its own
 * thread, so awaitUpdateType() polls in real time instead of idling the looper.
 */
package com.CylaRia.card.solitaire;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Environment;
import android.view.View;

import com.CylaRia.card.solitaire.game.AdConfig;
import com.CylaRia.card.solitaire.util.ConfigCenter;
import com.CylaRia.card.solitaire.util.ShowNotification;
import com.CylaRia.solitaire.R;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTest {
    private Process server;

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.destroy();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed on return so that the
        // script can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the config-center stand-in on config and points the JVM's HTTP proxy at it. */
    private void startServer(File config, int port) throws Exception {
        server = new ProcessBuilder("python3", "stubs/configcenter.py", config.getPath(), "" + port).redirectErrorStream(true).start();
        // Probes the port every 100 ms, up to 100 times (about 10 s), and returns as soon as a
        // connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("config center stand-in did not start");
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** Waits (real time: the fetch runs on its own thread) until the update type is applied. */
    private static void awaitUpdateType(int type) throws Exception {
        // Allows up to 100 sleeps of 100 ms, about 10 s. The final assert then reports the type
        // that was actually applied.
        for (int i = 0; i < 100 && AdConfig.getInstance().getUdType() != type; i++) {
            Thread.sleep(100);
        }
        assertEquals(type, AdConfig.getInstance().getUdType());
    }

    @Test
    public void configCenterFetchesAndShowsTheUpdateNotice() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("cc_logs", 0).edit().putLong("fi", 1).commit();
        int port = freePort();
        // These are set before launch, so every HTTP request the app makes goes to the local port,
        // which has no listener yet.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        launch();
        File stored = new File(activity.getFilesDir(), "ccdata.db");
        // without the server nothing changes and the game goes on
        newGame(R.id.tvRandom);
        // With nothing listening the fetch fails. After a second the game is still running and no
        // ccdata.db has been written.
        Thread.sleep(1000);
        assertFalse(stored.exists());

        File config = new File(activity.getCacheDir(), "config.json");
        write(config, "{\"retcode\":\"1\",\"udtype\":\"1\",\"n\":\"Version 2 is out\",\"maxv\":\"5\"}");
        startServer(config, port);
        // With udtype 1, once the config is applied and stored, the next deal shows the notice
        // text with a No button. Yes starts the store page for the app's package.
        newGame(R.id.tvRandom);
        awaitUpdateType(1);
        assertTrue(stored.exists());
        newGame(R.id.tvRandom);
        assertEquals("Version 2 is out", text(latestDialog(), R.id.tvNoticeMsg));
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.tvNo).getVisibility());
        clickInDialog(R.id.tvYes);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.CylaRia.solitaire", store.getDataString());

        // a config longer than 1024 bytes arrives, is saved and is read back whole
        String notice = "Please update" + new String(new char[1100]).replace('\0', '.');
        // The notice is 13 characters plus 1100 dots, 1113 in all, which is more than 1024. Both
        // the reply and the stored copy must therefore be handled past that size, and a fresh
        // ConfigCenter built with an empty map reads the whole text back.
        write(config, "{\"retcode\":\"1\",\"udtype\":\"3\",\"n\":\"" + notice + "\",\"ad\":\"chartboost\"}");
        newGame(R.id.tvRandom);
        awaitUpdateType(3);
        assertTrue(AdConfig.getInstance().isChartboostEnabled());
        newGame(R.id.tvRandom);
        assertEquals(notice, text(latestDialog(), R.id.tvNoticeMsg));
        assertEquals(notice, new ConfigCenter(activity, new HashMap<String, String>()).getValue("n"));
        // With udtype 3 the notice offers no No button.
        assertEquals(View.GONE, latestDialog().findViewById(R.id.tvNo).getVisibility());
        latestDialog().dismiss();

        write(config, "{\"retcode\":\"1\",\"udtype\":\"2\",\"n\":\"Update soon\"}");
        newGame(R.id.tvRandom);
        // With udtype 2, the following deal starts the reminder timer.
        awaitUpdateType(2);
        newGame(R.id.tvRandom);
        Timer reminder = (Timer) get(activity, "reminderTimer");
        // java.util.Timer keeps its task heap in an array whose head is at index 1. The JDK stores
        // a fixed-delay period negated, so -60000 means a task repeated 60 s after each run. The
        // test runs it directly instead of waiting a minute.
        Object[] tasks = (Object[]) get(get(reminder, "queue"), "queue");
        TimerTask task = (TimerTask) tasks[1];
        assertEquals(-60000L, get(task, "period"));
        task.run();
        idle(100);
        assertEquals("Update soon", text(latestDialog(), R.id.tvNoticeMsg));
        controller.pause().stop().destroy();
        assertNull(get(activity, "reminderTimer"));
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void adStandInsNeverFillAndTapsShowTheOptionBarForThreeSeconds() throws Exception {
        launch();
        View ads = activity.findViewById(R.id.adContainer);
        // A tap on the board shows the option bar for 3 s: it is still visible at 2.9 s, and by
        // 3.1 s it is hidden again with the ad area back. Another tap shows the bar and hides the
        // ad area.
        View bar = activity.findViewById(R.id.opBar);
        AdView banner = (AdView) ((android.view.ViewGroup) ads).getChildAt(0);
        // The banner's tag reads FALSE, which the test name ties to an ad that never fills.
        assertEquals(Boolean.FALSE, banner.getTag());
        activity.findViewById(R.id.card_parent).performClick();
        idle(2900);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        activity.findViewById(R.id.card_parent).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, ads.getVisibility());
        // no interstitial is shown, so a new deal goes on at once
        newGame(R.id.tvRandom);
        assertFalse(com.CylaRia.card.solitaire.state.GameState.isLocked());
    }

    @Test
    public void reminderIsScheduledFiveDaysAheadAndPostedWhenItFires() throws Exception {
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Five days is 432,000,000 ms after the current elapsed time, with 2 s allowed for the
        // time the launch took.
        assertEquals(5L * 24 * 60 * 60 * 1000, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 2000);

        // the receiver posts it; with times left it schedules the next, with none it stops
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The intent saved in the alarm's PendingIntent is delivered straight to the receiver.
        // Without a times extra it posts one notification and schedules nothing, while times = 2
        // leads to another alarm.
        new ShowNotification().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Klondike Solitaire", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(activity.getString(R.string.notification_push), shadowOf(posted.get(0)).getContentText().toString());
        assertNull(alarms.getNextScheduledAlarm());
        fired.putExtra(ShowNotification.timesKey, 2);
        new ShowNotification().onReceive(RuntimeEnvironment.getApplication(), fired);
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void crashHandlerWritesTheCrashLog() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertEquals(App.class, handler.getClass().getEnclosingClass());
        // Marking external storage as mounted makes getExternalFilesDir return the directory the
        // log is written to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the handler ends the process after writing, so the writing step is run on its own
        Method write = App.class.getDeclaredMethod("writeCrashLog", Thread.class, Throwable.class);
        write.setAccessible(true);
        // Invoked on the application with the current thread and a made-up exception. The log must
        // begin with the Android version line and contain the app version line.
        write.invoke(RuntimeEnvironment.getApplication(), Thread.currentThread(), new IllegalStateException("boom"));
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "crashLog");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("Android version: 35\nDevice: "));
        assertTrue(text.contains("\nApp version: 1\n"));
    }

    @Test
    public void libraryResolvesAColourStateList() {
        Context context = RuntimeEnvironment.getApplication();
        ColorStateList colours = android.support.v7.b.a.b.a(context, R.color.option_text);
        // A negated attribute id in a state set means that state is absent. The first lookup is
        // therefore for the disabled state and the second for the enabled one.
        assertEquals(0xFF8A8A8A, colours.getColorForState(new int[]{-android.R.attr.state_enabled}, 0));
        assertEquals(0xFFFFFFFF, colours.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
    }
}
