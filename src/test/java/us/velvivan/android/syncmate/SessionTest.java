/*
 * Tests one TCP session between a Desktop client and the running service, command by command. In
 * this session the reply command is the request plus one (0 gives 1, 14 gives 15, 228 gives 229),
 * and 19 answers both command 314 and an unknown command such as 9999. Other tests check that
 * command 108 starts an activity named by its class, and that while a sync runs (228 until 230),
 * any second connection is closed without an answer.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.velvivan.android.syncmate.Desktop.bytes;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class SessionTest extends OnPhone {
    @Test
    public void session() throws Exception {
        startService();
        try (Desktop desktop = new Desktop()) {
            assertEquals(1, desktop.send(0).command);
            // The client sends "desktop-1" and is answered with the phone's AndrouidUID; the
            // service then keeps "1" as the current client id.
            Desktop.Reply ids = desktop.send(14, bytes("desktop-1"));
            assertEquals(15, ids.command);
            assertEquals(service.AndrouidUID, ids.text());
            assertEquals(service.current_client_id, "1");
            assertTrue(desktop.send(100).text().startsWith(Build.MODEL + "/"));
            assertEquals("1.0", desktop.send(106).text());
            assertEquals(Build.VERSION.SDK_INT, desktop.send(316).data().getInt());
            assertEquals(19, desktop.send(314).command);
            assertTrue(desktop.send(214).data().getInt(0) > 0);
            assertEquals(229, desktop.send(228).command);
            // 228 starts a sync and sets nowSyncing; 230 is answered with 231.
            assertTrue(service.nowSyncing);
            assertEquals(231, desktop.send(230).command);
            assertEquals(19, desktop.send(9999).command);
        }
    }

    @Test
    public void startActivityByClassName() throws Exception {
        startService();
        try (Desktop desktop = new Desktop()) {
            assertEquals(109, desktop.send(108, bytes(SyncMateActivity.class.getName())).command);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SyncMateActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void noNewConnectionWhileSyncing() throws Exception {
        startService();
        try (Desktop desktop = new Desktop()) {
            assertEquals(229, desktop.send(228).command);
            try (Desktop second = new Desktop()) {
                // One second of waiting tells a connection left open (a timeout) from one the
                // service closed.
                second.timeout(1000);
                second.send(0);
                throw new AssertionError("served while syncing");
            } catch (SocketTimeoutException open) {
                // SocketTimeoutException is itself an IOException, so it must be caught first or
                // the closed case would hide it.
                throw new AssertionError("left open while syncing");
            } catch (IOException closed) {
            }
            // The first session is still served during its own sync.
            assertEquals(1, desktop.send(0).command);
            desktop.send(230);
        }
        // Once the sync has ended with 230, new connections are served again.
        try (Desktop after = new Desktop()) {
            assertEquals(1, after.send(0).command);
        }
    }
}
