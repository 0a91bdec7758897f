/*
 * Wraps a documents provider over the external storage directory and passes the resolver's
 * queries, calls, file opens and type lookups on to it. A document id names the file at the path
 * after its first colon, and a child's id is the parent's id plus the child's name. Inserts,
 * updates and deletes sent straight to this provider are refused.
 */
package us.velvivan.android.syncmate.stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the phone's external storage documents provider
 * ("com.android.externalstorage.documents"), through which a granted folder tree is reached:
 * documents "primary:relative/path" are the files under the external storage directory.
 */
public class ExternalStorageStub extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private final Tree tree = new Tree();

    /**
     * Robolectric's resolver asks a provider with the query form that DocumentsProvider refuses;
     * this provider hands each call on to the documents provider as a phone's resolver does.
     */
    @Override
    public boolean onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        tree.attachInfo(getContext(), info);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return tree.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return tree.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return tree.openFile(uri, mode);
    }

    @Override
    public String getType(Uri uri) {
        return tree.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /** The documents provider itself. */
    public static class Tree extends DocumentsProvider {
        private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

        private static File file(String documentId) {
            return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
        }

        private static String documentId(String parentId, String name) {
            return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
        }

        private static void addRow(MatrixCursor cursor, String documentId, File f) {
            String mime = f.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.getName()));
            int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                    | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
            Object[] values = { documentId, f.getName(), mime == null ? "application/octet-stream" : mime, flags,
                    f.length(), f.lastModified() };
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : cursor.getColumnNames())
                row.add(values[Arrays.asList(COLUMNS).indexOf(column)]);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Lists no roots, whereas the phone's provider lists its storage volumes, such as
            // primary.
            return new MatrixCursor(new String[] { Root.COLUMN_ROOT_ID });
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            File f = file(documentId);
            if (!f.exists())
                throw new FileNotFoundException(documentId);
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            addRow(cursor, documentId, f);
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            File[] children = file(parentId).listFiles();
            if (children != null)
                for (File child : children)
                    addRow(cursor, documentId(parentId, child.getName()), child);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            File f = new File(file(parentId), displayName);
            try {
                // A name that is already taken fails here, whereas the phone's provider makes the
                // name unique by adding a number to it.
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile())
                    throw new FileNotFoundException("not created: " + f);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return documentId(parentId, displayName);
        }

        private static boolean deleteTree(File f) {
            File[] children = f.listFiles();
            if (children != null)
                for (File child : children)
                    deleteTree(child);
            return f.delete();
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            if (!deleteTree(file(documentId)))
                throw new FileNotFoundException("not deleted: " + documentId);
        }

        @Override
        public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
            File f = file(documentId);
            if (!f.renameTo(new File(f.getParentFile(), displayName)))
                throw new FileNotFoundException("not renamed: " + documentId);
            return documentId(documentId.substring(0, Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':') + 1)), displayName);
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
        }
    }
}
