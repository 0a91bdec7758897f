/*
 * Tests the sync commands for contacts, calendar events and bookmarks over a session opened by
 * open(), which grants permissions, starts the service and identifies itself with command 14.
 * Records are built with Desktop's tag, field and END helpers; the tests then check the provider
 * rows through the content resolver and the change history, which commands 20, 36 and 242 return
 * as three id lists: added, changed and deleted. Each data kind follows the same pattern: add,
 * read, update, an acknowledgement, delete, mark as changed, reset the history and clear all. The
 * last test sends a request too long for one packet in fragments.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static us.velvivan.android.syncmate.Desktop.END;
import static us.velvivan.android.syncmate.Desktop.bytes;
import static us.velvivan.android.syncmate.Desktop.field;
import static us.velvivan.android.syncmate.Desktop.ids;
import static us.velvivan.android.syncmate.Desktop.tag;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Contacts;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SyncTest extends OnPhone {
    /**
     * Fixed start time in epoch milliseconds; an event lasts from START to START + minutes ×
     * 60000.
     */
    static final long START = 1765965600000L;

    static byte[] contact(String first, String phone, byte[] image) {
        // A contact block with first and last names and, when given, an image written as a tag,
        // its length and its bytes; after END comes a mobile phone block, its END, and a final
        // END.
        return bytes(tag("_contact"), field("first name", first), field("last name", "Lee"),
                image == null ? new byte[0] : bytes(tag("image"), image.length, image), END,
                tag("_phone"), field("value", phone), field("type", "mobile"), END, END);
    }

    static byte[] event(String summary, String rrule, long minutes) {
        // The rrule field is added only when one is given, and the calendar name comes after the
        // event block's END.
        return bytes(tag("_event"), field("summary", summary), field("start date", START),
                field("end date", START + minutes * 60000), rrule == null ? new byte[0] : field("rrule", rrule), END,
                field("calendar", "Home"), END);
    }

    static byte[] bookmark(String name) {
        return bytes(tag("_bookmark"), field("Url", "http://example.org/" + name), field("Name", name), END, END);
    }

    Desktop open() throws Exception {
        // Permissions are granted before the service starts, so no data command waits on a dialog.
        allowAll();
        startService();
        Desktop desktop = new Desktop();
        // The client identifies itself before any data command; the reply is not checked.
        desktop.send(14, bytes("desk"));
        return desktop;
    }

    String column(Uri uri, String column) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            // Gives the first row's value, or null when the query returns no rows; on a
            // whole-table URI this is how the tests check that the table is empty.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static void assertIds(Desktop.Reply check, long[] added, long[] changed, long[] deleted) {
        // The reply holds three lists: added, changed and deleted.
        long[][] ids = ids(check);
        assertArrayEquals(added, ids[0]);
        assertArrayEquals(changed, ids[1]);
        assertArrayEquals(deleted, ids[2]);
    }

    static final long[] NONE = {};

    @Test
    public void contactsSync() throws Exception {
        try (Desktop desktop = open()) {
            // History starts empty; payload 0L is passed to every contact history request.
            assertIds(desktop.send(20, bytes(0L)), NONE, NONE, NONE);
            long id = desktop.send(10, contact("Ann", "555-1234", null)).data().getLong();
            String got = desktop.send(6, bytes(id)).text();
            assertTrue(got, got.contains("Ann Lee") && got.contains("555-1234") && got.contains("mobile"));
            // 24 and 302 are acknowledged with 25 and 303.
            assertEquals(25, desktop.send(24).command);
            assertEquals(303, desktop.send(302).command);
            assertEquals(9, desktop.send(8, bytes(id, contact("Bea", "555-9999", null))).command);
            assertEquals("Bea Lee", column(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "" + id), "name"));
            // The update (8) made by the desktop itself is not reported back in the history.
            assertIds(desktop.send(20, bytes(0L)), NONE, NONE, NONE);
            assertTrue(desktop.send(184, bytes(0L)).text().contains("Contacts"));
            // 12 deletes one contact by id; 22 empties the table, so the contact Cy added just
            // before is gone too.
            assertEquals(13, desktop.send(12, bytes(id)).command);
            assertNull(column(Contacts.People.CONTENT_URI, "name"));
            desktop.send(10, contact("Cy", "555-0000", null));
            assertEquals(23, desktop.send(22).command);
            assertNull(column(Contacts.People.CONTENT_URI, "name"));
            // A contact with no phone block and a job title is still added, and the title is read
            // back.
            long chef = desktop.send(10, bytes(tag("_contact"), field("first name", "Dan"), field("job title", "Chef"), END, END)).data().getLong();
            assertTrue(desktop.send(6, bytes(chef)).text().contains("Chef"));
        }
    }

    @Test
    public void historyReportsAddedChangedDeleted() throws Exception {
        try (Desktop desktop = open()) {
            desktop.send(20, bytes(0L));
            long a = desktop.send(10, contact("Ann", "1", null)).data().getLong();
            long b = desktop.send(10, contact("Bob", "2", null)).data().getLong();
            desktop.send(24);
            assertIds(desktop.send(20, bytes(0L)), NONE, NONE, NONE);

            // These changes are made on the phone, outside the session: a is renamed, b is deleted
            // and c is inserted, and the history reports them as added c, changed a, deleted b.
            ContentValues name = new ContentValues();
            name.put("name", "Ann Other");
            app.getContentResolver().update(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "" + a), name, null, null);
            app.getContentResolver().delete(Uri.withAppendedPath(Contacts.People.CONTENT_URI, "" + b), null, null);
            long c = Long.parseLong(app.getContentResolver().insert(Contacts.People.CONTENT_URI, name).getLastPathSegment());
            assertIds(desktop.send(20, bytes(0L)), new long[] { c }, new long[] { a }, new long[] { b });
            // After 130, one 24 leaves the same three lists; only the next 24 empties them.
            assertEquals(131, desktop.send(130).command);
            desktop.send(24);
            assertIds(desktop.send(20, bytes(0L)), new long[] { c }, new long[] { a }, new long[] { b });
            desktop.send(24);
            assertIds(desktop.send(20, bytes(0L)), NONE, NONE, NONE);

            // 160 marks a as changed without any edit.
            assertEquals(161, desktop.send(160, bytes(a)).command);
            assertIds(desktop.send(20, bytes(0L)), NONE, new long[] { a }, NONE);
            // After 26 with type 1, 302 is answered 19, and history reports every contact still in
            // the table as added: a and c, with b gone.
            assertEquals(27, desktop.send(26, bytes((short) 1)).command);
            assertEquals(19, desktop.send(302).command);
            assertIds(desktop.send(20, bytes(0L)), new long[] { a, c }, NONE, NONE);
        }
    }

    @Test
    public void eventsSync() throws Exception {
        try (Desktop desktop = open()) {
            // The event history request takes two 0xFFFF values, where the contact history takes
            // one long.
            assertIds(desktop.send(36, bytes(0xFFFF, 0xFFFF)), NONE, NONE, NONE);
            long id = desktop.send(32, event("Lunch", null, 60)).data().getLong();
            String got = desktop.send(28, bytes(id)).text();
            assertTrue(got, got.contains("Lunch") && got.contains("Home"));
            assertEquals(31, desktop.send(30, bytes(id, event("Dinner", null, 60))).command);
            Uri row = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, "" + id);
            assertEquals("Dinner", column(row, "title"));
            assertEquals(41, desktop.send(40).command);
            assertEquals(307, desktop.send(306).command);
            // 184 with 1L lists the calendars, including "Home"; with 0L it listed "Contacts".
            assertTrue(desktop.send(184, bytes(1L)).text().contains("Home"));
            assertEquals(163, desktop.send(162, bytes(id)).command);
            assertIds(desktop.send(36, bytes(0xFFFF, 0xFFFF)), NONE, new long[] { id }, NONE);
            assertEquals(129, desktop.send(128).command);
            // Type 0 resets the events here; contacts used 1 and bookmarks use 4.
            assertEquals(27, desktop.send(26, bytes((short) 0)).command);
            assertEquals(35, desktop.send(34, bytes(id)).command);
            assertNull(column(row, "title"));
            desktop.send(32, event("Tea", null, 30));
            // 38 empties the events table, so the Tea event added just before is gone.
            assertEquals(39, desktop.send(38).command);
            assertNull(column(CalendarContract.Events.CONTENT_URI, "title"));
        }
    }

    /** A recurring event is stored with a DURATION, from which its end is read back. */
    @Test
    public void eventDurations() throws Exception {
        try (Desktop desktop = open()) {
            desktop.send(36, bytes(0xFFFF, 0xFFFF));
            long id = desktop.send(32, event("Standup", "FREQ=DAILY", 90)).data().getLong();
            Uri row = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, "" + id);
            // 90 minutes is stored as "PT1H30M0S" with no dtend, and reading the event (28) gives
            // dtend back as START + 5,400,000.
            assertEquals("PT1H30M0S", column(row, "duration"));
            assertNull(column(row, "dtend"));
            assertEquals(START + 90 * 60000, desktop.send(28, bytes(id)).longField("dtend"));
        }
        ProviderApi.Duration d = new ProviderApi(service).new Duration();
        // One day plus 2 h 30 min is 1590 minutes, so adding the negative duration to 0 gives
        // -95,400,000 ms.
        d.parse("-P1DT2H30M");
        assertEquals(-(24 * 60 + 150) * 60000L, d.addTo(0));
        d = new ProviderApi(service).new Duration();
        // 14 days is 1,209,600,000 ms and is written as two weeks.
        d.fromLong(14 * 24 * 3600000L);
        assertEquals("P2W", d.make());
        d = new ProviderApi(service).new Duration();
        // 86,461,000 ms is one day, 0 h, 1 min and 1 s; the zero hours are still written, as "0H".
        d.fromLong(24 * 3600000L + 61000);
        assertEquals("P1DT0H1M1S", d.make());
        d = new ProviderApi(service).new Duration();
        d.fromLong(24 * 3600000L);
        assertEquals("P1D", d.make());
        try {
            // Text without a leading 'P' is rejected, with a message that names the missing 'P'.
            d.parse("1D");
            throw new AssertionError("parsed");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("expected 'P'"));
        }
    }

    @Test
    public void bookmarksSync() throws Exception {
        try (Desktop desktop = open()) {
            assertIds(desktop.send(242, bytes(0L)), NONE, NONE, NONE);
            long id = desktop.send(238, bookmark("Example")).data().getLong();
            assertTrue(desktop.send(234, bytes(id)).text().contains("http://example.org/Example"));
            assertEquals(237, desktop.send(236, bytes(id, bookmark("News"))).command);
            Uri row = Uri.withAppendedPath(Uri.parse("content://browser/bookmarks"), "" + id);
            assertEquals("News", column(row, "title"));
            assertEquals(247, desktop.send(246).command);
            assertEquals(305, desktop.send(304).command);
            assertEquals(249, desktop.send(248, bytes(id)).command);
            assertIds(desktop.send(242, bytes(0L)), NONE, new long[] { id }, NONE);
            assertEquals(251, desktop.send(250).command);
            // Type 4 resets the bookmarks.
            assertEquals(27, desktop.send(26, bytes((short) 4)).command);
            assertEquals(241, desktop.send(240, bytes(id)).command);
            assertNull(column(row, "title"));
            desktop.send(238, bookmark("Other"));
            // A row with bookmark 0 is added straight through the resolver; after 244 (answered
            // 245), the first remaining row is this visited entry.
            ContentValues visited = new ContentValues();
            visited.put("title", "Visited");
            visited.put("bookmark", 0);
            app.getContentResolver().insert(Uri.parse("content://browser/bookmarks"), visited);
            assertEquals(245, desktop.send(244).command);
            assertEquals("Visited", column(Uri.parse("content://browser/bookmarks"), "title"));
        }
    }

    /** A request longer than one packet goes in 92 fragments; a reply that long comes in 93 fragments. */
    @Test
    public void longRequestsAndRepliesInFragments() throws Exception {
        byte[] image = new byte[40000];
        // The cast keeps only the low 8 bits of i × 31, so the bytes vary across the whole image.
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 31);
        try (Desktop desktop = open()) {
            desktop.send(20, bytes(0L));
            byte[] request = contact("Pic", "555-4321", image);
            // Each fragment carries 15 × 1024 − 6 = 15354 bytes.
            int part = 15 * 1024 - 6;
            // Full fragments go as command 92, each answered with a single 0 byte, for as long as
            // more than one fragment's worth remains. For a request of about 40 kB, two go this
            // way and the rest, from byte 30708, is sent as command 10.
            for (int at = 0; at + part < request.length; at += part) {
                desktop.write(92, Arrays.copyOfRange(request, at, at + part));
                assertEquals(0, desktop.readByte());
            }
            Desktop.Reply added = desktop.send(10, Arrays.copyOfRange(request, request.length / part * part, request.length));
            assertEquals(11, added.command);
            Desktop.Reply got = desktop.send(6, bytes(added.data().getLong()));
            assertEquals(7, got.command);
            // ISO-8859-1 maps each byte to one character, so the image bytes can be found inside
            // the reply as text.
            assertTrue(got.latin1().contains(new String(image, StandardCharsets.ISO_8859_1)));
        }
    }
}
