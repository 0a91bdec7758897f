/*
 * Serves as the base for per-data-type sync providers. It holds the service and its history
 * database, encodes fields into a little-endian name/length/value byte stream, and queues which
 * element hashes were added, removed or changed. A sync pass calls check() to reset the three
 * pending collections, then fills them (addHistory writes into records_add). Then either commit()
 * writes them to the history table in one transaction, or cancel() drops them. History rows are
 * keyed by client, provider_id and element_id and store a CRC32 hash from checkSum; all
 * writeStream overloads share the same scratch buffers and m_str.
 */
package us.velvivan.android.syncmate;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ProviderApi
{
	public SyncMateService m_server;
	/**
	 * Pending inserts, element id to hash; null until check() runs and again after cancel().
	 */
	public ContentValues records_add = null;
	/**
	 * Pending element ids whose history rows commit() deletes.
	 */
	public List<String>   records_del = null;
	/**
	 * Pending element id to new hash, applied by commit() as updates.
	 */
	public ContentValues records_change = null;
	public String provider_id = null;
	public int weekbefore = 0xffff;
	public int weekafter = 0xffff;
	
	/**
	 * Scratch buffers of 2, 8 and 4 bytes reused by every writeStream call, so two writes on one
	 * instance at the same time would mix their bytes.
	 */
	ByteBuffer m_short_buf = null;
	ByteBuffer m_long_buf = null;
	ByteBuffer m_int_buf = null;
	byte[] m_str = null;
	
	/**
	 * Mutable holder for one value, so a method can hand a result back through an argument.
	 */
	public static class Wrapper<T> { //wrapper for some type  
	    T value; //some value of abstract type   
	    Wrapper(T v) { value = v; }  
	    public T getValue() { return value; }  
	    public void setValue(T v) {value=v;}
	}
	
	/**
	 * Signed duration split into weeks through seconds, converted to and from milliseconds and an
	 * ISO 8601 style "P..." string.
	 */
	public class Duration
	{
		public int sign = 1;
		public int weeks = 0;
		public int days = 0;
		public int hours = 0;
		public int minutes = 0;
		public int seconds = 0;
		
		/**
		 * Each unit is scaled to milliseconds and multiplied by sign, e.g. sign -1, days 1, hours
		 * 2 subtracts 86,400,000 + 7,200,000 = 93,600,000 from dt.
		 */
		public long addTo(long dt)
		{
			long multisescond = 1000 * sign;      
			// The 60L literal keeps the product in long arithmetic, since one week is already
			// 604,800,000 ms.
			dt = dt + 60L*60*24*7*multisescond*weeks;
			dt = dt + 60L*60*24*days*multisescond;
			dt = dt + 60L*60*hours*multisescond;
			dt = dt + 60L*minutes*multisescond;
			dt = dt + seconds*multisescond;      
			 
			return dt;
		}
		
		/**
		 * Uses whole weeks when dt is an exact multiple of a week, otherwise days, hours, minutes
		 * and seconds; e.g. 90,061,000 ms is not whole weeks, so it becomes 1 day, 1 hour, 1
		 * minute, 1 second.
		 */
		public void fromLong( long dt)
		{
			if (dt<0) sign = -1;
			// For negative dt the divisor is -1000, so the unit counts come out positive and the
			// sign sits only in sign.
			long multisescond = 1000 * sign;      
	        long duration = dt / (multisescond);
	        weeks = (int) (duration  / 7 / 24 / 60 / 60 );
	        // True whenever the week count does not rebuild dt exactly; then weeks is cleared and
	        // the finer units are computed from the remainder.
	        if ( dt != 60L*60*24*7*multisescond*weeks )
	        {
	        	weeks = 0;
	        	duration = dt / (multisescond);
	            days = (int) (duration / 24 / 60 / 60 );
		        dt = dt - 60L*60*24*multisescond*days;
		        hours = (int) (dt / (multisescond) / 60 / 60 );
		        dt = dt - 60L*60*multisescond*hours;
		        minutes = (int) (dt / (multisescond) / 60 );
		        dt = dt - 60L*multisescond*minutes;
		        seconds = (int) (dt / (multisescond) );
	        }
		        
		}
		
		/**
		 * Reads an optional sign, a 'P', then digit runs each closed by a unit letter, e.g.
		 * "-P1DT2H30M" gives sign -1, days 1, hours 2, minutes 30; 'M' always means minutes, even
		 * before 'T'.
		 */
		public void parse( String str) throws Exception
		{
			// reset    
			int i = 0;
			sign = 1;    
			weeks = 0;      
			days = 0;    
			hours = 0;   
			minutes = 0; 
			seconds = 0;

			// check the sign
			int len = str.length( );
			// An empty string leaves every field at zero with sign 1.
			if ( len < 1 ) return;
			char ch = str.charAt( i );
			if (ch == '-')
			{	sign = -1;
				i++;
			}
			else if (ch == '+')
			{	i++;
			}

			// check the length
			if (len < i ) return;
			// check the 'P'
			if (str.charAt( i ) != 'P') throw new Exception("Duration.parse(str='" + str + "') expected 'P' at index=" + i);
			i++;
			// process weeks, days, hours, minutes, seconds
			int num = 0;
			// Digits after the last unit letter are dropped because only a letter stores num.
			for (; i < len; i++ ) {
				int c = str.charAt( i );
				if (c < '0' || c > '9' ) {
					if ( c == 'W' ) {
						weeks = num;
					} else if ( c == 'T' ) {
						// 'T' only separates date and time parts, so it is skipped without
						// resetting num.
						continue;
					} else if ( c == 'H') {
						hours = num;
					} else if ( c == 'M' ) {
						minutes = num;
					} else if ( c == 'D' ) {
						days = num;
					} else if ( c == 'S' ) {
						seconds = num;
					} else {
						throw new Exception("Duration.parse(str='" + str + "') unexpected char '"+ (char) c + "' at index=" + i);
					}
					// it's a symbol
					num = 0;
				} else {
					// Accumulates a decimal number across consecutive digits, e.g. "30" gives 3
					// then 30.
					num = num*10 + (c - '0');
				}
			}
		}

		/**
		 * Emits the largest non-zero unit form: weeks alone hide every other field, and days with
		 * any time part give the full form, e.g. days 1, minutes 5 gives "P1DT0H5M0S"; sign is not
		 * written and all zeros return null.
		 */
		public String make()
		{
			String str = null;
			if (weeks > 0)
				str = String.format("P%dW", weeks);
			else if (days > 0)
			{
				if (hours == 0 && minutes == 0 && seconds == 0)
					str = String.format("P%dD", days);
				else
					str = String.format("P%dDT%dH%dM%dS", days, hours, minutes, seconds);
			}
			else if ( hours > 0 || minutes > 0)
				str = String.format("PT%dH%dM%dS", hours, minutes, seconds);
			else if (seconds > 0)
				str = String.format("PT%dS", seconds);

			return str;		
		}
		
	}
	
	/**
	 * Fixes little-endian order on each buffer so every length and number in the stream goes out
	 * low byte first.
	 */
	ProviderApi(SyncMateService server)
	{
		m_server = server;
		m_short_buf = ByteBuffer.wrap(new byte[2]);
		m_short_buf.order(ByteOrder.LITTLE_ENDIAN);
		m_int_buf = ByteBuffer.wrap(new byte[4]);
		m_int_buf.order(ByteOrder.LITTLE_ENDIAN);
		m_long_buf = ByteBuffer.wrap(new byte[8]);
		m_long_buf.order(ByteOrder.LITTLE_ENDIAN);
		
	}

	/**
	 * Writes a 2-byte name length, the UTF-8 name, a 4-byte value length and the UTF-8 value. A
	 * null value writes length 0 with no bytes, the same as an empty string. Errors are only
	 * logged, so a half-written field can stay in the stream.
	 */
	public void writeStream( ByteArrayOutputStream s, String name, String value )
	{
		try 
		{
			m_str = name.getBytes("UTF8");
			// The length is cast to short, so names must stay under 32,768 UTF-8 bytes to encode
			// correctly.
			m_short_buf.putShort( 0, (short) m_str.length );
			s.write( m_short_buf.array() );
			s.write( m_str );

			if (value == null)
			{
				m_int_buf.putInt(0, 0);
				s.write( m_int_buf.array() );
			}
			else
			{
				m_str = value.getBytes("UTF8");
				m_int_buf.putInt(0, m_str.length );
				s.write( m_int_buf.array() );
				s.write( m_str );
			}
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);
		}		
	}
	
	/**
	 * Same name header, then a value length of 8 and the long as 8 little-endian bytes.
	 */
	public void writeStream( ByteArrayOutputStream s, String name, long value )
	{
		try 
		{
			m_str = name.getBytes("UTF8");
			m_short_buf.putShort( 0, (short) m_str.length );
			s.write( m_short_buf.array() );
			s.write( m_str );
			m_int_buf.putInt(0, 8);
			s.write( m_int_buf.array() );
			m_long_buf.putLong(0, value);
			s.write( m_long_buf.array() );
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);
		}				
	}

	/**
	 * Writes only the name header; SmsApi uses this to open each record with its "_sms" tag.
	 */
	public void writeStream( ByteArrayOutputStream s, String name)
	{
		try 
		{
			m_str = name.getBytes("UTF8");
			m_short_buf.putShort( 0, (short) m_str.length );
			s.write( m_short_buf.array() );
			s.write( m_str );
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);
		}
	}
	
	/**
	 * Same layout as the string form but with raw bytes; null writes length 0.
	 */
	public void writeStream( ByteArrayOutputStream s, String name, byte[] value)
	{
		try 
		{
			m_str = name.getBytes("UTF8");
			m_short_buf.putShort( 0, (short) m_str.length );
			s.write( m_short_buf.array() );
			s.write( m_str );

			if (value != null)
			{
				m_int_buf.putInt(0, value.length );
				s.write( m_int_buf.array() );
				s.write( value );
			}	
			else
			{
				m_int_buf.putInt(0, 0);
				s.write( m_int_buf.array() );
			}
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);
		}
	}
	
	
	/**
	 * A zero name length where a name would start acts as an end marker for a record or a list.
	 */
	public void writeStreamEnd(ByteArrayOutputStream s)
	{
		try 
		{
			m_short_buf.putShort( 0, (short) 0 );
			s.write( m_short_buf.array() );	
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);
		}
	}

	/**
	 * This and the next two overloads write a bare value with no name or length prefix.
	 */
	public void writeStream( ByteArrayOutputStream s, short value)
	{
		try 
		{
			
			m_short_buf.putShort( 0, value );
			s.write( m_short_buf.array() );
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);			
		}
	}
	
	public void writeStream( ByteArrayOutputStream s, long value)
	{
		try 
		{
			
			m_long_buf.putLong( 0, value );
			s.write( m_long_buf.array() );
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);			
		}
	}

	public void writeStream( ByteArrayOutputStream s, int value)
	{
		try 
		{
			
			m_int_buf.putInt( 0, value );
			s.write( m_int_buf.array() );
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "write stream failed", e);			
		}
	}
	
	/**
	 * Returns the CRC32 as an unsigned 32-bit value in a long; null or empty data gives 0, the
	 * same value lost() stores and hashForRecordExist returns for a missing row.
	 */
	public long checkSum( byte[] data )
	{
		if ( data == null || data.length == 0 )
			return 0;
		CRC32 crc = new CRC32(); 
		crc.update( data );
		return  crc.getValue();
	}
	
	/**
	 * Begins a sync pass by replacing the pending collections with empty ones; the base produces
	 * no payload.
	 */
	public byte[] check()
	{
		records_add = new ContentValues();
		records_del = new ArrayList<String>();
		records_change = new ContentValues();
		return null;
	}
	
	/**
	 * Counts history rows for this client and provider; a null or empty cursor or any error
	 * reports false.
	 */
	public Boolean hasHistory()
	{
		try 
		{
			Cursor cur = m_server.syncmate_db.rawQuery("select count(*) " +
					" from history where " + 
					"client=" + m_server.current_client_id +
					" and provider=" + provider_id, null);			
			if (cur == null || cur.getCount() == 0)
				return false;		
			cur.moveToFirst();
			Long num = cur.getLong(0); 
			cur.close();
			return (num > 0 );
			
		}catch (Exception e) 
		{
			Log.e("syncmate", "hash failed", e);
			return false;
		}
	}
	
	/**
	 * Zeroes the stored hash at once, not through the pending collections, so any non-zero
	 * checksum will differ from it.
	 */
	public Boolean lost(String id)
	{
		m_server.syncmate_db.execSQL("update history set " + 
				"hash=0 where " +
				"client=" + m_server.current_client_id 
				+ " and " + 
				"provider=" + provider_id + " and " + 
				"element_id=?", new Object[] { id });
		return true;
	}

	/**
	 * This and the data methods below return failure or empty values because the base class has no
	 * data store.
	 */
	public Boolean set(String id, byte[] data)
	{
		return false;
	}
	
	public byte[] get( String id )
	{
		return null;
	}
	
	public Long add( byte[] data )
	{
		return null;
	}
	
	/**
	 * Removes every history row for this client and provider immediately, outside commit().
	 */
	public Boolean deleteAll()
	{
		m_server.syncmate_db.delete("history", 
				"client=" + m_server.current_client_id 
				+ " and " + 
				"provider=" + provider_id, null);
		return true;
	}
	
	/**
	 * The base only drops the history row.
	 */
	public Boolean delete(String id)
	{
		deleteHistoryRecord( id );
		return true;
	}
	
	public byte[] allTracks()
	{
		return null;
	}
	
	public byte[] allPlaylists()
	{
		return null;
	}

	public byte[] getGroups()
	{
		return null;
	}

	public byte[] getTracksForPlaylist( Long playlistId )
	{
		return null;
	}
	
	public Boolean delTrack( Long trackId )
	{
		return false;
	}

	public Boolean delPlaylist( Long trackId )
	{
		return false;
	}
	
	public Boolean delTrackFromPlaylist( Long trackId, Long playlistId )
	{
		return false;
	}
	
	public Long getTrackId( String name )
	{
		return null;
	}
	
	public Long addPlaylist( String name )
	{
		return null;
	}
	
	public Boolean addTrackToPlayList( Long trackId, Long playlistId )
	{
		return false;
	}
	
	public long addTrackToPlayList( String trackName, Long playlistId )
	{
		return 0;
	}
	
	public Boolean renamePlaylist( Long playlistId, String name )
	{
		return false;
	}

	public void scanMediaFile( String fileName )
	{
	}

	public boolean isBTEnabled()
	{
		return false;
	}
			
	/**
	 * Queued until commit(); check() must have run first, and a repeated id replaces the earlier
	 * hash.
	 */
	public void addHistory( String elementId, long hash)
	{
		records_add.put( elementId, hash );
	}
	
	/**
	 * Writes immediately instead of queuing in records_change.
	 */
	public void updateHistory( String elementId, long hash)
	{
		m_server.syncmate_db.execSQL( "update history set " + 
				"hash=" + String.valueOf(hash) + " where " +
				"client=" + m_server.current_client_id 
				+ " and " + 
				"provider=" + provider_id + " and " + 
				"element_id=?", new Object[] { elementId });
	}
	
	/**
	 * Deletes immediately instead of queuing in records_del.
	 */
	public void deleteHistoryRecord( String elementId)
	{	  
		m_server.syncmate_db.delete("history", 
				"client=" + m_server.current_client_id + " and " + 
				"provider=" + provider_id + " and " +
				"element_id=?", new String[] { String.valueOf(elementId) } );	  
	}
	
	/**
	 * Returns the stored hash, or 0 for no row, a null cursor or a query error, so a missing row
	 * and a stored 0 look the same; the value is also kept in m_hash.
	 */
	public long hashForRecordExist( String elementId )
	{
		try 
		{
			Cursor cur = m_server.syncmate_db.rawQuery("select hash" + 
					" from history where " + 
					"client=" + m_server.current_client_id +
					" and provider=" + provider_id + 
					" and element_id=?", new String[] { elementId });
			
			if (cur == null)
				return 0;
			if (cur.getCount() == 0)
			{
				cur.close();
				return 0;
			}
			cur.moveToFirst();
			m_hash = cur.getLong(0); 
			cur.close();
			
			return m_hash;
		} 
		catch (Exception e) 
		{
			Log.e("syncmate", "hash failed", e);
			return 0;
		}
	}

	long m_hash;
	
	/**
	 * After this, commit() only runs an empty transaction, and addHistory throws until check()
	 * runs again.
	 */
	public void cancel()
	{
		records_add = null;
		records_del = null;
		records_change = null;
	}
		
	/**
	 * Applies inserts, then deletes, then updates in one transaction, so an id queued for both
	 * adding and deleting ends up absent; any exception logs, returns false and rolls everything
	 * back.
	 */
	public Boolean commit()
	{
		m_server.syncmate_db.beginTransaction();
		try 
		{
			if (records_add != null && records_add.size() > 0)
			{
				for( Map.Entry<String , Object> rec: records_add.valueSet() )
				{
					ContentValues values = new ContentValues();				
					values.put("element_id", rec.getKey() );
					values.put("provider", provider_id );
					// The hash is stored through its string form.
					values.put("hash", rec.getValue().toString() );
					values.put("client", m_server.current_client_id );
					m_server.syncmate_db.insert("history", null, values );
				}
			}
			
			if (records_del != null && records_del.size() > 0)
			{
				for( String del: records_del )
				{	
					m_server.syncmate_db.delete("history", 
							"client=" + m_server.current_client_id + " and " + 
							"provider=" + provider_id + " and " +
							"element_id=?", new String[] { String.valueOf(del) } );
				}
			}
			
			if (records_change != null && records_change.size() > 0)
			{
				for( Map.Entry<String , Object> rec: records_change.valueSet() )
				{
					m_server.syncmate_db.execSQL("update history set " 
							+ "hash=" + rec.getValue().toString()
							 + " where " + 
							"client=" + m_server.current_client_id +
							" and provider=" + provider_id + 
							" and element_id=?", new Object[] { rec.getKey() } );
				}
			}
			// Must be reached before endTransaction in the finally block, or the whole batch is
			// rolled back.
			m_server.syncmate_db.setTransactionSuccessful();
			return true;
		}
		catch (Exception e) 
		{
			Log.e("syncmate", "commit failed", e);
			return false;
		}
		finally 
		{
			m_server.syncmate_db.endTransaction();
		}
	}

	/**
	 * Same effect as deleteAll, done with a raw SQL statement.
	 */
	public void refreshSync()
	{
		m_server.syncmate_db.execSQL( "delete from history" + 
				" where client" + 
				"=" + m_server.current_client_id +
				" and provider" + 
				"=" + provider_id );

	}

	/**
	 * Empty synchronized lifecycle hooks.
	 */
	public synchronized void start()
	{}

	public synchronized void stop() 
	{
	}
}
