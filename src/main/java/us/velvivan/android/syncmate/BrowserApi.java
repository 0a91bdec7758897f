/*
 * Syncs browser bookmarks: each bookmark row is serialized with the inherited writeStream helpers,
 * and check() compares each row's checksum with the history table to report added, changed and
 * deleted ids. Incoming records are parsed by decodeValues, which leaves the bookmark group in the
 * shared m_bookmark field, so set and add clear that field, decode, then write it and record the
 * new checksum. The provider URI starts as the stock browser's, and check() may switch it to
 * Chrome's.
 */
package us.velvivan.android.syncmate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BrowserApi extends ProviderApi
{
	public static final Uri Browser_BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");

	public static final String Browser_BookmarkColumns_BOOKMARK = "bookmark";
	public static final String Browser_BookmarkColumns_URL = "url";
	public static final String Browser_BookmarkColumns_TITLE = "title";
	public static final String Browser_BookmarkColumns__ID = "_id";

	public static final String[] BOOKMARK_PROJECTION = new String[] {
			Browser_BookmarkColumns__ID,
			Browser_BookmarkColumns_TITLE,
			Browser_BookmarkColumns_URL,
			Browser_BookmarkColumns_BOOKMARK,
	};

    private static final String C_bookmark = "_bookmark";

    private Uri bookmarks = Browser_BOOKMARKS_URI;

    BrowserApi(SyncMateService server)
	{
		super(server);
	}

	/**
	 * Expects c positioned on a row in BOOKMARK_PROJECTION order, so column 2 is the URL and
	 * column 1 the title; kpk_id must parse as a long, otherwise the exception is logged and null
	 * returned.
	 */
	public byte[] get(String kpk_id, Cursor c)
	{
		try
		{
			ByteArrayOutputStream s = new ByteArrayOutputStream(0);

			writeStream(s, "Url", c.getString(2));
			writeStream(s, "Name", c.getString(1));
			writeStream(s, "kpk_id", Long.parseLong(kpk_id));

			writeStreamEnd(s);

			return s.toByteArray();
		} catch (Exception e)
		{
			Log.e("syncmate", "get bookmark failed", e);
		}

		return null;
	}

	@Override
	public byte[] get(String id)
	{
		try
		{
        	//query to Browser bookmarks
        	ContentResolver cr = m_server.mContext.getContentResolver();
    		Cursor bookmark_cur = cr.query(bookmarks, BOOKMARK_PROJECTION,
    				Browser_BookmarkColumns__ID + "=?", new String[] { id }, null);
        	if (bookmark_cur != null && bookmark_cur.getCount() != 0)
        	{
            	bookmark_cur.moveToFirst();

            	m_str = get(id, bookmark_cur);

            	bookmark_cur.close();

            	return m_str;
        	}
        	if (bookmark_cur != null) bookmark_cur.close();
		} catch (Exception e)
		{
			Log.e("syncmate", "get bookmark failed", e);
		}
		return null;
	}

    @Override
	public Boolean deleteAll()
    {
    	super.deleteAll();

    	ContentResolver cr = m_server.mContext.getContentResolver();

    	cr.delete(bookmarks, Browser_BookmarkColumns_BOOKMARK + "=1", null);
    	return true;
    }

	@Override
	public Boolean delete(String id)
    {
    	super.delete(id);

    	ContentResolver cr = m_server.mContext.getContentResolver();

    	return cr.delete(bookmarks, Browser_BookmarkColumns__ID + "=?", new String[] { id }) == 1;
    }

	@Override
	public byte[] check()
    {
    	super.check();

    	//check valid Browser
    	try
    	{
        	ContentResolver cr = m_server.mContext.getContentResolver();
        	// Probe query: a null cursor or an exception means the stock browser provider is
        	// unavailable.
        	Cursor cur = cr.query(bookmarks, null, Browser_BookmarkColumns_BOOKMARK + "=1", null, null); 
        	if (cur != null)
        		cur.close();
        	else
        	{
        		// The reference comparison with the constant holds only while the field still has
        		// its initial URI, so the switch to Chrome happens at most once.
        		if (bookmarks == Browser_BOOKMARKS_URI)
        		{
        			Log.i("syncmate", "Browser not detected, try using Chrome");
        			bookmarks = Uri.parse("content://com.android.chrome.browser/bookmarks");
        		}
        	}
    	} catch (Exception e)
    	{
    		if (bookmarks == Browser_BOOKMARKS_URI)
    		{
    			Log.e("syncmate", "Browser not detected, try using Chrome",e);
    			bookmarks = Uri.parse("content://com.android.chrome.browser/bookmarks");
    		}
    	}

    	try
    	{
			ByteArrayOutputStream s = new ByteArrayOutputStream(0);
			ByteArrayOutputStream sa = new ByteArrayOutputStream(0);
			ByteArrayOutputStream sc = new ByteArrayOutputStream(0);
			ByteArrayOutputStream sd = new ByteArrayOutputStream(0);
			List<Long> done_id = new ArrayList<Long>();
			List<Long> id_list = new ArrayList<Long>(); //cannot use : <Integer>, "valueOf" will return int
			List<Long> hashed_list = new ArrayList<Long>();

			//bookmark
			long id;
			long hashed;

			// Loads the element ids and hashes last recorded for this client and provider; the two
			// lists stay index-aligned.
			Cursor c = m_server.syncmate_db.rawQuery(
					"select element_id,hash from history where client=" + m_server.current_client_id
					+ " and provider=" + provider_id, null);
			while (c.moveToNext())
			{
				id_list.add(c.getLong(0));
				hashed_list.add(c.getLong(1));
			}
			c.close();

        	ContentResolver cr = m_server.mContext.getContentResolver();
    		c = cr.query(bookmarks, BOOKMARK_PROJECTION,
    				Browser_BookmarkColumns_BOOKMARK + "=1", null, null);
    		while (c.moveToNext())
    		{
    			id = c.getLong(0);

    			byte[] data = get(c.getString(0), c);

    			hashed = checkSum(data);

    			//skip empty one (can be deleted?)
    			if (hashed == 0)
    				continue;
    			done_id.add(id);

    			// The long id is boxed to Long, so indexOf matches by value; -1 means the row is
    			// new, e.g. id 42 absent from history.
    			int i = id_list.indexOf(id);
    			if (i == -1)
    			{
    				records_add.put(c.getString(0), hashed);

    				writeStream(sa, id);
    			}
    			else
    			{
    				if (hashed != hashed_list.get(i))
    				{
    					records_change.put(c.getString(0), hashed);

    					writeStream(sc, id);//for changed
    				}
    			}
    		}
    		c.close();

    		//check deleted
    		Iterator<Long> idi = id_list.iterator();
    		while (idi.hasNext())
    		{
    			Long I = idi.next();
    			// History ids not seen among the current bookmarks are reported as deleted.
    			if (!done_id.contains(I))
    			{
    				records_del.add(I.toString());

    				writeStream(sd, I.longValue());//for deleted
    			}
    		}

    		{
				byte[] d = sa.toByteArray();
				// Each buffer holds one 8-byte long per id, so the count is bytes/8; e.g. three
				// added ids give 24 bytes and a count of 3. The output is count then ids for
				// added, changed and deleted, in that order.
				writeStream(s, (short)(d.length / 8));
				if (d.length > 0)
					s.write(d);

				d = sc.toByteArray();
				writeStream(s, (short)(d.length / 8));
				if (d.length > 0)
					s.write(d);

				d = sd.toByteArray();
				writeStream(s, (short)(d.length / 8));
				if (d.length > 0)
					s.write(d);

				return s.toByteArray();
    		}
		} catch (Exception e)
		{
			Log.e("syncmate", "check bookmarks failed", e);
		}

    	return null;
    }

	ContentValues m_bookmark = null;
	/**
	 * Reads fields as a short name length, the name, an int value length and the value. A zero
	 * name length closes the current group, or ends parsing at depth 0; the name _bookmark, case
	 * ignored, opens one. Fields at depth 0 go into the returned values, at depth 1 into the
	 * group, and deeper ones are dropped. E.g. _bookmark, Url=a.com, 0, 0 leaves m_bookmark
	 * holding Url and returns empty values.
	 */
	public ContentValues decodeValues(ByteBuffer bb)
    {
    	ContentValues d = new ContentValues();
    	ContentValues group = null;
    	int depth = 0;
    	while (true)
    	{
    		short nameLen = bb.getShort();
    		if (nameLen == 0)
    		{
    			if (depth == 0)
    				break;
    			if (depth == 1)
    				m_bookmark = group;
    			depth--;
    			continue;
    		}
    		// Negative or overlong lengths throw BufferUnderflowException, the same exception
    		// getShort and getInt throw when the buffer runs out.
    		if (nameLen < 0 || nameLen > bb.remaining())
    			throw new BufferUnderflowException();
    		String fieldName = new String(bb.array(), bb.position(), nameLen);
    		((Buffer) bb).position(bb.position() + nameLen);
    		if (fieldName.equalsIgnoreCase(C_bookmark))
    		{
    			if (m_bookmark == null)
    				m_bookmark = new ContentValues();
    			depth++;
    			if (depth == 1)
    				group = new ContentValues();
    		}
    		else
    		{
    			int dataLen = bb.getInt();
    			if (dataLen < 0 || dataLen > bb.remaining())
    				throw new BufferUnderflowException();
    			String fieldValue = new String(bb.array(), bb.position(), dataLen);
    			((Buffer) bb).position(bb.position() + dataLen);

    			if (depth == 0)
    				d.put(fieldName, fieldValue);
    			else if (depth == 1)
    				group.put(fieldName, fieldValue);
    		}
    	}
    	return d;
    }

	/**
	 * Requires m_bookmark from decodeValues; maps Url and Name to url and title and flags the row
	 * as a bookmark. A null id inserts and returns the id parsed from the new row's URI; otherwise
	 * bookmarks/id is updated and the given id returned.
	 */
	private Long set(String id)
    {
    	ContentResolver cr = m_server.mContext.getContentResolver();
    	ContentValues cv = new ContentValues();
    	Long lid;

		cv.put(Browser_BookmarkColumns_URL, m_bookmark.getAsString("Url"));
		cv.put(Browser_BookmarkColumns_TITLE, m_bookmark.getAsString("Name"));
		cv.put(Browser_BookmarkColumns_BOOKMARK, 1);

		if (id == null)
		{
			Uri u = cr.insert(bookmarks, cv);
			lid = ContentUris.parseId(u);
		}
		else
		{
			lid = Long.parseLong(id);
			cr.update(Uri.withAppendedPath(bookmarks, id), cv, null, null);
		}

		return lid;
    }

	@Override
	public Boolean set(String id, byte[] data)
    {
    	// Cleared first so that a group left from an earlier call is not written again.
    	m_bookmark = null;

    	ByteBuffer bb = ByteBuffer.wrap(data);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	((Buffer) bb).position(0);

    	decodeValues(bb);
    	if (m_bookmark != null && m_bookmark.size() > 0)
    	{
			if (set(id) != null)
			{
				// Stores the checksum of the row as it now reads back, so the next check() does
				// not report it as changed.
				this.updateHistory(id, checkSum(get(id)));
				return true;
			}
    	}
    	return false;
    }

	@Override
	public Long add(byte[] data)
    {
    	m_bookmark = null;

    	ByteBuffer bb = ByteBuffer.wrap(data);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	((Buffer) bb).position(0);

    	decodeValues(bb);
    	if (m_bookmark != null && m_bookmark.size() > 0)
    	{
    		Long lid = set(null);
			if (lid != null)
			{
				// Records the new row in history with its checksum, so check() does not report it
				// as added.
				addHistory(lid.toString(), checkSum(get(lid.toString())));
				return lid;
			}
    	}

    	return null;
    }
}
