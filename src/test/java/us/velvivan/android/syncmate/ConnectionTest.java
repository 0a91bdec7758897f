/*
 * Drives the running service through its network, Bluetooth and broadcast entry points, checking
 * who may connect and what the user and the desktop see. Each test first starts the service or
 * opens the settings screen through the OnPhone helpers. It then talks to the service as a desktop
 * would: TCP pings from loopback addresses, UDP discovery requests, a fake Bluetooth device or
 * system broadcasts. Work posted to the main thread runs only when a test idles the main looper,
 * so several tests do that before asserting. The polling helpers sleep between tries so that
 * replies, dialogs and notifications which arrive later still count.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Future;

public class ConnectionTest extends OnPhone {
    /** Whether 43603 still takes connections a second after the service was told to stop. */
    private static boolean listening() throws Exception {
        // Each failed try is followed by a 20 ms sleep in the loop update, so 50 tries span about
        // one second; the first refused connection ends the wait early.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            try (Socket s = new Socket("127.0.0.1", 43603)) {
            } catch (ConnectException e) {
                // A refused connect means nothing listens on the port any more.
                return false;
            }
        }
        // Every try connected, so the port was still open after the whole second.
        return true;
    }

    @Test
    public void serviceOnOff() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        // Setting the switch to "0" must close the TCP port, record a stopped service and silence
        // discovery, checked in that order below.
        change(activity.findPreference("service_state"), "0");
        assertFalse(listening());
        assertEquals(SyncMateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A null result within 1000 ms means no discovery answer came.
        assertNull(discover("SYNCMATE/1", 1000));
        // Turning the switch back on must restart the service: a loopback ping gets reply 1 and
        // discovery answers again, with a longer 3000 ms wait to allow for the restart.
        change(activity.findPreference("service_state"), "1");
        assertEquals(1, await(pingFrom("127.0.0.1")).command);
        assertNotNull(discover("SYNCMATE/1", 3000));
    }

    /** The switch works before the screen is bound to the service, too. */
    @Test
    public void serviceOnOffUnbound() throws Exception {
        // Robolectric then refuses binds to the service, so the screen never gets a bound instance
        // and the switch must stop and start the service without one.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SyncMateService.class));
        SyncMateActivity activity = openScreen(null);
        change(activity.findPreference("service_state"), "0");
        assertEquals(SyncMateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        change(activity.findPreference("service_state"), "1");
    }

    @Test
    public void whoMayConnect() throws Exception {
        startService();
        // An address listed in the iplist table may connect without approval.
        ContentValues listed = new ContentValues();
        listed.put("ip", "127.0.0.2");
        listed.put("title", "desk");
        service.syncmate_db.insert("iplist", null, listed);
        assertEquals(1, await(pingFrom("127.0.0.1")).command);
        assertEquals(1, await(pingFrom("127.0.0.2")).command);
    }

    @Test
    public void refusedWhenWifiOffOrApprovalOff() throws Exception {
        startService();
        // With Wi-Fi off, a non-loopback address is refused while loopback is still served, so
        // loopback is judged apart from the Wi-Fi settings.
        prefs().edit().putBoolean("wifi", false).commit();
        assertRefused(pingFrom("127.0.0.2"));
        assertEquals(1, await(pingFrom("127.0.0.1")).command);
        // With Wi-Fi on but approval off, an unlisted address is refused at once instead of
        // raising a dialog.
        prefs().edit().putBoolean("wifi", true).putBoolean("wifi_approve", false).commit();
        assertRefused(pingFrom("127.0.0.2"));
        // With wifi_access set to "0", the same unlisted address is answered without approval or
        // listing.
        prefs().edit().putString("wifi_access", "0").commit();
        assertEquals(1, await(pingFrom("127.0.0.2")).command);
    }

    /** Waits for the approval dialog of the settings screen and clicks one of its buttons. */
    private void answerApproval(int button) throws Exception {
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds, give
        // the service time to post the dialog and the screen time to show it.
        for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the clicked dialog is the approval one and not some other
        // dialog.
        assertEquals(app.getString(R.string.wifi_approve_msg), shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
    }

    @Test
    public void approvalYesAddNo() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        Future<Desktop.Reply> ping = pingFrom("127.0.0.2");
        // The positive button lets this one connection through without listing the address, so the
        // list stays empty.
        answerApproval(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, await(ping).command);
        assertEquals(0, ipList().size());

        ping = pingFrom("127.0.0.2");
        answerApproval(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, await(ping).command);
        assertEquals("127.0.0.2 127.0.0.2", ipList().get(0));

        // Emptying the list makes the next ping ask again, so the negative button can be tried.
        service.syncmate_db.delete("iplist", null, null);
        ping = pingFrom("127.0.0.2");
        answerApproval(DialogInterface.BUTTON_NEGATIVE);
        assertRefused(ping);
    }

    @Test
    public void approvalTimesOut() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        Future<Desktop.Reply> ping = pingFrom("127.0.0.2");
        // Nobody answers the dialog, so the connection is refused once the approval times out.
        assertRefused(ping);
        // Idling the main looper lets the dialog's dismissal run before the check that it is gone.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Waits till notification 101 shows the given title or text. */
    private Notification notification(String shown) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 200 times, 20 ms apart, about four seconds, and matches either text or
        // title; String.valueOf turns a missing title or text into "null", so equals never sees
        // null.
        for (int i = 0; i < 200; i++, Thread.sleep(20)) {
            Notification n = shadowOf(nm).getNotification(101);
            if (n != null && (shown.equals(String.valueOf(shadowOf(n).getContentText()))
                    || shown.equals(String.valueOf(shadowOf(n).getContentTitle()))))
                return n;
        }
        // The failure message shows what notification 101 held instead, if it exists.
        Notification n = shadowOf(nm).getNotification(101);
        throw new AssertionError("no notification " + shown + (n == null ? "" : ", but " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText()));
    }

    @Test
    public void notifications() throws Exception {
        startService();
        try (Desktop desktop = new Desktop()) {
            // A ping over the loopback TCP connection is expected to raise the USB connection
            // notification.
            desktop.send(0);
            Notification usb = notification(app.getString(R.string.service_connect_usb));
            openScreen(null);
            // After the screen has opened, the notification's channel must still be enabled, with
            // importance above none.
            assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(usb.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
            // A tap on the notification goes through NotificationActivity.
            assertEquals(NotificationActivity.class.getName(), shadowOf(usb.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // Running that activity must start the settings screen next.
        Robolectric.buildActivity(NotificationActivity.class).setup();
        assertEquals(SyncMateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no screen open, approval is asked by a notification whose tap brings up the screen's dialog. */
    @Test
    public void approvalByNotification() throws Exception {
        startService();
        // No screen is open, so the approval request appears as notification 101, titled with the
        // approval message.
        Future<Desktop.Reply> ping = pingFrom("127.0.0.2");
        notification(app.getString(R.string.wifi_approve_msg));
        Robolectric.buildActivity(NotificationActivity.class).setup();
        // The intent that NotificationActivity started builds the settings screen, kept in screen,
        // which then shows the pending approval dialog.
        screen = Robolectric.buildActivity(SyncMateActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        answerApproval(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, await(ping).command);
        // After approval, the same notification turns into the Wi-Fi connection one that names the
        // address.
        notification(String.format(app.getString(R.string.service_connect_wifi), "127.0.0.2"));
    }

    @Test
    public void discovery() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        // The expected discovery answer joins the device name, ANDROID_ID and the lowercase hex
        // SHA-512 digest of "pswd" with slashes; each byte gives two hex digits, so the digest
        // part has 128 characters.
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest("pswd".getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(activity.getDeviceName() + "/" + id + "/" + hex, discover("SYNCMATE/1", 3000));
        // Requests under another protocol name get no answer within a second.
        assertNull(discover("OTHER/1", 1000));
        // A raw UDP exchange sends one request to port 27110 and reads twice; the first receive
        // takes the reply, a second datagram fails the test, and the 2.5 s timeout ends the
        // exchange quietly.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(2500);
            byte[] request = "SYNCMATE/1".getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 27110));
            udp.receive(new DatagramPacket(new byte[2048], 2048));
            udp.receive(new DatagramPacket(new byte[2048], 2048));
            throw new AssertionError("one request answered twice");
        } catch (SocketTimeoutException once) {
        }
    }

    /**
     * Reads the server's accept thread and its listening socket by reflection; the result is null
     * when there is no accept thread, as after Bluetooth is turned off.
     */
    private BluetoothServerSocket listeningBluetooth() {
        Object accept = ReflectionHelpers.getField(service.m_bluetooth, "mAcceptThread");
        return accept == null ? null : ReflectionHelpers.getField(accept, "mmServerSocket");
    }

    @Test
    public void bluetoothServer() throws Exception {
        // The Bluetooth server preference and open access are set before the service starts.
        prefs().edit().putBoolean("bluetoothServer", true).commit();
        allowAll();
        startService();
        // A TCP session first sends command 14 with "desk", then command 36 with two 0xFFFF ints,
        // expecting reply 37, before any Bluetooth client appears.
        try (Desktop tcp = new Desktop()) {
            tcp.send(14, Desktop.bytes("desk"));
            assertEquals(37, tcp.send(36, Desktop.bytes(0xFFFF, 0xFFFF)).command);
        }
        notification(app.getString(R.string.service_connect_usb));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Desk");
        // The shadow server socket hands back a connected socket for the fake device named Desk.
        BluetoothSocket socket = shadowOf(listeningBluetooth()).deviceConnected(device);
        // Desktop reads from the sink, which collects what the phone writes, and writes to the
        // feeder, which the phone reads, so the sink fills the input slot and the feeder the
        // output slot.
        Desktop desktop = new Desktop(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        assertEquals(1, desktop.send(0).command);
        assertEquals(15, desktop.send(14, Desktop.bytes("desktop-bt")).command);
        // The connection notification then names the Bluetooth device by its shown name.
        notification(String.format(app.getString(R.string.service_connect_bt), "Desk"));
        // Stopping the server must leave it in STATE_NONE.
        service.m_bluetooth.stop();
        assertEquals(BluetoothServer.STATE_NONE, ((BluetoothServer) service.m_bluetooth).getState());
    }

    @Test
    public void bluetoothStateChangeRestartsServer() throws Exception {
        prefs().edit().putBoolean("bluetoothServer", true).commit();
        startService();
        // The shadow adapter's state is changed before the broadcast, and the looper is idled so
        // the receiver runs; with the adapter off, no server socket listens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(listeningBluetooth());
        // Turning the adapter back on must bring back a listening socket that a new device can
        // connect through and ping.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        BluetoothSocket socket = shadowOf(listeningBluetooth()).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        assertEquals(1, new Desktop(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).send(0).command);
    }

    /** A GSM SMS-DELIVER PDU from a number, its text in the 7-bit default alphabet. */
    static byte[] pdu(String from, String text) {
        // A service-centre length of 0 means no service-centre address follows; the next byte,
        // 0x04, is the first octet of the SMS-DELIVER.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0x04);
        // The sender address length counts digits, not bytes; 0x81 is the type-of-address byte.
        b.write(from.length());
        b.write(0x81);
        // Digits are packed two to a byte, low nibble first, with 0xF filling an odd last one:
        // "5551234" gives 0x55, 0x15, 0x32, 0xF4.
        for (int i = 0; i < from.length(); i += 2)
            b.write((from.charAt(i) - '0') | ((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf) << 4));
        // Protocol identifier and data coding scheme are both 0, the latter meaning the 7-bit
        // default alphabet; a seven-byte timestamp follows.
        b.write(0);
        b.write(0);
        b.write(new byte[] { 0x62, 0x21, 0x71, 0x01, 0, 0, 0 }, 0, 7);
        // The user data length counts characters (septets), not bytes.
        b.write(text.length());
        // Each character's low seven bits are shifted into an accumulator, and full bytes leave
        // low end first: for "Hi", 0x48 then 0x69 << 7 make 0x34C8, writing 0xC8 and keeping 0x34
        // in six bits. Letters, digits and space have the same codes in the default alphabet as in
        // ASCII.
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                b.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Leftover bits, 0x34 in the example, go out as a last, partly filled byte.
        if (bits > 0)
            b.write(acc);
        return b.toByteArray();
    }

    @Test
    public void receivedSms() throws Exception {
        allowAll();
        startService();
        // The pdus extra holds the raw PDUs in the form the system delivers with SMS_RECEIVED.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu("5551234", "Hello desk") }));
        // Idling the main looper runs the receiver before the desktop connects.
        ShadowLooper.idleMainLooper();
        try (Desktop desktop = new Desktop()) {
            // While a received message waits, a ping's reply payload carries 320 as a
            // little-endian int; command 320 fetches the message, and after that the ping payload
            // is empty.
            assertEquals(320, desktop.send(0).data().getInt());
            String received = desktop.send(320).text();
            assertTrue(received, received.contains("5551234") && received.contains("Hello desk"));
            assertEquals(0, desktop.send(0).payload.length);
        }
    }
}
