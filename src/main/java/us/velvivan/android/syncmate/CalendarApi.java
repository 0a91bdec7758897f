/*
 * Bridges the Android calendar content provider and the sync protocol's byte records. Outgoing,
 * get(String, Cursor) turns one event row, its reminders, its exception instance times and its
 * calendar title into sections built with the inherited writeStream helpers, and check() compares
 * checksums of those records with the history table to list added, changed and deleted ids.
 * Incoming, add and set(String, byte[]) decode a record through decodeValues into the shared
 * m_event and m_reminders, then the private set(String) writes events, attendees and reminders.
 * calendarCache is created by check() and filled by getCalendarTitle.
 */
package us.velvivan.android.syncmate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarApi extends ProviderApi {
	private final Uri MAIN_URI;
	private final Uri EVENTS_URI;
	private final Uri CALENDARS_URI;
	private final Uri REMINDERS_URI;
	private final Uri ATTENDEES_URI;

	/**
	 * Section tags in the byte record: decodeValues switches on the first two, and get(String,
	 * Cursor) writes all three.
	 */
	private final static String C_event = "_event";
	private final static String C_reminder = "_reminder";
	private final static String C_exception = "_exception";
	/**
	 * Milliseconds per day, used by check() to turn the week limits into a time window.
	 */
	private final static long day = 24*60*60*1000;

	/**
	 * get(String, Cursor), getCalendarTitle and getGroups read these columns by position (0 _id, 1
	 * name, 2 displayName), so reordering changes what they read.
	 */
	private final static String[] CALENDAR_PROJECTION = new String[] {
		"_id",
		"name",
		"displayName",
		"timezone",
		"color"
	};

	private final static String[] ACCOUNT_PROJECTION = new String[] {
		"_sync_account"
	};

	private final static String[] REMINDER_PROJECTION = new String[] {
		"_id",
		"minutes",
	};

	/**
	 * get(String, Cursor) reads this projection by index (2 dtend, 3 dtstart, 5 duration, 6
	 * hasAlarm, 8 rrule, 13 calendar_id, 23 _sync_id and others), and check() reads 2, 3 and 8
	 * too; inserting or moving an entry shifts all later indices.
	 */
	private final static String[] EVENT_PROJECTION = new String[] {
		"_id",
		"originalEvent",
		"dtend",
		"dtstart",
		"visibility",
		"duration",
		"hasAlarm",
		"title",
		"rrule",
		"eventLocation",
		"eventTimezone",
		"timezone",
		"allDay",
		"calendar_id",
		"description",
		"hasExtendedProperties",
		"exrule",
		"lastDate",
		"eventStatus",
		"selected",
		"transparency",
		"rdate",
		"exdate",
		"_sync_id",
	};

	private final static String[] EVENT_EX_PROJECTION = new String[] {
		"originalInstanceTime",
	};

	/**
	 * Filled by decodeValues from the _event and _reminder sections, and read by set(String); add
	 * and set(String, byte[]) reset both before each decode.
	 */
	ContentValues m_event = null;
	ContentValues calendarCache = null;
	List<ContentValues> m_reminders = null;

	/**
	 * Logs every column of every row in the calendars, events and attendees tables, one separator
	 * line after each row.
	 */
	void test() {
        Cursor _c = m_server.mContext.getContentResolver().query(CALENDARS_URI, null, null, null, null);
        while (_c.moveToNext()) {
        	for(String col:_c.getColumnNames()) {
        		Log.d("syncmate", col + "=" + _c.getString(_c.getColumnIndex(col)) + "; ");
        	}
        	Log.d("syncmate", "---------------------------------");
        }
        _c.close();

        _c = m_server.mContext.getContentResolver().query(EVENTS_URI, null, null, null, null);
        while (_c.moveToNext()) {
        	for(String col:_c.getColumnNames()) {
        		Log.d("syncmate", col + "=" + _c.getString(_c.getColumnIndex(col)) + "; ");
        	}
        	Log.d("syncmate", "---------------------------------");
        }
        _c.close();

        _c = m_server.mContext.getContentResolver().query(ATTENDEES_URI, null, null, null, null);
        while (_c.moveToNext()) {
        	for(String col:_c.getColumnNames()) {
        		Log.d("syncmate", col + "=" + _c.getString(_c.getColumnIndex(col)) + "; ");
        	}
        	Log.d("syncmate", "---------------------------------");
        }
        _c.close();
	}

	CalendarApi(SyncMateService mServer) {
		super(mServer);

		// The provider authority depends on the API level flag; the four table URIs are all built
		// from it below.
		if (SyncMateService.mApi8Available) {
			MAIN_URI = Uri.parse("content://com.android.calendar");
		} else {
			MAIN_URI = Uri.parse("content://calendar");
		}
		EVENTS_URI = Uri.withAppendedPath(MAIN_URI, "events");
		CALENDARS_URI = Uri.withAppendedPath(MAIN_URI, "calendars");
		REMINDERS_URI = Uri.withAppendedPath(MAIN_URI, "reminders");
		ATTENDEES_URI = Uri.withAppendedPath(MAIN_URI, "attendees");

        AccountManager am = AccountManager.get(mServer);
    	Account[] accounts = am.getAccountsByType("us.velvivan.android.syncmate");
    	// The local sync account is created only when no account of this type exists yet.
    	if (accounts!=null && accounts.length>0) return;
		
		Account account = new Account("local@device-sync.example", "us.velvivan.android.syncmate");
		AccountManager.get(mServer).addAccountExplicitly(account, null, null);
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, "local@device-sync.example");
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "us.velvivan.android.syncmate");
	}
	
	/**
	 * Looks up a calendar by matching the title against either name or displayName and takes the
	 * first row's _id. If none matches, it creates a local calendar on API 8 and later and returns
	 * the new id; below API 8 it returns 0, which set(String) treats as failure.
	 */
	public Long getCalendarId(String calendarTitle) {
        long calendarId = 0;
        Cursor c = null;
        try {
        	c = m_server.mContext.getContentResolver().query(CALENDARS_URI,
        		CALENDAR_PROJECTION,
        		"name=? OR displayName=?",
        		new String[] { calendarTitle , calendarTitle },
        		null);
        	if (c != null && c.moveToFirst()) calendarId = c.getLong(0);
        } finally {
            if (c != null) c.close();
        }
        if (calendarId == 0) {
        	ContentValues values = new ContentValues();
        	if (!SyncMateService.mApi8Available) return calendarId;
        	values.put("_sync_account", "local@device-sync.example");
        	values.put("_sync_account_type", "us.velvivan.android.syncmate");
            values.put("name", calendarTitle);
            values.put("displayName", calendarTitle);
            values.put("sync_events", 1);
            // hidden and url are only written below API 11.
            if (!SyncMateService.mApi11Available)
            	values.put("hidden", 0);
            values.put("color", 0xFF2952A3);
            values.put("access_level", 700);
            values.put("selected", 1);
            if (!SyncMateService.mApi11Available)
            	values.put("url", "http://calendar-sync.example");
            if (!SyncMateService.mApi8Available) return calendarId;
            values.put("ownerAccount", "local@device-sync.example");
            values.put("timezone", TimeZone.getDefault().getID());

            Uri newCal = m_server.mContext.getContentResolver().insert(CALENDARS_URI, values);
            calendarId = ContentUris.parseId(newCal);
		}
		return calendarId;
	}

	/**
	 * Returns the calendar's _sync_account, or null when no row has that id; set(String) uses it
	 * as the organizer and attendee email on API 11.
	 */
	public String getCalendarAccount(Long calendarId) {
		String res = null;

		Cursor c = m_server.mContext.getContentResolver().query(
			CALENDARS_URI,
			ACCOUNT_PROJECTION,
			"_id=" + calendarId.toString(),
			null,
			null);
    	try {
        	if (c != null && c.moveToFirst()) res = c.getString(0);
        } finally {
            if (c != null) c.close();
        }
    	return res;
	}

	/**
	 * Prefers the name column and falls back to displayName when name is null. A found title is
	 * cached under the calendar id string, so get(String, Cursor) reuses it for later events in
	 * the same calendar.
	 */
	public String getCalendarTitle(String calendarId) {
		String res = null;

		Cursor c = m_server.mContext.getContentResolver().query(
			Uri.withAppendedPath(CALENDARS_URI, calendarId),
			CALENDAR_PROJECTION,
			null,
			null,
			null);
    	try {
        	if (c != null && c.moveToFirst())
        		if (c.isNull(1)) res = c.getString(2);
        		else res = c.getString(1);
        } finally {
            if (c != null) c.close();
        }
    	if (res!=null) calendarCache.put(calendarId, res);
    	return res;
	}

	/**
	 * Serializes the row the cursor is on into four kinds of sections, each closed by
	 * writeStreamEnd: the event, one per reminder, one per exception, then a system section with
	 * _id and the calendar title. Any exception is logged and null is returned.
	 */
	public byte[] get(String objectId, Cursor c) {
	    ContentResolver cr = m_server.mContext.getContentResolver();

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(0);

			// Write event

			writeStream(out, C_event);
			writeStream(out, "_id", Long.parseLong(objectId));
			writeStream(out, "visibility", c.getLong(4));
			writeStream(out, "summary", c.getString(7));
			writeStream(out, "all day", c.getLong(12));
			writeStream(out, "location", c.getString(9));
			writeStream(out, "description", c.getString(14));
			writeStream(out, "rrule", c.getString(8));
			writeStream(out, "exrule", c.getString(16));
			writeStream(out, "dtstart", c.getLong(3));
			writeStream(out, "eventTimezone", c.getString(10));
			// A dtend of 0 means the end comes from the duration string. For example, with dtstart
			// 1,000,000 and a duration, dtend is written as Duration.addTo(1,000,000). With
			// neither column set, no dtend is written.
			if (c.getLong(2) == 0) {
				if (!c.isNull(5)) {
					Duration d = new Duration();
					d.parse(c.getString(5));
					writeStream(out, "dtend", d.addTo(c.getLong(3)));
				}
			} else {
				writeStream(out, "dtend", c.getLong(2));
			}

			writeStreamEnd(out);

			// Write reminders

			if (c.getLong(6) == 1) {
	        	Cursor rc = cr.query(
	        		REMINDERS_URI, 
	        		REMINDER_PROJECTION,
	        		"method = 1 AND event_id=" + objectId,
	        		null,
	        		null);
	        	if (rc != null)
		        	try {
			            while(rc.moveToNext()) {
			    			writeStream(out, C_reminder);
			    			writeStream(out, "minutes", rc.getLong(1));
			    			writeStream(out, "_id", rc.getLong(0));
			    			writeStreamEnd(out);
			            }
		            } finally {
		                rc.close();
		            }
			}

			// Write exclusions

			if (!TextUtils.isEmpty(c.getString(8)) && !TextUtils.isEmpty(c.getString(23))) {
	        	Cursor ec = cr.query(EVENTS_URI, EVENT_EX_PROJECTION, "originalEvent=?", new String[] {c.getString(23)}, null);
	        	if (ec != null)
		        	try {
			            while(ec.moveToNext()) {
			    			writeStream(out, C_exception);
			    			writeStream(out, "dtstart", ec.getLong(0));
			    			writeStreamEnd(out);
			            }
		            } finally {
		                ec.close();
		            }
			}

			// Write System
			
			writeStream(out, "_id", Long.parseLong(objectId));
			// calendarCache is looked up first; on a miss, getCalendarTitle queries the provider
			// and adds the title to the cache.
			String tmpName = calendarCache.getAsString(c.getString(13));
			if (tmpName != null) {
				writeStream(out, "calendar", tmpName);
			} else {
			    writeStream(out, "calendar", getCalendarTitle(c.getString(13)));
			}
			writeStreamEnd(out);

			return out.toByteArray();
		} catch (Exception ex) {
			Log.e("syncmate", "get event failed", ex);
		}
		return null;
	}
	
	@Override
	public byte[] getGroups() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(0);
        Cursor c = m_server.mContext.getContentResolver().query(CALENDARS_URI, CALENDAR_PROJECTION, null, null, null);
        try {
        	if (c != null)
        		while (c.moveToNext()) {
        			writeStream(out, "_group");
        			writeStream(out, "value", c.getString(1));
        			writeStreamEnd(out);
        		}
        } finally {
            if (c != null) c.close();
        }
        writeStreamEnd(out);
        return out.toByteArray();
	}

	@Override
	public byte[] get(String objectId) {
	    ContentResolver cr = m_server.mContext.getContentResolver();

		try {
			Cursor c = cr.query(Uri.withAppendedPath(EVENTS_URI, objectId), EVENT_PROJECTION,  null, null, null);
			if (c != null && c.getCount() != 0) {
				c.moveToFirst();
				m_str = get(objectId, c);
				c.close();
				return m_str;
			}
			if (c != null) c.close();
		} catch (Exception ex) {
			Log.e("syncmate", "get event failed", ex);
		}
		return null;
	}

	@Override
	public Boolean deleteAll() {
		super.deleteAll();
        ContentResolver cr = m_server.mContext.getContentResolver();
        Cursor ac = cr.query(EVENTS_URI, EVENT_PROJECTION, SyncMateService.mApi8Available?"deleted!=1":null, null, null);
        List<String> idToDel = new ArrayList<>();
        while (ac.moveToNext()) {
			idToDel.add(ac.getString(0));
		}
        if (ac != null) ac.close();
        for(String id:idToDel) {
        	cr.delete(Uri.withAppendedPath(EVENTS_URI, id), null, null);
        }
		return true;
	}

	@Override
	public Boolean delete(String objectId) {
		super.delete(objectId);
		return m_server.mContext.getContentResolver().delete(Uri.withAppendedPath(EVENTS_URI, objectId), null, null) == 1;
	}

	@Override
	public byte[] check() {
		super.check();
		// 0xFFFF means no date limit
		final long weekbeforems = weekbefore != 0xFFFF ? System.currentTimeMillis() - (weekbefore*7*day) : 0;
		final long weekafterms = weekafter != 0xFFFF ? System.currentTimeMillis() + (weekafter*7*day) : 0;

		try {
	        // A fresh cache on each pass makes calendar titles be read again from the provider.
	        calendarCache = new ContentValues();

			// outn, outc and outd collect the ids of new, changed and deleted events; out receives
			// them as count-prefixed blocks at the end.
			ByteArrayOutputStream out = new ByteArrayOutputStream(0);
			ByteArrayOutputStream outn = new ByteArrayOutputStream(0);
			ByteArrayOutputStream outc = new ByteArrayOutputStream(0);
			ByteArrayOutputStream outd = new ByteArrayOutputStream(0);

			// select history
			List<Long> historyId = new ArrayList<Long>();
			// historyId and historyHash are parallel lists, so the index from indexOf on one finds
			// the stored hash in the other.
			List<Long> historyHash = new ArrayList<Long>();
			Cursor hc = m_server.syncmate_db.rawQuery("select element_id,hash from history where client="+m_server.current_client_id+" and provider="+provider_id, null);
			while (hc.moveToNext()) {
				historyId.add(hc.getLong(0));
				historyHash.add(hc.getLong(1));
			}
			hc.close();

			List<Long> currentId = new ArrayList<Long>();

			// select current
	        ContentResolver cr = m_server.mContext.getContentResolver();
	        Cursor c = cr.query(EVENTS_URI, EVENT_PROJECTION, SyncMateService.mApi8Available?"deleted<>1":null, null, null);
	        if (c != null)
		        try {
		        	while (c.moveToNext()) {
			        	long hash;
			        	String id = c.getString(0);
			        	long lid = c.getLong(0);

			        	byte[] ev = get(id, c);
			        	hash = checkSum(ev);
			        	// Events whose checksum is 0 are left out of currentId too, so one already
			        	// in history is reported as deleted below.
			        	if (hash == 0) continue;
			        	currentId.add(lid);
		        		int i = historyId.indexOf(lid);
		        		if (i == -1) {
		        			// The window filter applies only to events not in history. Past
		        			// non-recurring events ending before the window and events starting
		        			// after it are skipped. They stay in currentId, so they are not
		        			// reported as deleted.
		        			if ((weekbefore != 0xFFFF) && TextUtils.isEmpty(c.getString(8))
		        				&& (c.getLong(2)<weekbeforems)) continue;
		        			if ((weekafter != 0xFFFF) && (c.getLong(3)>weekafterms)) continue;
		        			records_add.put(id, hash);
		        			writeStream(outn, lid);
		        		} else {
		        			if (hash != historyHash.get(i)) {
		        				records_change.put(id, hash);
		        				writeStream(outc, lid);
		        			}
		        		}
		        	}
		        } finally {
		            c.close();
		        }
			// find deleted
			for (Long eid:historyId) {
				if (!currentId.contains(eid)) {
					records_del.add(eid.toString());
					writeStream(outd, eid.longValue());
				}
			}

	        byte[] t = outn.toByteArray();
			// The count is the byte length divided by 8, since each id is taken as 8 bytes. It is
			// written as a short ahead of the ids, in the order added, changed, deleted.
			writeStream(out, (short)(t.length/8));
			if (t.length>0) out.write(t);
			t = outc.toByteArray();
			writeStream(out, (short)(t.length/8));
			if (t.length>0) out.write(t);
			t = outd.toByteArray();
			writeStream(out, (short)(t.length/8));
			if (t.length>0) out.write(t);
				
			return out.toByteArray();
		} catch (Exception ex) {
			Log.e("syncmate", "check events failed", ex);
		}
		return null;
	}

	/**
	 * Reads name/value pairs until a zero short length. Each name is a short length plus bytes; a
	 * value is an int length plus bytes, stored as a String. A name of _event or _reminder instead
	 * starts a nested section, decoded recursively into m_event or appended to m_reminders. For
	 * example, short 5, "rrule", int 12, then 12 bytes, puts rrule with a 12-byte value. The
	 * caller must set little-endian order.
	 */
	public ContentValues decodeValues(ByteBuffer bf) {
		String tmp;
		short len;
		ContentValues cv = new ContentValues();
		int len2;

		while((len=bf.getShort())!=0){
			tmp = new String(bf.array(), bf.position(), len);
			bf.position(bf.position() + len);

			if (tmp.equalsIgnoreCase(C_event)) {
				if (m_event == null) m_event = new ContentValues();
				m_event = decodeValues(bf);
			} else if (tmp.equalsIgnoreCase(C_reminder)) {
				if (m_reminders == null) m_reminders = new ArrayList<ContentValues>();
				m_reminders.add(decodeValues(bf));
			} else {
				len2=bf.getInt();
				cv.put(tmp, new String(bf.array(), bf.position(), len2));
				bf.position(bf.position() + len2);
			}
		}
		return cv;
	}
	
	/**
	 * Maps decoded fields to event columns. On update (objectId not null), fields that are absent
	 * are cleared to null or 0 so old values do not survive; on insert they are left out. Returns
	 * the event id, or null when the calendar cannot be resolved.
	 */
	private Long set(String objectId) {
        ContentResolver cr = m_server.mContext.getContentResolver();

		ContentValues cv = new ContentValues();
		Long calendarId = getCalendarId(m_event.getAsString("calendar"));
		if (calendarId==null || calendarId==0) return null;
        cv.put("calendar_id", calendarId);
		if (m_event.getAsString("summary") != null)
			cv.put("title", m_event.getAsString("summary"));
		else if (objectId != null)
			cv.putNull("title");
		if (m_event.getAsLong("all day") != null)
			cv.put("allDay", m_event.getAsLong("all day"));
		else if (objectId != null)
			cv.put("allDay", 0L);
		if (m_event.getAsString("location") != null)
			cv.put("eventLocation", m_event.getAsString("location"));
		else if (objectId != null)
			cv.putNull("eventLocation");
		if (m_event.getAsString("eventTimezone") != null)
			cv.put("eventTimezone", m_event.getAsString("eventTimezone"));
		else cv.put("eventTimezone", "UTC");
		if (m_event.getAsString("description") != null)
			cv.put("description", m_event.getAsString("description"));
		else if (objectId != null)
			cv.putNull("description");
		if (m_event.getAsString("rrule") != null)
			cv.put("rrule", m_event.getAsString("rrule"));
		else if (objectId != null)
			cv.putNull("rrule");
		cv.put("dtstart", m_event.getAsLong("start date"));
		// Recurring events store a duration instead of dtend. For example, a start date of
		// 1,000,000 and an end date of 4,600,000 give Duration.fromLong(3,600,000).
		if (m_event.getAsString("rrule") == null) cv.put("dtend", m_event.getAsLong("end date"));
		else {
			Duration d = new Duration();
			d.fromLong(m_event.getAsLong("end date")-m_event.getAsLong("start date"));
			cv.put("duration", d.make());
		}

		cv.put("hasAlarm", ((m_reminders!=null)&&(m_reminders.size()>0))?1:0);

		Long id;
		// New events also get an attendee row for the device user. On API 11 its email is the
		// calendar's sync account, and any attendees already under the new id are deleted first.
		if (objectId == null) {
			cv.put("hasAttendeeData", 1);
			String eo = null;
			if (!SyncMateService.mApi11Available) {
				cv.put("selfAttendeeStatus", 0);
			} else {
				cv.put("selfAttendeeStatus", 1);
				cv.put("guestsCanInviteOthers", 1);
				eo = getCalendarAccount(calendarId);
				cv.put("organizer", eo);
				cv.put("eventStatus", 0);
			}
			id = ContentUris.parseId(cr.insert(EVENTS_URI, cv));

			ContentValues insert = new ContentValues();
			if (SyncMateService.mApi11Available) {
				cr.delete(ATTENDEES_URI, "event_id=" + id, null);
				insert.put("attendeeEmail", eo);
				insert.put("attendeeStatus", 1);
			} else {
				insert.put("attendeeEmail", "local@device-sync.example");
				insert.put("attendeeStatus", 0);
			}
			insert.put("attendeeType", 0);
			insert.put("event_id", id);
			insert.put("attendeeRelationship", 2);
			cr.insert(ATTENDEES_URI, insert);
		}
		else {
			id = Long.parseLong(objectId);
			cr.update(Uri.withAppendedPath(EVENTS_URI, objectId), cv, null, null);
		}

        // Existing method 1 reminders are replaced entirely by the decoded ones. Minutes are
        // triggerduration divided by -60; for example, -900 becomes 15.
        if (objectId != null)
        	cr.delete(REMINDERS_URI, "method = 1 AND event_id=" + objectId, null);
        else cr.delete(REMINDERS_URI, "method = 1 AND event_id=" + id, null);
        if (m_reminders != null)
        	for (ContentValues r:m_reminders) {
        		ContentValues rv = new ContentValues();
        		rv.put("method", 1);
        		rv.put("event_id", id);
        		rv.put("minutes", r.getAsLong("triggerduration")/-60);
        		cr.insert(REMINDERS_URI, rv);
        	}

		return id;
	}

	@Override
	public Boolean set(String objectId, byte[] inObj) {
		m_event = null;
		m_reminders = null;

		ByteBuffer bb=ByteBuffer.wrap(inObj);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		ContentValues cv = decodeValues(bb);
		if ((m_event == null) || (m_event.size()==0)) return false;
		m_event.put("calendar", cv.getAsString("calendar"));

		if (set(objectId) != null) {
			updateHistory(objectId, checkSum(get(objectId)));
			return true;
		} else return false;
	}

	@Override
	public Long add(byte[] inObj) {
		m_event = null;
		m_reminders = null;

		ByteBuffer bb=ByteBuffer.wrap(inObj);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		ContentValues cv = decodeValues(bb);
		if ((m_event == null) || (m_event.size()==0)) return null;
		m_event.put("calendar", cv.getAsString("calendar"));

		Long id = set(null);
		if (id != null) {
			addHistory(id.toString(), checkSum(get(id.toString())));
			return id;
		} else return null;
	}
}
