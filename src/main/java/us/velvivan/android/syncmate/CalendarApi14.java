/*
 * Bridges the Android calendar provider and a length-prefixed binary sync stream. It serializes
 * events, including their alert reminders, the start times of their exception instances, and their
 * calendar name and colour, into byte records. check() compares the current events against the
 * history table and reports which ones were added, changed or removed; it also creates
 * calendarCache, which get(id, cursor) reads and fills. Incoming records enter through set(id,
 * data) or add(data). These reset m_event, m_reminders and m_exceptions, let decodeValues fill
 * them, then call the private set(String), which writes the event and its reminders before the
 * history checksum is refreshed.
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
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CalendarApi14 extends ProviderApi {
	/**
	 * 86,400,000 ms; check() multiplies it by 7 and a week count, so a count of 2 gives
	 * 1,209,600,000 ms.
	 */
	private static final long MILLISEC_IN_DAY = 24L * 3600L * 1000L;

	/**
	 * Callers read these columns by position: 0 is the id, 1 the name, 2 the display name and 4
	 * the colour, so the order must not change.
	 */
	private final static String[] CALENDAR_PROJECTION = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.NAME,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
		CalendarContract.Calendars.CALENDAR_TIME_ZONE,
		CalendarContract.Calendars.CALENDAR_COLOR
	};
	
	private static final String[] ACCOUNT_PROJECTION = new String[] {
		CalendarContract.Calendars.ACCOUNT_NAME
	};

	/**
	 * The three tags below mark nested sections: get writes them and decodeValues recognises them,
	 * case-insensitively, to route each section to m_event, m_reminders or m_exceptions.
	 */
	private static final String C_event = "_event";
	private static final String C_exception = "_exception";
	private static final String C_reminder = "_reminder";
	private final static String[] REMINDER_PROJECTION = new String[] {
		CalendarContract.Reminders._ID,
		CalendarContract.Reminders.MINUTES,
	};
	/**
	 * get(id, cursor) and check() read this cursor by index (2 DTEND, 3 DTSTART, 5 DURATION, 6
	 * HAS_ALARM, 7 TITLE, 8 RRULE, 9 location, 10/11 time zones, 12 ALL_DAY, 13 CALENDAR_ID, 14
	 * DESCRIPTION, 16 EXRULE), so inserting or reordering entries shifts every reader.
	 */
	private final static String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.ORIGINAL_ID,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events._ID,
		CalendarContract.Events.DURATION,
		CalendarContract.Events.HAS_ALARM,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.EVENT_END_TIMEZONE,
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.HAS_EXTENDED_PROPERTIES,
		CalendarContract.Events.EXRULE,
		CalendarContract.Events.LAST_DATE,
		CalendarContract.Events.STATUS,
		CalendarContract.Events._ID,
		CalendarContract.Events._ID,
		CalendarContract.Events.RDATE,
		CalendarContract.Events.EXDATE,
	};
	/**
	 * Read at index 0 for each exception row, to send the original instance time of a recurring
	 * event.
	 */
	private final static String[] EVENT_EX_PROJECTION = new String[] {
		CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
	};
    /**
     * Decode state shared between decodeValues and the private set(String); set(id, data) and
     * add(data) null all three before each decode so nothing leaks from a previous record.
     */
    ContentValues m_event = null;
    /**
     * Maps a calendar id to its title, and the id plus "color" to its colour; check() replaces it
     * at the start of each pass, and getCalendarTitle writes into it, so it must exist before
     * get(id, cursor) runs.
     */
    ContentValues calendarCache = null;
    List<ContentValues> m_reminders = null;
    List<ContentValues> m_exceptions = null;

	private final Uri EVENTS_URI = Events.CONTENT_URI;
	private final Uri CALENDARS_URI = Calendars.CONTENT_URI;
	private final Uri REMINDERS_URI = Reminders.CONTENT_URI;
	private final Uri ATTENDEES_URI = Attendees.CONTENT_URI;

	/**
	 * Registers the app's own local account on first construction; the calendars that
	 * getCalendarId creates belong to that account.
	 */
	CalendarApi14(SyncMateService server) {
		super(server);

		AccountManager am=AccountManager.get(server);
		Account[] accounts = am.getAccountsByType("us.velvivan.android.syncmate");
		// If an account of this type already exists, return early so repeated construction never
		// adds a second one.
		if(accounts!=null && accounts.length>0) return;

    	Account account = new Account("local@account.example", "us.velvivan.android.syncmate");          
   		am = AccountManager.get(server);
   		am.addAccountExplicitly(account, null, null);

   		Intent in=new Intent();
   		in.putExtra(AccountManager.KEY_ACCOUNT_NAME, "local@account.example");
   		in.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "us.velvivan.android.syncmate");
	}
	
	@SuppressWarnings("unused")
	void test() {
		Cursor cur = m_server.mContext.getContentResolver().query(CALENDARS_URI, null, null, null, null);
		while(cur.moveToNext()) {
			String[] colnames = cur.getColumnNames();
			for(String s : colnames) Log.d("syncmate", s + "=" + cur.getString(cur.getColumnIndex(s)) + "; ");
			Log.d("syncmate", "---------------------------------");
		}
		cur.close();

		cur = m_server.mContext.getContentResolver().query(EVENTS_URI, null, null, null, null);
		while(cur.moveToNext()) {
			String[] colnames = cur.getColumnNames();
			for(String s : colnames) Log.d("syncmate", s + "=" + cur.getString(cur.getColumnIndex(s)) + "; ");
			Log.d("syncmate", "---------------------------------");
		}
		cur.close();

		cur = m_server.mContext.getContentResolver().query(ATTENDEES_URI, null, null, null, null);
		while(cur.moveToNext()) {
			String[] colnames = cur.getColumnNames();
			for(String s : colnames) Log.d("syncmate", s + "=" + cur.getString(cur.getColumnIndex(s)) + "; ");
			Log.d("syncmate", "---------------------------------");
		}
		cur.close();
	}
    
    /**
     * Returns the id of the first calendar whose NAME or display name equals title, and copies
     * that calendar's colour into color when a wrapper is given. When no calendar matches, it
     * creates one under the local account and returns the new id.
     */
    public Long getCalendarId(String title, Wrapper<Long>color) {
    	Long calendarId = 0L;
        Cursor result = m_server.mContext.getContentResolver().query(CALENDARS_URI, CALENDAR_PROJECTION, CalendarContract.Calendars.NAME + "=? OR " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?", new String[] {title, title}, null);
    	if(result != null) {
			try {
			    if (result.moveToFirst()) {
					calendarId = result.getLong(0);
			    	if(color != null) color.setValue(result.getLong(4));
				}
			} finally {
			    result.close();
			}
    	}
	    
	    // calendarId stays 0 only when the query returned no row, which is the signal to create
	    // the calendar.
	    if(calendarId == 0L) {
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Calendars.ACCOUNT_NAME,"local@account.example");
			values.put(CalendarContract.Calendars.ACCOUNT_TYPE,"us.velvivan.android.syncmate");
			values.put(CalendarContract.Calendars.NAME, title);
			values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, title);
			values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
			values.put(CalendarContract.Calendars.VISIBLE, 1);
			// The incoming long colour is narrowed to int; without a wrapper, the fixed default
			// 0x2952A3 is used.
			if(color != null) values.put(CalendarContract.Calendars.CALENDAR_COLOR, color.getValue().intValue());
			else values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0x2952A3);
			// 700 equals Calendars.CAL_ACCESS_OWNER, giving the local account full control of the
			// new calendar.
			values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,700);
			values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "local@account.example"); 
			values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
	
			Uri calUri = CALENDARS_URI;
			// The provider accepts calendar inserts only from a sync adapter, so the URI carries
			// CALLER_IS_SYNCADAPTER plus the owning account name and type.
			calUri = calUri.buildUpon()
			    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local@account.example")
			    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "us.velvivan.android.syncmate")
			    .build();
	
			Uri l_uri = m_server.mContext.getContentResolver().insert(calUri, values);
			calendarId = ContentUris.parseId(l_uri);
	    }
	    
	    return calendarId;
    }
    
    /**
     * Returns the ACCOUNT_NAME of the calendar with this id, or null if no row matches;
     * set(String) uses it as the organizer of new events.
     */
    public String getCalendarAccount(Long cal_id) {
    	String account = null;
        Cursor result = m_server.mContext.getContentResolver().query(CALENDARS_URI, ACCOUNT_PROJECTION, CalendarContract.Calendars._ID + "=" + cal_id.toString(), null, null);
    	if(result != null) {
			try {
			    if (result.moveToFirst()) {
					account = result.getString(0);
				}
			} finally {
			    result.close();
			}
    	}
    	return account;
    }

    /**
     * Looks the calendar up by its id URI and prefers NAME, falling back to the display name when
     * NAME is null. A found title, and the colour when a wrapper is given, is stored in
     * calendarCache so later events in the same calendar skip the query.
     */
    public String getCalendarTitle(String cal_id, Wrapper<Long> color) {
        String title = null;
        Uri uri = Uri.withAppendedPath(CALENDARS_URI, cal_id);        
        Cursor result = m_server.mContext.getContentResolver().query(uri, CALENDAR_PROJECTION, null, null, null);
    	if(result != null) {
			try {
			    if (result.moveToFirst()) {
			    	if(result.isNull(1)) {
			    		title = result.getString(2);
			    	} else {
			    		title = result.getString(1);
			    	}
			    	if(result.isNull(4) == false && color != null) color.setValue(result.getLong(4));
			    }
			} finally {
			    result.close();
			}
    	}
        if(title != null) {
        	calendarCache.put(cal_id, title);
        	// The wrapper's value is cached even when the colour column was null, so a null colour
        	// is remembered as well.
        	if(color != null) calendarCache.put(cal_id+"color", color.getValue());
        }
        return title;
    }
    
    /**
     * Serializes the event under the cursor's current row, which must use EVENT_PROJECTION. The
     * record holds an "_event" section, then a section for each alert reminder, then a section for
     * each exception instance, then top-level _id, calendar and calendarcolor fields, then the
     * closing end marker. Any exception is logged and yields null.
     */
    public byte[] get(String id, Cursor c) {
		ContentResolver cr = m_server.mContext.getContentResolver();
		try {
	    	ByteArrayOutputStream os=new ByteArrayOutputStream(0);
	    	writeStream(os,C_event);
	    	writeStream(os,"_id",Long.parseLong(id));
	    	writeStream(os,"summary",c.getString(7));
	    	writeStream(os,"all day",c.getLong(12));
	    	writeStream(os,"location",c.getString(9));
	    	writeStream(os,"description",c.getString(14));
	    	writeStream(os,"rrule",c.getString(8));
	    	writeStream(os,"exrule",c.getString(16));
	    	writeStream(os,"dtstart",c.getLong(3));
	    	writeStream(os,"eventTimezone",c.getString(10));
	    	writeStream(os,"endTimezone",c.getString(11));
	    	// A stored non-zero DTEND wins. Otherwise the parsed DURATION is added to DTSTART. An
	    	// event with neither gets no dtend field.
	    	if(!c.isNull(2) && c.getLong(2) != 0) {
	    		writeStream(os,"dtend",c.getLong(2));
	    	} else if(!c.isNull(5)) {
	    		Duration d = new Duration();
	    		d.parse(c.getString(5));
	    		writeStream(os, "dtend", d.addTo(c.getLong(3)));
	    	}
	    	writeStreamEnd(os);
	    	// Reminders are queried only when HAS_ALARM is 1, and only those with the alert
	    	// method, so other reminder methods never reach the stream.
	    	if(c.getLong(6) == 1L) {
	    		Cursor rem = cr.query(REMINDERS_URI, REMINDER_PROJECTION, Reminders.METHOD + "=" + Reminders.METHOD_ALERT + " AND " + Reminders.EVENT_ID + "=" + id, null, null);
	    		if(rem != null) {
	    			try {
	    		    	while(rem.moveToNext()) {
	    		    		writeStream(os, C_reminder);
	    		    		writeStream(os, Reminders.MINUTES, rem.getLong(1));
	    		    		writeStream(os, "_id", rem.getLong(0));
	    		    		writeStreamEnd(os);
	    		    	}
	    			} finally {
	    		    	rem.close();
	    			}
	    		}
	    	}
	    	// Only events with a non-empty RRULE have exceptions. These are the rows whose
	    	// ORIGINAL_ID is this event's id, and only their original instance time is sent, under
	    	// the name "dtstart".
	    	if(c.isNull(8) == false && !TextUtils.isEmpty(c.getString(8))) {
	    		 Cursor evx = cr.query(EVENTS_URI, EVENT_EX_PROJECTION, CalendarContract.Events.ORIGINAL_ID + "=?", new String[] {id}, null);
	    		 if(evx != null) {
	    			try {
	    		    	while(evx.moveToNext()) {
	    		    		writeStream(os, C_exception);
	    		    		writeStream(os, "dtstart", evx.getLong(0));
	    		    		writeStreamEnd(os);
	    		    	}
	    			} finally {
	    		    	evx.close();
	    			}
	    		 }
	    	}
	    	writeStream(os,"_id",Long.parseLong(id));
	    	Wrapper<Long> color = new Wrapper<Long>(0L);
	    	// The colour from the cache may be null. When the name is not cached, getCalendarTitle
	    	// queries the provider, fills the cache and may set the colour. calendarcolor is left
	    	// out only when neither source supplies a colour.
	    	String cal_name = calendarCache.getAsString(c.getString(13));
	    	color.setValue(calendarCache.getAsLong(c.getString(13)+"color"));
	    	if(cal_name != null) writeStream(os,"calendar",cal_name);
	    	else writeStream(os,"calendar",getCalendarTitle(c.getString(13),color));
	    	if(color.getValue() != null) {
	    		writeStream(os,"calendarcolor",color.getValue().longValue());
	    	}
	    	writeStreamEnd(os);
	    	return os.toByteArray();
		} catch (Exception e) {
			Log.e("syncmate", "get event failed", e);
			return null;
		}
    }

    /**
     * Emits one "_group" section per calendar carrying its NAME, then a closing end marker.
     */
    @Override
    public byte[] getGroups() {
    	ByteArrayOutputStream os=new ByteArrayOutputStream(0);
        Cursor result = m_server.mContext.getContentResolver().query(CALENDARS_URI, CALENDAR_PROJECTION, null, null, null);
    	if(result != null) {
    		try {
    	    	while(result.moveToNext()) {
    	    		writeStream(os, "_group");
    	    		writeStream(os, "value", result.getString(1));
    	    		writeStreamEnd(os);
    	    	}
    		} finally {
    	    	result.close();
    		}
    	}
    	writeStreamEnd(os);
    	return os.toByteArray();
    }
    
    /**
     * Fetches a single event by its id URI and serializes it through get(id, cursor); returns null
     * when the event does not exist. The result is also kept in m_str.
     */
    public byte[] get(String id) {
		ContentResolver cr = m_server.mContext.getContentResolver();
		try {
	        Uri uri = Uri.withAppendedPath(EVENTS_URI, id);
	        Cursor c = cr.query(uri, EVENT_PROJECTION, null, null, null);
	        if(c == null) return null;
	        if(c.getCount() == 0) { c.close(); return null; }
	        c.moveToFirst();
	        m_str = get(id, c);
	        c.close();
	        return m_str;
		} catch (Exception e) {
			Log.e("syncmate", "get event failed", e);
			return null;
		}
    }
    
	/**
	 * Collects every id first and deletes afterwards, so the cursor is fully read before any row
	 * is removed. When mApi8Available is set, rows already flagged DELETED are skipped.
	 */
	public Boolean deleteAll() {
		super.deleteAll();
        Cursor result = m_server.mContext.getContentResolver().query(EVENTS_URI, EVENT_PROJECTION, (SyncMateService.mApi8Available ? CalendarContract.Events.DELETED+"!="+1 : null), null, null);
        List<String> tmp = new ArrayList<String>();
        while(result.moveToNext()) {
        	tmp.add(result.getString(0));
        }
    	if(result!=null) result.close();
        for(String id : tmp) {
	    	Uri deleteUri = Uri.withAppendedPath(EVENTS_URI, id);
	    	m_server.mContext.getContentResolver().delete(deleteUri, null, null);
        }
    	return true;
	}

	public Boolean delete(String id) {
		super.delete(id);
		Uri deleteUri = Uri.withAppendedPath(EVENTS_URI, id);
    	// Reports success only when exactly one row was deleted; an unknown id gives false.
    	return m_server.mContext.getContentResolver().delete(deleteUri, null, null) == 1;
	}

	/**
	 * Builds the change report: three sections (added, changed, deleted), each a short count
	 * followed by 8-byte ids, judging by the division by 8. For example, three added ids give 24
	 * bytes and a count of 3. The matching ids and checksums also go into records_add,
	 * records_change and records_del.
	 */
	public byte[] check() {
		super.check();

		long timeminus = 0;
		long timeplus = 0;
		// 0xFFFF means there is no limit on that side; otherwise, for example, weekbefore 2 puts
		// timeminus 14 days before now.
		if(weekbefore != 0xFFFF) {
			timeminus = System.currentTimeMillis() - (MILLISEC_IN_DAY * 7L * weekbefore);
		}
		if(weekafter != 0xFFFF) {
			timeplus = System.currentTimeMillis() + (MILLISEC_IN_DAY * 7L * weekafter);
		}

		try{
			calendarCache = new ContentValues();
			ByteArrayOutputStream os=new ByteArrayOutputStream(0);
			ByteArrayOutputStream os_add=new ByteArrayOutputStream(0);
			ByteArrayOutputStream os_change=new ByteArrayOutputStream(0);
			ByteArrayOutputStream os_del=new ByteArrayOutputStream(0);
			List<Long> ids=new ArrayList<Long>();
			List<Long> ids_check=new ArrayList<Long>();
			List<Long> hash_check=new ArrayList<Long>();
			// Loads the ids and checksums recorded at the last sync for this client and provider;
			// the two lists stay index-aligned.
			Cursor c=m_server.syncmate_db.rawQuery("select element_id,hash from history where client="+m_server.current_client_id+" and "+"provider="+provider_id,null);
			while(c.moveToNext()) {
				ids_check.add(c.getLong(0));
				hash_check.add(c.getLong(1));
			}
			c.close();

	        Cursor result = m_server.mContext.getContentResolver().query(EVENTS_URI, EVENT_PROJECTION, (SyncMateService.mApi8Available ? CalendarContract.Events.DELETED+"<>"+1 : null), null, null);

	        while(result.moveToNext()) {
	        	String new_id = result.getString(0);
	        	long l = result.getLong(0);
	        	long cs=checkSum(get(new_id, result));
	        	// An event whose record checksums to 0 is skipped before it is added to ids. If it
	        	// is already in history, the deletion pass reports it as deleted.
	        	if(cs==0) continue;
	        	ids.add(l);
	        	int c_id=ids_check.indexOf(l);
	        	// The time window filters only events not yet in history: a non-recurring event
	        	// ending before timeminus, or any event starting after timeplus, is left out.
	        	// Because its id was already added to ids, it is not reported as deleted.
	        	if(c_id==-1) {
	        		if(weekbefore != 0xFFFF) {
	        			if(TextUtils.isEmpty(result.getString(8)) && result.getLong(2) < timeminus) continue;
	        		}
	        		if(weekafter != 0xFFFF) {
	        			if(result.getLong(3) > timeplus) continue;
	        		}
		    		records_add.put(new_id,cs);
		    		writeStream(os_add,l);
	        	} else if(cs!=hash_check.get(c_id)) {
		    		records_change.put(new_id,cs);
		    		writeStream(os_change,l);
	        	}
	        }
	        if(result!=null) result.close();

	        // Any history id that was not seen in this pass is reported as deleted.
	        for(Long id : ids_check) {
    			if(ids.contains(id)) continue;
    			records_del.add(id.toString());
	    		writeStream(os_del,id.longValue());
	        }

	    	byte[] t=os_add.toByteArray();
	    	writeStream(os,(short)(t.length/8));
	    	if(t.length>0) os.write(t);
	    	t=os_change.toByteArray();
	    	writeStream(os,(short)(t.length/8));
	    	if(t.length>0) os.write(t);
	    	t=os_del.toByteArray();
	    	writeStream(os,(short)(t.length/8));
	    	if(t.length>0) os.write(t);
	    	return os.toByteArray();
		} catch(Exception e) {
			Log.e("syncmate", "check events failed", e);
		}
		return null;
	}

	/**
	 * Reads fields until a zero length. Each field is a little-endian short name length and the
	 * name bytes, followed either by an int value length and the value bytes, or, for a section
	 * tag, a recursive decode of the nested fields up to their own terminator. For example, 7
	 * "summary" followed by 5 "Lunch" stores summary=Lunch. Values are kept as strings; getAsLong
	 * parses them later. Top-level fields such as calendar are returned.
	 */
	public ContentValues decodeValues(ByteBuffer bb) {
    	ContentValues cv=new ContentValues();
    	while(true) {
			short l=bb.getShort();
			if(l==0) break;
	    	String name=new String(bb.array(),bb.position(),l);
	    	bb.position(bb.position()+l);
	    	if(name.equalsIgnoreCase(C_event)) {
	    		// The recursive result replaces this object, so a later "_event" section
	    		// overwrites an earlier one.
	    		if(m_event == null) m_event = new ContentValues();
	    		m_event = decodeValues(bb);
	    		continue;
	    	} else if(name.equalsIgnoreCase(C_reminder)) {
	    		if(m_reminders == null) m_reminders = new ArrayList<ContentValues>();
	    		m_reminders.add(decodeValues(bb));
	    		continue;
	    	} else if(name.equalsIgnoreCase(C_exception)) {
	    		if(m_exceptions == null) m_exceptions = new ArrayList<ContentValues>();
	    		m_exceptions.add(decodeValues(bb));
	    		continue;
	    	}
	    	int len=bb.getInt();
	    	String value=new String(bb.array(),bb.position(),len);
	    	bb.position(bb.position()+len);
	    	cv.put(name,value);
    	}
    	return cv;
	}
	
	/**
	 * Writes m_event to the provider, inserting when id is null and updating otherwise; returns
	 * the event id, or null when no calendar id could be resolved. On update, fields missing from
	 * the record are cleared explicitly; on insert they are simply omitted.
	 */
	private Long set(String id) {
		ContentResolver cr = m_server.mContext.getContentResolver();
		ContentValues values = new ContentValues();
		// Passing a colour only when the record carries one lets getCalendarId fall back to its
		// default colour for a newly created calendar.
		Wrapper<Long> color = (m_event.getAsLong("calendarcolor") != null ? new Wrapper<Long>(m_event.getAsLong("calendarcolor")) : null);
		Long calendarId = getCalendarId(m_event.getAsString("calendar"), color);
		if(calendarId != null && calendarId != 0) {
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			if(m_event.getAsString("summary") != null) values.put(CalendarContract.Events.TITLE, m_event.getAsString("summary"));
			else if(id != null) values.putNull(CalendarContract.Events.TITLE);
			if(m_event.getAsLong("all day") != null) values.put(CalendarContract.Events.ALL_DAY, m_event.getAsLong("all day"));
			else if(id != null) values.put(CalendarContract.Events.ALL_DAY, 0L);
			if(m_event.getAsString("location") != null) values.put(CalendarContract.Events.EVENT_LOCATION, m_event.getAsString("location"));
			else if(id != null) values.putNull(CalendarContract.Events.EVENT_LOCATION);
			// Without a time zone in the record, both the start and end zones are set to UTC.
			if(m_event.getAsString("eventTimezone") != null) {
				values.put(CalendarContract.Events.EVENT_TIMEZONE, m_event.getAsString("eventTimezone"));
				values.put(CalendarContract.Events.EVENT_END_TIMEZONE, m_event.getAsString("eventTimezone"));
			} else {
				values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
				values.put(CalendarContract.Events.EVENT_END_TIMEZONE, "UTC");
			}
			if(m_event.getAsString("description") != null) values.put(CalendarContract.Events.DESCRIPTION, m_event.getAsString("description"));
			else if(id != null) values.putNull(CalendarContract.Events.DESCRIPTION);
			if(m_event.getAsString("exdate") != null) values.put(CalendarContract.Events.EXDATE, m_event.getAsString("exdate"));
			else if(id != null) values.putNull(CalendarContract.Events.EXDATE);
			if(m_event.getAsString("rrule") != null) values.put(CalendarContract.Events.RRULE, m_event.getAsString("rrule"));
			else if(id != null) values.putNull(CalendarContract.Events.RRULE);
			values.put(CalendarContract.Events.DTSTART, m_event.getAsLong("start date"));
			// Recurring events store a DURATION instead of DTEND. For example, a start of
			// 1,000,000 and an end of 4,600,000 give 3,600,000 ms for Duration.fromLong, and DTEND
			// and the end zone are nulled.
			if(m_event.getAsString("rrule") == null) {
				values.put(CalendarContract.Events.DTEND, m_event.getAsLong("end date"));
			} else {
				Duration dur = new Duration();
				dur.fromLong(m_event.getAsLong("end date") - m_event.getAsLong("start date"));
				values.put(CalendarContract.Events.DURATION, dur.make());
				values.putNull(CalendarContract.Events.DTEND);
				values.putNull(CalendarContract.Events.EVENT_END_TIMEZONE);
			}
			values.put(CalendarContract.Events.HAS_ALARM, (m_reminders != null && m_reminders.size() > 0 ? 1 : 0));

			Long l_id = 0L;
			if(id == null) {
				String account = getCalendarAccount(calendarId);
				// Below KitKat, a new event also gets an organizer attendee row for the calendar's
				// account, marked accepted; any existing attendees for the new id are cleared
				// first.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					values.put(Events.HAS_ATTENDEE_DATA, 1);
					values.put(Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
					values.put(Events.ORGANIZER, account);
					values.put(Events.STATUS, Events.STATUS_TENTATIVE);
					Uri l_uri = cr.insert(EVENTS_URI, values);
		        	l_id = ContentUris.parseId(l_uri);
		        	values = new ContentValues();
		        	cr.delete(ATTENDEES_URI, Attendees.EVENT_ID + "=" + l_id, null);
		        	values.put(Attendees.ATTENDEE_EMAIL, account);
		        	values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
		        	values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_NONE);
		        	values.put(Attendees.EVENT_ID, l_id);
		        	values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
		        	cr.insert(ATTENDEES_URI, values);
				} else {
					values.put(Events.SELF_ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
					values.put(Events.ORGANIZER, account);
					values.put(Events.STATUS, Events.STATUS_TENTATIVE);
					values.put(Events.GUESTS_CAN_INVITE_OTHERS, 1);
					values.put(Events.GUESTS_CAN_MODIFY, 1);
					Uri l_uri = cr.insert(EVENTS_URI, values);
		        	l_id = ContentUris.parseId(l_uri);
				}
			} else {
		    	l_id = Long.parseLong(id);
				Uri changeUri = Uri.withAppendedPath(EVENTS_URI, id);
				cr.update(changeUri, values, null, null);
			}
			// Existing alert reminders are removed so the incoming list replaces them; a record
			// without reminders leaves the event with no alert reminders.
			if(id != null) cr.delete(REMINDERS_URI, Reminders.METHOD + "=" + Reminders.METHOD_ALERT + " AND " + Reminders.EVENT_ID + "=" + id, null);
			else cr.delete(REMINDERS_URI, Reminders.METHOD + "=" + Reminders.METHOD_ALERT + " AND " + Reminders.EVENT_ID + "=" + l_id, null);
			if(m_reminders != null) {
				for(ContentValues ra : m_reminders) {
					values = new ContentValues();
					values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
					values.put(Reminders.EVENT_ID, l_id);
					// triggerduration is divided by -60, so -900 becomes 15 minutes.
					values.put(Reminders.MINUTES, ra.getAsLong("triggerduration")/-60L);
					cr.insert(REMINDERS_URI, values);
				}
			}
			return l_id;
		}
		return null;
	}
	
	/**
	 * Decodes an incoming record and updates event id. It succeeds only when an "_event" section
	 * was present and a calendar resolved; the history checksum is then recomputed from the event
	 * as re-read from the provider.
	 */
	public Boolean set(String id, byte[] data) {
		m_event = null;
		m_reminders = null;
		m_exceptions = null;
		ByteBuffer bb=ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		ContentValues f_event = decodeValues(bb);
		if(m_event != null && m_event.size() > 0) {
			// calendar and calendarcolor arrive as top-level fields, outside the event section, so
			// they are copied into m_event before it is written.
			m_event.put("calendar", f_event.getAsString("calendar"));
			if(f_event.getAsLong("calendarcolor") != null) m_event.put("calendarcolor", f_event.getAsLong("calendarcolor"));
			Long l_id = set(id);
			if(l_id != null) {
				updateHistory(id,checkSum(get(id)));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same flow as set(id, data) but always inserts. It returns the new id after adding a history
	 * row with its checksum, or null when nothing was inserted.
	 */
	public Long add(byte[] data) {
		m_event = null;
		m_reminders = null;
		m_exceptions = null;
		ByteBuffer bb=ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(0);
		ContentValues f_event = decodeValues(bb);
		if(m_event != null && m_event.size() > 0) {
			m_event.put("calendar", f_event.getAsString("calendar"));
			if(f_event.getAsLong("calendarcolor") != null) m_event.put("calendarcolor", f_event.getAsLong("calendarcolor"));
			Long l_id = set(null);
			if(l_id != null) {
				addHistory(l_id.toString(),checkSum(get(l_id.toString())));
				return l_id;
			}
		}
		return null;
	}
}
