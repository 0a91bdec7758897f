package us.velvivan.android.syncmate.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the phone's media scanner: on its own thread, as the scanner service answers,
 * each scanned file is indexed into the media provider as an external audio track (path, title
 * from the file name, size, date) and the callback gets the track's URI, or null for a missing
 * file.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(final Context context, final String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread() {
            public void run() {
                for (String path : paths) {
                    Uri uri = index(context.getContentResolver(), new File(path));
                    if (callback != null)
                        callback.onScanCompleted(path, uri);
                }
            }
        }.start();
    }

    private static Uri index(ContentResolver resolver, File file) {
        if (!file.isFile())
            return null;
        Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        Cursor known = resolver.query(tracks, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
        try {
            if (known.moveToFirst()) {
                Uri track = ContentUris.withAppendedId(tracks, known.getLong(0));
                resolver.update(track, values, null, null);
                return track;
            }
        } finally {
            known.close();
        }
        return resolver.insert(tracks, values);
    }
}
