package us.velvivan.android.syncmate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class CalendarApi3 extends ProviderApi {
	private static final String C_event = "_event"; //$NON-NLS-1$
	private static final String C_exception = "_exception"; //$NON-NLS-1$
	private static final String C_reminder = "_reminder"; //$NON-NLS-1$

	private final Uri	    MAIN_URI		= Uri.parse("content://calendar");				//$NON-NLS-1$
	private final Uri EVENTS_URI = Uri.withAppendedPath(MAIN_URI, "events"); //$NON-NLS-1$
	private final Uri CALENDARS_URI = Uri.withAppendedPath(MAIN_URI, "calendars"); //$NON-NLS-1$
	private final Uri REMINDERS_URI = Uri.withAppendedPath(MAIN_URI, "reminders"); //$NON-NLS-1$

	/*
	 * Projection array of columns we are interested in
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
		"_id", //$NON-NLS-1$
		"name", //$NON-NLS-1$
		"displayName", //$NON-NLS-1$
		"timezone", //$NON-NLS-1$
	};
	private static final String[] REMINDER_PROJECTION = new String[] {
		"_id", //$NON-NLS-1$
		"minutes" //$NON-NLS-1$
	};
	private static final String[] EVENT_PROJECTION = new String[] {
		"_id", // 0 //$NON-NLS-1$
		"originalEvent", // 1 //$NON-NLS-1$
		"dtend", // 2 //$NON-NLS-1$
		"dtstart", // 3 //$NON-NLS-1$
		"visibility", // 4 //$NON-NLS-1$
		"duration", // 5 //$NON-NLS-1$
		"hasAlarm", // 6 //$NON-NLS-1$
		"title", // 7 //$NON-NLS-1$
		"rrule", // 8 //$NON-NLS-1$
		"eventLocation", // 9 //$NON-NLS-1$
		"eventTimezone", // 10 //$NON-NLS-1$
		"timezone", // 11 //$NON-NLS-1$
		"allDay", // 12 //$NON-NLS-1$
		"calendar_id", // 13 //$NON-NLS-1$ 
		"description", // 14 //$NON-NLS-1$
		"hasExtendedProperties", // 15 //$NON-NLS-1$
		"exrule", // 16 //$NON-NLS-1$
		"lastDate", // 17 //$NON-NLS-1$
		"eventStatus", // 18 //$NON-NLS-1$
		"selected", // 19 //$NON-NLS-1$
		"transparency", // 20 //$NON-NLS-1$
		"rdate", // 21 //$NON-NLS-1$
		"exdate", // 22 //$NON-NLS-1$
		"_sync_id", // 23 //$NON-NLS-1$
	};
	private static final String[] EVENT_EX_PROJECTION = new String[] {
		"originalInstanceTime", // 0 //$NON-NLS-1$
	};
	private static final long day = 24*60*60*1000;

	/**
	 * Constructor
	 * 
	 * @param server Instance of Service object calling the constructor
	 */
	CalendarApi3(SyncMateService server) {
		super(server);
	}


	/**
	 * Get calendar id by name
	 * @param title calendar name
	 * @return calendar id or 0 on failure
	 */
	public Long getCalendarId(String title) {
		final ContentResolver cr = m_server.mContext.getContentResolver();
		Cursor cursor = cr.query(CALENDARS_URI, CALENDAR_PROJECTION,
				"name=? OR displayName=?", new String[] { title, title }, //$NON-NLS-1$
				null);
		long result = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					result = cursor.getLong(0);
				}
			}
			finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Get calendar title by id
	 * @param id calendar id
	 * @return calendar name or null on failure
	 */
	public String getCalendarTitle(String id) {
		final ContentResolver cr = m_server.mContext.getContentResolver();
		Cursor cursor = cr.query(Uri.withAppendedPath(CALENDARS_URI, id), CALENDAR_PROJECTION,
				null, null, //$NON-NLS-1$
				null);
		String result = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					if(cursor.isNull(1)) {
						result = cursor.getString(2);
					}
					else {
						result = cursor.getString(1);
					}
				}
			}
			finally {
				cursor.close();
			}
		}
		if(result!=null) 
			calendarCache.put(id, result);
		return result;
	}

	/**
	 * Get event in syncmate format from provider. On error returns null.
	 * @param id event identifier
	 * @param cursor Cursor object to calendar event
	 * @return byte array containing serialized event object
	 */
	public byte[] get(String id, Cursor cursor){
		// query event details
		final ContentResolver cr = m_server.mContext.getContentResolver();
		try{
			// Creates serializer
			ByteArrayOutputStream stream = new ByteArrayOutputStream(0);

			//BEGIN CALENDAR
			writeStream(stream, C_event);

			//ID
			writeStream(stream, "_id", Long.parseLong(id)); //$NON-NLS-1$
			//PUBLIC
			writeStream(stream, "visibility", cursor.getLong( 4)); //$NON-NLS-1$
			//SUMMARY
			writeStream(stream, "summary", cursor.getString( 7)); //$NON-NLS-1$
			//ALLDAY
			writeStream(stream, "all day", cursor.getLong( 12)); //$NON-NLS-1$

			//LOCATION
			writeStream(stream, "location", cursor.getString( 9)); //$NON-NLS-1$

			//DESCRIPTION
			writeStream(stream, "description", cursor.getString( 14)); //$NON-NLS-1$
			//RECURRENCE
			writeStream(stream, "rrule", cursor.getString( 8)); //$NON-NLS-1$
			// exceptions
			writeStream(stream, "exrule", cursor.getString( 16)); //$NON-NLS-1$
			// start date
			writeStream(stream, "dtstart", cursor.getLong( 3)); //$NON-NLS-1$
			// end event
			if(cursor.getLong(2)==0) {
				if (!cursor.isNull(5)) {
					Duration duration = new Duration();
					duration.parse(cursor.getString(5));
					writeStream(stream, "dtend", duration.addTo(cursor.getLong(3))); //$NON-NLS-1$
				}
			}
			else 
				writeStream(stream, "dtend", cursor.getLong(2)); //$NON-NLS-1$

			writeStreamEnd(stream);

			// Alerts
			if(cursor.getLong(6)==1) {
				Cursor cr2 = cr.query(REMINDERS_URI, REMINDER_PROJECTION, "method = 1 AND event_id=?", //$NON-NLS-1$
						new String[] { id }, null);
				if (cr2 != null) {
					try {
						while (cr2.moveToNext()) {
							writeStream(stream, C_reminder);
							//minutes
							writeStream(stream,"minutes",cr2.getLong( 1)); //$NON-NLS-1$
							writeStream(stream,"_id",cr2.getLong( 0)); //$NON-NLS-1$
							writeStreamEnd(stream);
						}
					}
					finally {
						cr2.close();
					}
				}
			}
			if(!TextUtils.isEmpty(cursor.getString( 8)) && !TextUtils.isEmpty(cursor.getString( 23))) {
				Cursor cr2 = cr.query(EVENTS_URI, EVENT_EX_PROJECTION, "originalEvent=?", //$NON-NLS-1$
						new String[]{ cursor.getString(23) }, null);
				if (cr2 != null) {
					try {
						while (cr2.moveToNext()) {
							writeStream(stream, C_exception);
							writeStream(stream, "dtstart", cr2.getLong( 0)); //$NON-NLS-1$
							writeStreamEnd(stream);
						}
					}
					finally {
						cr2.close();
					}
				}
			}
			//ID
			writeStream(stream, "_id", Long.parseLong(id)); //$NON-NLS-1$
			//CALENDAR TITLE
			String c = calendarCache.getAsString(cursor.getString(13));
			if(c!=null)
				writeStream(stream, "calendar", c); //$NON-NLS-1$
			else
				writeStream(stream, "calendar", getCalendarTitle(cursor.getString(13))); //$NON-NLS-1$

			//END EVENT
			writeStreamEnd(stream);
			//END CALENDAR
			return stream.toByteArray();

		} catch (Exception e) {
			Log.e("syncmate", "get event failed", e);  //$NON-NLS-1$//$NON-NLS-2$
		}
		return null;
	}

	/**
	 * Get list of calendars in a syncmate format
	 */
	@Override
	public byte[] getGroups(){
		byte[] m_str;
		ByteArrayOutputStream stream = new ByteArrayOutputStream(0);

		Cursor cursor = m_server.mContext.getContentResolver().query(CALENDARS_URI, CALENDAR_PROJECTION,
				null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					//BEGIN group
					writeStream(stream,"_group"); //$NON-NLS-1$
					writeStream(stream,"value", cursor.getString( 1)); //$NON-NLS-1$
					//END group
					writeStreamEnd(stream);
				}
			}
			finally {
				cursor.close();
			}
		}
		//END groups
		writeStreamEnd(stream);

		// Finalize string & exit
		m_str = stream.toByteArray();
		return m_str;
	}

	/**
	 * Get calendar event from provider
	 * @return byte array containing serialized event, or null
	 */
	@Override
	public byte[] get(String id){
		try {
			// query event from device
			final ContentResolver cr = m_server.mContext.getContentResolver();
			Cursor cursor = cr.query(Uri.withAppendedPath(EVENTS_URI, id), EVENT_PROJECTION,
					null, null, //$NON-NLS-1$
					null);

			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();

				m_str = get(id,cursor);
				cursor.close();
				return m_str;
			}
			if (cursor != null) cursor.close();
			return null;
		} catch (Exception e) {
			Log.e("syncmate", "get event failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * Delete all calendar events
	 * @return true
	 */
	@Override
	public Boolean deleteAll() {
		super.deleteAll();
		// query list of all events 
		Cursor cursor = m_server.mContext.getContentResolver().query(EVENTS_URI, EVENT_PROJECTION,
				null, null, //$NON-NLS-1$
				null);
		List<String> ids = new ArrayList<String>();
		while(cursor != null && cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		for(String id:ids) {
			m_server.mContext.getContentResolver().delete(Uri.withAppendedPath(EVENTS_URI, id), null, null);
		}
		return true;
	}

	/**
	 * Delete calendar event from provider
	 * @param id event identifier
	 * @return true if exactly one event was deleted
	 */
	@Override
	public Boolean delete(String id) {
		super.delete(id);
		return (1 == m_server.mContext.getContentResolver().delete(Uri.withAppendedPath(EVENTS_URI, id), null, null));
	}

	// cache for calendar names
	ContentValues calendarCache = null;
	/**
	 * Check calendar events against the history and build lists of added, changed and deleted ids
	 * @return serialized id lists, or null on failure
	 */
	@Override
	public byte[] check() {
		super.check();
		long nowbefore = 0;
		long nowafter = 0;
		if(weekbefore != 65535) nowbefore = System.currentTimeMillis()-(weekbefore*day*7);
		if(weekafter != 65535) nowafter = System.currentTimeMillis()+(weekafter*day*7);

		try {
			// reset calendar cache
			calendarCache = new ContentValues();

			ByteArrayOutputStream result = new ByteArrayOutputStream(0);
			ByteArrayOutputStream r_add = new ByteArrayOutputStream(0);
			ByteArrayOutputStream r_ch = new ByteArrayOutputStream(0);
			ByteArrayOutputStream r_del = new ByteArrayOutputStream(0);
			List<Long> new_ids = new ArrayList<Long>(); 
			List<Long> db_ids = new ArrayList<Long>();
			List<Long> db_hashs = new ArrayList<Long>();

			// get list of exist hashes from database
			Cursor c = m_server.syncmate_db.rawQuery("select element_id,hash from history where client=" + m_server.current_client_id + " and provider=" + provider_id, null);
			while (c.moveToNext()) {
				db_ids.add(c.getLong(0));
				db_hashs.add(c.getLong(1));
			} 
			c.close();

			// query list of events 
			Cursor cursor = m_server.mContext.getContentResolver().query(EVENTS_URI, EVENT_PROJECTION,
					null, null, //$NON-NLS-1$
					null);
			String id;
			long id_long;
			long hash;
			int idx;
			while(cursor.moveToNext()) {
				id = cursor.getString(0);
				id_long = cursor.getLong(0);

				hash = checkSum(get(id, cursor));
				if(hash==0) {  // skip it if error
					continue;
				}
				new_ids.add(id_long);
				idx = db_ids.indexOf(id_long);

				if(idx==-1) {  // new record
					if((weekbefore != 65535) && (TextUtils.isEmpty(cursor.getString(8)))
							&& (cursor.getLong(2)<nowbefore)) continue; 
					if((weekafter != 65535) && (cursor.getLong(3)>nowafter)) continue; 
					records_add.put(id, hash);
					writeStream(r_add, id_long);
				}
				else {  // exist record
					if(hash != db_hashs.get(idx)) {   // changed record
						records_change.put(id, hash);
						writeStream(r_ch, id_long);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}

			/* check for deleted events */
			for (Long h : db_ids) {
				if(!new_ids.contains(h)) {
					records_del.add(h.toString());
					writeStream(r_del, h.longValue());
				}
			}
			// write add list
			byte[] temp = r_add.toByteArray(); 
			writeStream(result, (short)(temp.length/8));
			if(temp.length>0)
				result.write(temp);
			// write change list
			temp = r_ch.toByteArray(); 
			writeStream(result, (short)(temp.length/8));
			if(temp.length>0)
				result.write(temp);
			// write delete list
			temp = r_del.toByteArray(); 
			writeStream(result, (short)(temp.length/8));
			if(temp.length>0)
				result.write(temp);

			return result.toByteArray();
		} catch (Exception e) {
			Log.e("syncmate", "check events failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}



	/**
	 * Parsed event values and reminders
	 */
	ContentValues m_event = null;
	List<ContentValues> m_reminders = null;
	/**
	 * Dataset to event object method
	 * @param dataset Serialized data
	 * @return result content values
	 */
	public ContentValues decodeValues(ByteBuffer dataset) {
		ContentValues result = new ContentValues();

		short name_size;
		and: while ((name_size = dataset.getShort()) != 0) {
			String name = new String(dataset.array() ,dataset.position(),name_size);
			((Buffer) dataset).position(dataset.position() + name_size);
			if(name.equalsIgnoreCase(C_event)) {
				if(m_event == null) m_event = new ContentValues();
				m_event = decodeValues(dataset);
				continue and;
			}
			else if (name.equalsIgnoreCase(C_reminder)) {
				if(m_reminders == null) m_reminders = new ArrayList<ContentValues>();
				m_reminders.add(decodeValues(dataset));
				continue and;
			}

			int value_size = dataset.getInt();
			result.put(name, new String(dataset.array() ,dataset.position(),value_size));
			((Buffer) dataset).position(dataset.position() + value_size);
		}
		return result;
	}

	/**
	 * Set event object method
	 * @param id event identifier
	 * @return event id
	 */
	private Long set(String id) {
		// Get a handle to the ContentProvider
		final ContentResolver cr = m_server.mContext.getContentResolver();
		ContentValues values = new ContentValues();

		Long cal_id = getCalendarId(m_event.getAsString("calendar")); //$NON-NLS-1$
		if(cal_id == null || cal_id == 0) return null;

		values.put("calendar_id", cal_id); //$NON-NLS-1$

		// set title
		if (m_event.getAsString("summary")!=null) { //$NON-NLS-1$
			values.put("title", m_event.getAsString("summary")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if((id!=null)) values.putNull("title"); //$NON-NLS-1$

		// set all day event
		if (m_event.getAsLong("all day")!=null) { //$NON-NLS-1$
			values.put("allDay", m_event.getAsLong("all day")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if((id!=null)) values.put("allDay", 0L); //$NON-NLS-1$

		// set location
		if (m_event.getAsString("location")!=null) { //$NON-NLS-1$
			values.put("eventLocation", m_event.getAsString("location")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if((id!=null)) values.putNull("eventLocation"); //$NON-NLS-1$

		// set description
		if (m_event.getAsString("description")!=null) { //$NON-NLS-1$
			values.put("description", m_event.getAsString("description")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if((id!=null)) values.putNull("description"); //$NON-NLS-1$

		// set recurrence rule
		if (m_event.getAsString("rrule")!=null) { //$NON-NLS-1$
			values.put("rrule", m_event.getAsString("rrule")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if((id!=null)) values.putNull("rrule"); //$NON-NLS-1$

		// set start date
		values.put("dtstart", m_event.getAsLong("start date")); //$NON-NLS-1$ //$NON-NLS-2$

		// set end date
		if (m_event.getAsString("rrule")==null) { //$NON-NLS-1$
			values.put("dtend", m_event.getAsLong("end date"));			 //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			Duration duration = new Duration();
			duration.fromLong(m_event.getAsLong("end date") - m_event.getAsLong("start date")); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("duration",duration.make());					
		}

		// set has alarm
		values.put("hasAlarm", ((m_reminders!=null) && (m_reminders.size()>0)?1:0)); //$NON-NLS-1$

		Long cevent = null;
		if(id==null) { // if new event 
			values.put("eventStatus", 1); //$NON-NLS-1$
			cevent = ContentUris.parseId(cr.insert(EVENTS_URI, values)); 
		}
		else {  // update existing event
			cevent = Long.parseLong(id);
			cr.update(Uri.withAppendedPath(EVENTS_URI, id), values, null, null);
		}

		if(id!=null) {
			// delete existing alerts    
			cr.delete(REMINDERS_URI, "method = 1 AND event_id=?", new String[] { id });                 //$NON-NLS-1$
		}
		// update alerts 
		if(m_reminders!=null) {
			for(ContentValues reminder:m_reminders) {
				ContentValues reminderValues = new ContentValues();
				reminderValues.put("method", 1); //$NON-NLS-1$
				reminderValues.put("event_id", cevent); //$NON-NLS-1$
				reminderValues.put("minutes", reminder.getAsLong("triggerduration")/(-60)); //$NON-NLS-1$
				cr.insert(REMINDERS_URI, reminderValues);
			} 
		}
		return cevent;		
	}

	/**
	 * Set calendar event by id
	 * @param id
	 * @param object
	 * @return true or false
	 */
	@Override
	public Boolean set(String id, byte[] object) {
		m_event = null;
		m_reminders = null;
		ByteBuffer dataset = ByteBuffer.wrap(object);
		dataset.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) dataset).position(0);
		ContentValues values = decodeValues(dataset);
		if((m_event==null) || (m_event.size()==0)) return false;
		m_event.put("calendar", values.getAsString("calendar")); //$NON-NLS-1$ //$NON-NLS-2$
		if(null != set(id)) {
			updateHistory(id, checkSum(get(id)));
			return true;
		}
		return false; 
	}

	/**
	 * Add calendar event
	 * @param object binary data with serialized event
	 * @return id
	 */
	@Override
	public Long add(byte[] object){
		m_event = null;
		m_reminders = null;
		ByteBuffer dataset = ByteBuffer.wrap(object);
		dataset.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) dataset).position(0);
		ContentValues values = decodeValues(dataset);
		if((m_event==null) || (m_event.size()==0)) return null;
		m_event.put("calendar", values.getAsString("calendar")); // calendar name from the outer record
		Long cevent = set(null);
		if(cevent != null) {
			addHistory(cevent.toString(), checkSum(get(cevent.toString())));
			return cevent;
		}
		return null;
	}
}
