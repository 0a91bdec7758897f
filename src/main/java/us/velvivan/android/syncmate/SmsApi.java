package us.velvivan.android.syncmate;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmsApi extends ProviderApi
{
	/**
	 * When true, each divided part gets its own outbox row and its own send; otherwise one row
	 * holds the whole text and one multipart send is made.
	 */
	public boolean splitMessage = false;
	
	public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	public static final String  DATE = "date";
	public static final String  ADDRESS = "address";
	public static final String  READ = "read";
	public static final String  SUBJECT = "subject";
	public static final String  BODY = "body";
	public static final String  THREAD_ID = "thread_id";
	public static final String  STATUS = "status";
	
	public static final int STATUS_NONE = -1;
	public static final int STATUS_COMPLETE = 0;
	public static final int STATUS_PENDING = 64;
	public static final int STATUS_FAILED = 128;
	public static final int STATUS_PENDING2 = 32;
	public static final int STATUS_FAILED2 = 64;
	public static final String  PERSON_ID = "person";
	public static final String  SERVICE_CENTER = "service_center";
	public static final String  REPLY_PATH_PRESENT = "reply_path_present";
	
	static final String C_sms = "_sms";
	
	SmsApi(SyncMateService server)
	{
		super(server);
	}
	
	/**
	 * t is appended as a path segment to the SMS URI, such as a folder name or a message id;
	 * cursor indexes follow the projection order: 0 _id, 1 address, 2 person, 3 date, 4 body, 5
	 * type.
	 */
	public byte[] sms(String t)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream(0);
		Cursor cur = m_server.mContext.getContentResolver().query(Uri.withAppendedPath(SMS_CONTENT_URI, t),
				new String[] {"_id",ADDRESS,PERSON_ID,DATE,BODY,"type" }, null, null, null);
		
		while ( cur.moveToNext() ) 
		{
			writeStream(stream, C_sms);
			String name = cur.getString(2);
			// smsName is written only when the person column is non-empty.
			if ( !TextUtils.isEmpty(name) )
				writeStream(stream, "smsName", cur.getString(2) );
			writeStream(stream, "smsAddress", cur.getString(1) );
			writeStream(stream, "EntryID", cur.getLong(0) );
			// The message body goes out under the field name "Subject".
			writeStream(stream, "Subject", cur.getString(4) );
			writeStream(stream, "smsType", cur.getLong(5) );
			writeStream(stream, "smsDate", cur.getLong(3) );
			writeStreamEnd(stream);
		}
		// With no rows the result is just the 2-byte list end marker.
		writeStreamEnd(stream);
		cur.close();
		return stream.toByteArray();
	}
	
	public byte[] receivedSMS( List<ContentValues> s)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream(0);
		// Holding the list's lock while encoding and clearing means each queued message is emitted
		// once.
		synchronized (s) 
		{
			for (ContentValues v:s )
			{
				writeStream(stream, C_sms);
				writeStream(stream, "smsAddress", v.getAsString("from"));
				writeStream(stream, "Subject", v.getAsString("body"));
				writeStream(stream, "smsDate", v.getAsLong("date"));
				writeStreamEnd(stream);
			}
			s.clear();
		}
		writeStreamEnd(stream);
		return stream.toByteArray();	
	}
	
	
	/**
	 * Any query exception or a null or empty cursor counts as not existing; the cursor is closed
	 * on every path.
	 */
	public Boolean isExists(String tid)
	{
		Cursor cur = null;
		try
		{
			cur = m_server.mContext.getContentResolver().query(Uri.withAppendedPath(SMS_CONTENT_URI, tid),
					new String[] {"_id" }, null, null, null);

			if ( cur != null && cur.getCount()>0 )
				return true;
		}
		catch(Exception e)
		{
			// a failed lookup counts as not existing
		}
		finally 
		{
			if ( cur != null )
				cur.close();
		}
		return false;
	}
	
	@Override
	public Boolean delete(String id)
	{
		// Success when exactly one row was deleted, or when the message is gone anyway; isExists
		// runs only if the delete count is not 1.
		return ( m_server.mContext.
				getContentResolver().
				delete(Uri.withAppendedPath(SMS_CONTENT_URI, id), null, null) == 1 ||
				!isExists(id));
	}
	
	public boolean sendSMS(String number,String text, Boolean request )
	{
		// Several recipients are separated by ';', e.g. "a;b" sends twice; input made only of
		// separators gives no recipients and returns false.
		String[] numbers = number.split(";");
		
		if (text == null || numbers.length == 0)
			return false;
			
		SmsManager sms = SmsManager.getDefault();
		
		for (int i = 0; i < numbers.length; i++ )
		{
			// Splits the text into parts that each fit one SMS.
			ArrayList<String> parts = sms.divideMessage(text);
			
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(parts.size());
			int s = parts.size();
			Uri u= null;
			
			if (splitMessage == true)
			{
				for (int n = 0; n < s; n++)
				{
					Uri messageUri = null;
					try
					{
						messageUri = addMessage(numbers[i], parts.get(n), null, System.currentTimeMillis(), request);
					}
					catch (SQLiteException ex)
					{
						Log.e("syncmate", "send sms failed", ex);
					}
					
					// messageUri is null if the outbox insert failed; without a report request no
					// sent intent is passed.
					PendingIntent sentIntent = request?PendingIntent.getBroadcast(m_server.mContext, 0, new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", messageUri).setClassName("com.android.mms", "com.android.mms.transaction.MessageStatusReceiver"), 0):null;		
					sms.sendTextMessage(numbers[i], null, parts.get(n), null, sentIntent );
				}
			}
			else
			{
				try
				{
					u = addMessage(numbers[i], text, null, System.currentTimeMillis(), request);
				}
				catch (SQLiteException ex)
				{
					Log.e("syncmate", "send sms failed", ex);
				}
				
				for (int n = 0; n < s; n++)
				{
					// One intent per part, all carrying the same outbox row URI; without a request
					// the list stays empty.
					if (request)
						sentIntents.add(PendingIntent.getBroadcast(m_server.mContext, 0, new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", u).setClassName("com.android.mms", "com.android.mms.transaction.MessageStatusReceiver"), 0));
				}
				sms.sendMultipartTextMessage(numbers[i], null, parts, null, sentIntents );
			}
		}
	
			// True once every send is handed off, not once delivered.
			return true;
	}
	
	/**
	 * Stores the message in the outbox marked as read.
	 */
	public Uri addMessage(String address, String body, String subject,Long date, boolean requireDeliveryReport) 
	{
		return addMessageToUri(Uri.parse("content://sms/outbox"), address, body, subject,date, true, requireDeliveryReport);
	}

	public Uri addMessageToUri(Uri uri,
			String address, String body, String subject, Long date, boolean read, boolean requireDeliveryReport) 
	{
    	ContentValues values = new ContentValues();
    	values.put(ADDRESS, address);
    	if (date != null) 
    		values.put(DATE, date);
   		values.put(READ, read ? 1 : 0);
    	values.put(SUBJECT, subject);
    	values.put(BODY, body);

    	if ( requireDeliveryReport ) 
    	{
    		// The pending status value depends on SyncMateService.mApi8Available.
    		values.put(STATUS, SyncMateService.mApi8Available?STATUS_PENDING2:STATUS_PENDING);
    	}

    	// Returns the URI of the inserted row.
    	return m_server.mContext.getContentResolver().insert(uri, values);
	}
	
}
