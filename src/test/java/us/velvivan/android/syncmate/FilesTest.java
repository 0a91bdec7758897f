/*
 * Checks the file commands of the desktop protocol against real files under Robolectric's external
 * storage folder, along with the folder grants that let file jobs reach storage through
 * DocumentFile. Each command is sent through Desktop, and its effect is checked on disk with
 * java.io and java.nio. The successful answers checked here carry the request's command plus one,
 * and failures answer 19. The grant tests go through the settings screen's folder chooser and
 * answer it with a tree URI from the stub documents provider.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.velvivan.android.syncmate.Desktop.bytes;
import static us.velvivan.android.syncmate.Desktop.str16;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import us.velvivan.android.syncmate.stubs.ExternalStorageStub;

public class FilesTest extends OnPhone {
    /**
     * Robolectric's external storage root, which the media tests use as well.
     */
    static File ext() {
        return Environment.getExternalStorageDirectory();
    }

    @Test
    public void files() throws Exception {
        allowAll();
        startService();
        try (Desktop desktop = new Desktop()) {
            // Command 276 answers the storage root path as text.
            assertEquals(ext().toString(), desktop.send(276).text());
            String dir = ext() + "/Docs", file = dir + "/a.txt", renamed = dir + "/b.txt";
            // Command 70 on the folder is answered with 71, and the write below then succeeds
            // inside that folder.
            assertEquals(71, desktop.send(70, bytes(dir)).command);
            // A write takes the length-prefixed path, a long 0 and the data, and answers the count
            // written as a short: 11 for "hello world".
            assertEquals(11, desktop.send(58, bytes(str16(file), 0L, "hello world")).data().getShort());
            assertEquals(279, desktop.send(278).command);
            assertEquals("hello world", new String(Files.readAllBytes(new File(file).toPath())));
            // In a listing, the long at byte 2 is the file size, 11, and the text ends with the
            // file name.
            Desktop.Reply list = desktop.send(60, bytes(dir));
            assertEquals(11, list.data().getLong(2));
            assertTrue(list.text().endsWith("a.txt"));
            // A read takes the path, the long 0 as its start and a short 5 as its length, giving
            // the first five bytes.
            assertEquals("hello", desktop.send(56, bytes(str16(file), 0L, (short) 5)).text());
            // The info answer starts like a listing entry: the short at byte 0 matches, and the
            // size sits at byte 2.
            Desktop.Reply info = desktop.send(274, bytes(file));
            assertEquals(11, info.data().getLong(2));
            assertEquals(info.data().getShort(0), list.data().getShort(0));
            // Command 222 sets the modification time in milliseconds, which lastModified reads
            // back.
            assertEquals(223, desktop.send(222, bytes(str16(file), 1700000000000L)).command);
            assertEquals(1700000000000L, new File(file).lastModified());
            // A rename takes two length-prefixed paths, the old one first.
            assertEquals(213, desktop.send(212, bytes(str16(file), str16(renamed))).command);
            assertTrue(new File(renamed).exists());
            assertEquals(73, desktop.send(72, bytes(renamed)).command);
            // The file is gone by now, so the folder is empty when command 102 removes it.
            assertEquals(103, desktop.send(102, bytes(dir)).command);
            assertFalse(new File(dir).exists());
            Desktop.Reply space = desktop.send(68, bytes(ext().toString()));
            // The space answer holds two longs: the first is above zero and the second is no
            // smaller than the first.
            assertTrue(space.data().getLong(0) > 0 && space.data().getLong(8) >= space.data().getLong(0));
            // Command 1010's text must contain the storage root's canonical path.
            assertTrue(desktop.send(1010).text().contains(ext().getCanonicalPath()));
            // Command 300 with int 0 answers the path of the public Music folder.
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString(),
                    desktop.send(300, bytes(0)).text());
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        allowAll();
        startService();
        File a = new File(ext(), "a.txt"), b = new File(ext(), "b.txt");
        // Two existing files make the rename onto b fail, and both must survive it.
        Files.write(a.toPath(), new byte[] { 1 });
        Files.write(b.toPath(), new byte[] { 2 });
        try (Desktop desktop = new Desktop()) {
            // Command 14 with "desk" is sent first, as in the Bluetooth test, before the requests
            // that must fail.
            desktop.send(14, bytes("desk"));
            // Reading and listing a missing path, renaming onto an existing file and command 6
            // with id 999 are each answered with 19.
            assertEquals(19, desktop.send(56, bytes(str16(ext() + "/missing"), 0L, (short) 5)).command);
            assertEquals(19, desktop.send(60, bytes(ext() + "/missing")).command);
            assertEquals(19, desktop.send(212, bytes(str16(a.toString()), str16(b.toString()))).command);
            assertEquals(19, desktop.send(6, bytes(999L)).command);
        }
        // The failed rename left both files in place.
        assertTrue(a.exists() && b.exists());
    }

    /** The folder chooser's grant lets the file jobs reach a folder through DocumentFile. */
    private void grant(SyncMateActivity activity, String folder) {
        // The preference key is spelled externalstotage; clicking it must start the system folder
        // chooser.
        activity.findPreference("externalstotage").getOnPreferenceClickListener().onPreferenceClick(null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());
        new File(ext(), folder).mkdirs();
        // The tree URI names the folder as "primary:" plus its path under the root, in the stub
        // provider's authority, and the result returns with read and write grants as the chooser
        // would.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageStub.AUTHORITY, "primary:" + folder);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    @Test
    public void externalStorageGrant() throws Exception {
        allowAll();
        startService();
        // Only Music is granted, so one album lies inside the grant and the other outside it.
        grant(openScreen(null), "Music");
        File album = new File(ext(), "Music/Album"), other = new File(ext(), "Other/Album");
        for (File folder : new File[] { album, other }) {
            folder.mkdirs();
            Files.write(new File(folder, "a.mp3").toPath(), new byte[] { 1 });
        }
        try (Desktop desktop = new Desktop()) {
            // Deletion inside the grant succeeds with 73; outside it the answer is 19 and the
            // folder stays.
            assertEquals(73, desktop.send(72, bytes(album.toString())).command);
            assertEquals(19, desktop.send(72, bytes(other.toString())).command);
        }
        assertFalse(album.exists());
        assertTrue(other.exists());
    }

    @Test
    public void grantedLinksAndPaths() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        // A subfolder is granted before its parent, and the parent's grant replaces the child's
        // key in smartLinks.
        grant(activity, "Music/Rock");
        grant(activity, "Music");
        // smartLinks is a static Bundle keyed by absolute path, read here by reflection.
        Bundle links = ReflectionHelpers.getStaticField(SyncMateService.class, "smartLinks");
        Set<String> keys = links.keySet();
        assertTrue(keys.contains(ext() + "/Music"));
        assertFalse(keys.contains(ext() + "/Music/Rock"));
        new File(ext(), "Music/Rock/a.mp3").createNewFile();
        // Access covers the granted folder and everything below it, but not a sibling whose name
        // merely starts with Music.
        assertTrue(service.hasAccess(ext() + "/Music"));
        assertTrue(service.hasAccess(ext() + "/Music/Rock/a.mp3"));
        assertFalse(service.hasAccess(ext() + "/Music2"));
        // makeDocument resolves an existing file or the granted folder itself to a DocumentFile,
        // and gives null for a path that does not exist or lies outside every grant.
        assertEquals("a.mp3", service.makeDocument(ext() + "/Music/Rock/a.mp3").getName());
        assertEquals("Music", service.makeDocument(ext() + "/Music").getName());
        assertNull(service.makeDocument(ext() + "/Music/Pop/a.mp3"));
        assertNull(service.makeDocument(ext() + "/Video"));
    }
}
