/*
 * Checks the SMS and call-log commands against Robolectric's content providers and its SmsManager
 * shadow. Rows go in through insert and are counted with count, and the desktop's answers are
 * searched as text.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.velvivan.android.syncmate.Desktop.bytes;
import static us.velvivan.android.syncmate.Desktop.str16;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

public class MessagesTest extends OnPhone {
    /**
     * Takes columns and values as alternating pairs and returns the id from the last path segment
     * of the inserted row's URI.
     */
    long insert(String uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        return Long.parseLong(app.getContentResolver().insert(Uri.parse(uri), values).getLastPathSegment());
    }

    int count(String uri) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void sms() throws Exception {
        allowAll();
        startService();
        long received = insert("content://sms/inbox", "address", "5550100", "body", "Hi phone", "date", "1");
        try (Desktop desktop = new Desktop()) {
            // The recipient string holds two numbers separated by a semicolon, and each number
            // gets its own send, so the last recorded send goes to the second number, with the
            // text in one part.
            assertEquals(115, desktop.send(114, bytes(str16("5550001;5550002"), str16("Hello"), (short) 0)).command);
            ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            assertEquals("5550002", sent.getDestinationAddress());
            assertEquals(List.of("Hello"), sent.getParts());
            String outbox = desktop.send(86, bytes("outbox")).text();
            assertTrue(outbox, outbox.contains("5550001") && outbox.contains("5550002") && outbox.contains("Hello"));
            String inbox = desktop.send(86, bytes("inbox")).text();
            assertTrue(inbox, inbox.contains("Hi phone") && !inbox.contains("Hello"));
            // Two sent messages and one received message give three _sms markers in the full
            // listing; splitting on them and subtracting one counts them.
            assertEquals(3, desktop.send(86, bytes("all")).text().split("_sms").length - 1);
            // Deleting by the inserted row's id empties the inbox.
            assertEquals(95, desktop.send(94, bytes(received)).command);
            assertEquals(0, count("content://sms/inbox"));
            // An empty recipient string is answered with 19.
            assertEquals(19, desktop.send(114, bytes(str16(""), str16("Hello"), (short) 0)).command);
        }
    }

    /** A delivery report the send asked for reaches SmsDelivery, which logs it. */
    @Test
    public void smsDeliveryReport() throws Exception {
        allowAll();
        startService();
        try (Desktop desktop = new Desktop()) {
            // The final short 1 asks for a delivery report.
            desktop.send(114, bytes(str16("5550001"), str16("Report"), (short) 1));
        }
        try (Cursor row = app.getContentResolver().query(Uri.parse("content://sms/outbox"), new String[] { "status" }, null, null, null)) {
            row.moveToFirst();
            // 32 is the pending status in Telephony's Sms columns, which the row holds while the
            // report is awaited.
            assertEquals(32, row.getInt(0));
        }
        // The system resolves the report to its receiver; Robolectric's own delivery ignores <data>.
        Intent report = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
                .getDeliveryIntents().get(0)).getSavedIntent();
        // The report intent is resolved by hand and then sent explicitly to the first receiver
        // that matches.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(report, 0);
        assertEquals(SmsDelivery.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(new Intent(report).setClassName(app, receivers.get(0).activityInfo.name));
        ShadowLooper.idleMainLooper();
        // SmsDelivery logs the report intent's action under the syncmate tag.
        assertTrue(ShadowLog.getLogsForTag("syncmate").stream()
                .anyMatch(log -> log.msg.equals("android.provider.Telephony.SMS_DELIVER")));
    }

    @Test
    public void callLog() throws Exception {
        allowAll();
        startService();
        insert("content://call_log/calls", "name", "Ann", "number", "5550100", "date", "1700000000000", "duration", "65", "type", "1");
        try (Desktop desktop = new Desktop()) {
            Desktop.Reply calls = desktop.send(110);
            assertEquals(111, calls.command);
            assertTrue(calls.text().contains("Ann") && calls.text().contains("5550100"));
            // longField finds the duration name in the reply and reads the eight-byte value that
            // follows it.
            assertEquals(65, calls.longField("duration"));
        }
    }
}
