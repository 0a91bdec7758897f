/*
 * Drives the media commands over one desktop session: files are scanned into the media store, and
 * then a playlist is created, filled, renamed and deleted while tracks are added, removed and
 * deleted.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static us.velvivan.android.syncmate.Desktop.bytes;
import static us.velvivan.android.syncmate.Desktop.str16;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class MediaTest extends OnPhone {
    @Test
    public void media() throws Exception {
        allowAll();
        startService();
        File music = new File(FilesTest.ext(), "Music");
        music.mkdirs();
        File a = new File(music, "a.mp3"), b = new File(music, "b.mp3");
        Files.write(a.toPath(), new byte[] { 1, 2, 3 });
        Files.write(b.toPath(), new byte[] { 4, 5 });
        try (Desktop desktop = new Desktop()) {
            // Command 308 asks for a scan, and the id exists only once the scan has finished, so
            // command 310 is polled up to 100 times, 20 ms apart, until it answers 311 with the
            // track id.
            assertEquals(309, desktop.send(308, bytes(a.toString())).command);
            Desktop.Reply id = desktop.send(310, bytes(a.toString()));
            for (int i = 0; i < 100 && id.command != 311; i++, Thread.sleep(20))
                id = desktop.send(310, bytes(a.toString()));
            long track = id.data().getLong();
            assertTrue(desktop.send(282).text().contains(a.toString()));

            long playlist = desktop.send(286, bytes("Road")).data().getLong();
            assertEquals(293, desktop.send(292, bytes(track, playlist)).command);
            assertTrue(desktop.send(284, bytes(playlist)).text().contains("a.mp3"));
            // A rename takes the playlist id, the name's byte length as a short (4 for "Trip") and
            // the name.
            assertEquals(291, desktop.send(290, bytes(playlist, (short) 4, "Trip")).command);
            assertTrue(desktop.send(280).text().contains("Trip"));
            assertEquals(295, desktop.send(294, bytes(track, playlist)).command);
            assertFalse(desktop.send(284, bytes(playlist)).text().contains("a.mp3"));

            // Adding by length-prefixed path instead of by id answers the new track's id.
            long scanned = desktop.send(292, bytes(str16(b.toString()), playlist)).data().getLong();
            assertTrue(desktop.send(284, bytes(playlist)).text().contains("b.mp3"));
            // Deleting the track by id removes both the file and its playlist entry.
            assertEquals(299, desktop.send(298, bytes(scanned)).command);
            assertFalse(b.exists());
            assertFalse(desktop.send(284, bytes(playlist)).text().contains("b.mp3"));
            assertEquals(289, desktop.send(288, bytes(playlist)).command);
            assertFalse(desktop.send(280).text().contains("Trip"));
            // A path with no file answers id 0; the shorter 5 s socket timeout limits the wait.
            desktop.timeout(5000);
            assertEquals(0, desktop.send(292, bytes(str16(music + "/gone.mp3"), playlist)).data().getLong());
            assertEquals(297, desktop.send(296).command);
        }
    }
}
