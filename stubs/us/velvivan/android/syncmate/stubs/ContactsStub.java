package us.velvivan.android.syncmate.stubs;

import android.content.ContentValues;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's legacy contacts provider (authority "contacts"): people with their
 * photo (people/#/photo), phones, contact methods, organizations, groups and group membership,
 * whose queries can project the group's name. Deleting a person deletes what belongs to it.
 */
public class ContactsStub extends StubProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name, notes, starred)",
            "CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, data)",
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, number TEXT, type INTEGER, label)",
            "CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, kind INTEGER, data TEXT, type INTEGER, label, aux_data)",
            "CREATE TABLE organizations (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER, label, company, title)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, group_id INTEGER)",
            "CREATE VIEW groupmembership_names AS SELECT groupmembership.*, groups.name AS name"
                + " FROM groupmembership LEFT JOIN groups ON groups._id = groupmembership.group_id",
            "CREATE TRIGGER people_deleted AFTER DELETE ON people BEGIN"
                + " DELETE FROM photos WHERE person = old._id; DELETE FROM phones WHERE person = old._id;"
                + " DELETE FROM contact_methods WHERE person = old._id; DELETE FROM organizations WHERE person = old._id;"
                + " DELETE FROM groupmembership WHERE person = old._id; END",
        };
    }

    @Override
    protected Target target(List<String> path) {
        if (path.size() == 3 && path.get(2).equals("photo"))
            return new Target("photos").row("person", path.get(1));
        if (path.get(0).equals("groupmembership"))
            return new Target("groupmembership", "groupmembership_names");
        return super.target(path);
    }

    /** A person's photo row is made by its first update, as setPhotoData expects. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = super.update(uri, values, selection, selectionArgs);
        if (count == 0 && uri.getPathSegments().size() == 3 && insert(uri, values) != null)
            count = 1;
        return count;
    }
}
