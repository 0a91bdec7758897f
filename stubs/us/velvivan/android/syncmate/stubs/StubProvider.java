package us.velvivan.android.syncmate.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in base for the phone's own content providers, which Robolectric lacks: each subclass
 * keeps real rows in an in-memory SQLite database. insert returns the new row's content URI, query
 * runs the projection, selection, arguments and order it is given, update and delete change rows
 * and return their count. Query parameters of a URI are ignored.
 */
public abstract class StubProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** Where a URI points: the table written, the table or view read, and the rows it covers. */
    protected static final class Target {
        final String table;
        final String view;
        String where;
        final List<String> args = new ArrayList<>();
        /** Values an insert through this URI takes, such as the person of people/#/photo. */
        final ContentValues values = new ContentValues();

        protected Target(String table, String view) {
            this.table = table;
            this.view = view;
        }

        protected Target(String table) {
            this(table, table);
        }

        protected Target row(String column, String value) {
            where = (where == null ? "" : where + " AND ") + column + "=?";
            args.add(value);
            values.put(column, value);
            return this;
        }
    }

    /** The CREATE statements of this provider's tables, views and triggers. */
    protected abstract String[] schema();

    /** Maps a URI's path to its target; by default "table" or "table/#". */
    protected Target target(List<String> path) {
        Target t = new Target(path.get(0));
        return path.size() > 1 ? t.row("_id", path.get(1)) : t;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema())
            db.execSQL(sql);
        return true;
    }

    private static String where(Target t, String selection) {
        if (t.where == null)
            return selection;
        return selection == null ? t.where : t.where + " AND (" + selection + ")";
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<>(t.args);
        if (selectionArgs != null)
            all.addAll(java.util.Arrays.asList(selectionArgs));
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri.getPathSegments());
        return db.query(t.view, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri.getPathSegments());
        ContentValues all = new ContentValues(values);
        all.putAll(t.values);
        long id = db.insert(t.table, null, all);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri.getPathSegments());
        return db.update(t.table, values, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri.getPathSegments());
        return db.delete(t.table, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
