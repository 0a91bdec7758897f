/*
 * Runs before and after each Robolectric test in its subclasses: before, it takes the application,
 * calls Phone.setUp and clears the activity's static callback map; after, it closes the activity
 * and the service that the test opened. Tests set the shared fields through startService and
 * openScreen, and closePhone tears down only what is non-null. Requests to the service go through
 * Desktop on a shared thread pool, so the test thread stays free to idle the main looper with
 * await while a reply that needs main-thread work is pending. The other helpers read the service's
 * iplist table, send UDP discovery and assert a refused connection.
 */
package us.velvivan.android.syncmate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import us.velvivan.android.syncmate.stubs.Phone;

/** The phone with its stand-ins around each test; what a test starts is closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
    /**
     * Shared by every test class and not shut down here; each request runs on an idle or new pool
     * thread, so several requests can be in flight at once.
     */
    static final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Set before each test; prefs() and the tests' resolver calls work through it.
     */
    Application app;
    /**
     * Null until startService runs; closePhone destroys the service only when it is set.
     */
    SyncMateService service;
    /**
     * Null until openScreen runs; a test that closes the screen itself sets this back to null so
     * closePhone does not close it twice.
     */
    ActivityController<SyncMateActivity> screen;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp();
        // The map is static and outlives any one activity, so without this, callbacks left by an
        // earlier test would still be in it.
        SyncMateActivity.g_mapRequestCallbacks.clear();
    }

    /** Starts the service and waits till it listens on 43603 when its state is ON. */
    SyncMateService startService() throws InterruptedException {
        service = Phone.startService();
        // Polls at most 200 times at 10 ms, about 2 s, and stops as soon as server is set or
        // service_state is anything but "1" (an unset state counts as "1"). With state "0" the
        // loop ends at once. It returns whether or not the service ever started listening.
        for (int i = 0; i < 200 && service.server == null && service.mPrefs.getString("service_state", "1").equals("1"); i++)
            Thread.sleep(10);
        return service;
    }

    /** The user allowed every permission the data jobs ask for before. */
    static void allowAll() {
        // Grants the permissions on the shadow application, so permission checks pass without a
        // dialog being answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closePhone() throws InterruptedException {
        // Runs the lifecycle in order down to destroy, so the activity undoes its registrations
        // before the next test.
        if (screen != null)
            screen.pause().stop().destroy();
        if (service != null) {
            // A connection's notification is posted 600 ms after it is accepted: let it land here.
            Thread.sleep(700);
            // Called directly rather than through stopService, so the service's teardown runs on
            // the test thread before the next test begins.
            service.onDestroy();
        }
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Changes a preference as the user's choice does. */
    static void change(Preference preference, Object value) {
        // Calling only the listener does not store the value: the setting changes only as far as
        // the listener writes it, and a preference with no listener throws NullPointerException
        // here.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    SyncMateActivity openScreen(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; idling the looper
        // then runs whatever those steps posted.
        screen = Robolectric.buildActivity(SyncMateActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    List<String> ipList() {
        List<String> rows = new ArrayList<>();
        // Ordered by ip so the list compares the same way in every run; each row becomes "ip
        // title".
        Cursor c = service.syncmate_db.rawQuery("select ip, title from iplist order by ip", null);
        while (c.moveToNext())
            rows.add(c.getString(0) + " " + c.getString(1));
        c.close();
        return rows;
    }

    /** Sends a discovery datagram to UDP 27110 until answered or the time is up. */
    static String discover(String message, long millis) throws IOException {
        // Port 0 binds a free local port on loopback, which is where the service's answer is sent
        // back.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Each receive waits 200 ms, so the probe is sent again about five times a second;
            // with millis 1000, about five probes go out before null is returned.
            udp.setSoTimeout(200);
            byte[] m = message.getBytes(StandardCharsets.UTF_8);
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                udp.send(new DatagramPacket(m, m.length, InetAddress.getByName("127.0.0.1"), 27110));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                try {
                    udp.receive(answer);
                    // Only the received length is decoded; an answer longer than the 2048-byte
                    // buffer is cut off by DatagramSocket.
                    return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException again) {
                }
            }
            return null;
        }
    }

    /** Sends a request from the given address, in the background; fails with an IOException when refused. */
    static Future<Desktop.Reply> sendFrom(String address, int command, byte[] payload) {
        // The connection is closed after this single request; an IOException thrown here comes out
        // of Future.get as the cause of an ExecutionException.
        return background.submit(() -> {
            try (Desktop desktop = new Desktop(address)) {
                return desktop.send(command, payload);
            }
        });
    }

    static Future<Desktop.Reply> pingFrom(String address) {
        // Command 0 with an empty payload; the session tests expect it to be answered with command
        // 1.
        return sendFrom(address, 0, new byte[0]);
    }

    /** Idles the main looper till the task is done, then gives its result. */
    static <T> T await(Future<T> task) throws Exception {
        // There is no time limit: a request that never finishes keeps this loop, and the test,
        // running.
        while (!task.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return task.get();
    }

    static void assertRefused(Future<?> request) throws Exception {
        try {
            await(request);
            // fail throws an AssertionError, which the ExecutionException catch does not take, so
            // a request that was served fails the test.
            org.junit.Assert.fail("accepted");
        } catch (ExecutionException e) {
            org.junit.Assert.assertTrue(e.getCause() instanceof IOException);
        }
    }
}
