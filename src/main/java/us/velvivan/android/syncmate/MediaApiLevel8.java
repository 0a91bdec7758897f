package us.velvivan.android.syncmate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Reads and changes MediaStore playlists and external audio tracks, and writes listings as records
 * built with ProviderApi's writeStream helpers.
 */
public class MediaApiLevel8 extends ProviderApi {

	
	/**
	 * Extends a basic pointer to an id / long.
	 * This is needed because of the normal parallel execution behavior -
	 * Method is spawned, method continues, method wants value but value isn't known / will be
	 * assigned later.
	 * @see #addTrackToPlayList(String, Long)
	 */
	private class idObj{
		/**
		 * Filled in by the scan callback on another thread and also used as the monitor that the
		 * caller waits on.
		 */
		public long id = 0;
		/** Set by the scan callback, with or without an id, before it notifies. */
		public boolean done = false;
	}
	
	/**
	 * The cursor reads use these positions (0 id, 1 duration, 2 title, 3 size, 4 date, 5 path), so
	 * reordering breaks every getLong/getString call.
	 */
	private static final String[] MEDIA_PROJECTION = {
		MediaStore.Audio.Playlists._ID, // 0
		MediaStore.MediaColumns.DURATION, // 1
		MediaStore.MediaColumns.TITLE, // 2
		MediaStore.MediaColumns.SIZE, // 3
		MediaStore.MediaColumns.DATE_MODIFIED, // 4
		MediaStore.MediaColumns.DATA // 5
	};
	
	/**
	 * Same positions as MEDIA_PROJECTION, except that index 0 is the member's audio id rather than
	 * the member row id.
	 */
	private static final String[] MEDIA_PROJECTION2 = {
		MediaStore.Audio.Playlists.Members.AUDIO_ID,// 0  
		MediaStore.MediaColumns.DURATION, // 1
		MediaStore.MediaColumns.TITLE, // 2
		MediaStore.MediaColumns.SIZE, // 3
		MediaStore.MediaColumns.DATE_MODIFIED, // 4
		MediaStore.MediaColumns.DATA // 5
	};	
	
	/**
	 * Record tags that start each entry in the listings.
	 */
	static final String C_playlist = "_playlist";
	static final String C_track = "_track";
		
	MediaApiLevel8(SyncMateService c) {
		super(c);
		
	}

	/**
	 * Creates a HushStream-style list of all of the known playlists.
	 */
	public byte[] allPlaylists() {
		// Just list all of the playlists
		ByteArrayOutputStream b = new ByteArrayOutputStream(0);
		Cursor c = null;
		
		try {
			// A failed query leaves c null, and the result is then just the closing end marker.
			c = m_server.mContext.getContentResolver().query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					new String[] {
							// Only need the ID and name
							MediaStore.Audio.Playlists._ID,
							MediaStore.Audio.Playlists.NAME }, null, null,
					null); // using default sort order
		} catch (Exception e) {
			// Eat any query errors
		}
		
		if (c != null) {
			// Each record is a tag, its fields and an end marker; the extra writeStreamEnd after
			// the loop closes the whole list.
			while (c.moveToNext()) {
				writeStream(b, C_playlist);
				writeStream(b, "id", c.getLong(0));
				writeStream(b, "Playlist", c.getString(1));
				writeStreamEnd(b);
			}
			c.close();
		}
		writeStreamEnd(b);

		return b.toByteArray();
	}

	/**
	 * Generate a HushStream-style list of tracks contained in the provided
	 * Playlist.
	 * @param id  Pointer to the playlist
	 * @return	A complete HushStream-style listing of all of the tracks within
	 * 			the specified playlist, including header and footer.
	 */
	public byte[] getTracksForPlaylist(Long id) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(0);
		Cursor c = null;
	
		try {
			// Unboxing a null id happens inside the try block, so a null id also gives an empty
			// listing.
			c = m_server.mContext
					.getContentResolver()
					.query(MediaStore.Audio.Playlists.Members
							.getContentUri("external", id), MEDIA_PROJECTION2,
							null, null, null);
		} catch (Exception e) {
		}
		if (c != null) {
			while (c.moveToNext()) {
				// For each track
				writeStream(b, C_track);
				writeStream(b, "id", c.getLong(0));
				writeStream(b, "date", c.getLong(4));
				writeStream(b, "size", c.getLong(3));
				writeStream(b, "duration", c.getLong(1));
				writeStream(b, "FileName", c.getString(5));
				writeStream(b, "title", c.getString(2));
				writeStreamEnd(b);
			}
			c.close();
		}

		writeStreamEnd(b);
		
		return b.toByteArray();
	}
	/**
	 * Unlinks (and eliminates!) a known track with the specified id.
	 * @param id  Track ID to delete
	 * @return true if successful, false otherwise
	 */
	public Boolean delTrack(Long id) {
		Cursor c = null;
		try {
			c = m_server.mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MEDIA_PROJECTION,
					MediaStore.MediaColumns._ID + "=" + id, // identify the correct ID
					null, 
					null);
		} catch (Exception e) {
		}
		if (c != null && c.moveToFirst()) {
			// The file path is read before the MediaStore row is deleted. The method returns
			// whether the file itself was removed, so it can return false after the row is already
			// gone.
			File trackfile = new File(c.getString(5));
			m_server.mContext.getContentResolver().delete(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media._ID + "=" + id, null);
			c.close();
			return trackfile.delete();
		}
		if (c != null) c.close();
		return false;
	}
	
	/**
	 * Returns the pointer to a specific track (by file path)
	 * @param id  Track path
	 * @return The track's pointer, if it exists on the file system
	 */
	public Long getTrackId(String id) {
		Cursor c = null;
		try {
			c = m_server.mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MEDIA_PROJECTION,
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { id }, 
					null);
		} catch (Exception e) {
			// Query errors are ignored
		}
		// Looks up the track by exact file path and returns null when the path is not indexed.
		if (c != null && c.moveToFirst()) {			
			long trackID = c.getLong(0);
			c.close();
			return trackID;
		} else {
			if (c != null) c.close();
			return null;
		}
	}

	/**
	 * Removes a known track from a known playlist.
	 * @param trackId  Pointer to the track to remove
	 * @param playListId  Pointer to the playlist containing the track
	 * @return True if the track was removed from the playlist, false otherwise.
	 */
	public Boolean delTrackFromPlaylist(Long trackId, Long playListId) {
		int retVal = 0;
		try {
			retVal = m_server.mContext.getContentResolver().delete(
					MediaStore.Audio.Playlists.Members.getContentUri(
							"external", playListId),
					MediaStore.Audio.Playlists.Members.AUDIO_ID + "="
							+ trackId, null);
		} catch (Exception e) {
		}
		// True only when at least one membership row was removed.
		if (retVal > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds an existing track to an existing playlist
	 * @param trackId  Pointer to the track to add
	 * @param playlistId  Pointer to the playlist that should get the track
	 * @return True if the track & playlist were found & correct, false otherwise.
	 */
	public Boolean addTrackToPlayList(Long trackId, Long playlistId) {
		Uri test = null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId);
		// Play order is the count of the playlist's members, so the track goes after them.
		Cursor members = m_server.mContext.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), new String[] { MediaStore.Audio.Playlists.Members._ID }, null, null, null);
		values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, members == null ? 0 : members.getCount());
		if (members != null) members.close();
		try {
			test = m_server.mContext.getContentResolver().insert(
					MediaStore.Audio.Playlists.Members.getContentUri("external",
							playlistId),
					values);
		} catch (Exception e) {
			// On a failed insert, test stays null and the method returns false.
			Log.e("syncmate", e.toString());
		}
		if (test != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds a newly uploaded file to a provided playlist ID.
	 * This method uses threads and waits to ensure that the Track ID is known before moving on.
	 * @param tempFileName  The full path to the saved temp file.
	 * @param playListId  The playlist to add this file to.
	 * @return The ID of the scanned track, or 0 for a file that is not media.
	 */
	public long addTrackToPlayList(final String tempFileName, final Long playListId) {
		// Blocks the calling thread until the media scanner callback has indexed the file and
		// added it to the playlist.
		final idObj trackId = new idObj();

		Thread listThread = new Thread() {
			public void run() {
				MediaScannerConnection.scanFile(m_server.mContext, new String[] {tempFileName}, null, new MediaScannerConnection.OnScanCompletedListener() {					
					@Override
					public void onScanCompleted(String path, Uri uri) {
						// The last segment of the scanned URI is the media id; a URI ending in
						// "/57" gives 57. A file that is not media gives no URI, and the id stays 0.
						if (uri != null) {
							trackId.id = Long.parseLong(uri.getLastPathSegment());
							addTrackToPlayList(trackId.id, playListId);
						}
						synchronized (trackId) {
							trackId.done = true;
							trackId.notifyAll();
						}
					}
				});
			}
		};

		listThread.start();
		synchronized (trackId) {
			try {
				while (!trackId.done)
					trackId.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Holds the id the callback set before it notified, or 0 for a file that is not media.
		return trackId.id;
	}

	/**
	 * Return a complete list of Track IDs known to the device.
	 */
	public byte[] allTracks() {
		ByteArrayOutputStream b = new ByteArrayOutputStream(0);
		Cursor c = null;
		
		try {
			c = m_server.mContext.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MEDIA_PROJECTION,
					null, // no selection
					null, 
					null); // using default sort order
		} catch (Exception e) {
		}
		if (c != null) {
			while (c.moveToNext()) {
				// For each track
				writeStream(b, C_track);
				writeStream(b, "id", c.getLong(0));
				writeStream(b, "date", c.getLong(4));
				writeStream(b, "size", c.getLong(3));
				writeStream(b, "duration", c.getLong(1));
				writeStream(b, "FileName", c.getString(5));
				writeStream(b, "title", c.getString(2));
				writeStreamEnd(b);
			}
			c.close();
		}
		writeStreamEnd(b);
	
		return b.toByteArray();
	}
	
	/**
	 * Deletes a playlist;
	 * Here on the filesystem, this just removes the entry for the playlist from the MediaStore database.
	 * @param id  Pointer to the playlist to remove
	 * @return True if playlist successfully removed, false otherwise.
	 */
	public Boolean delPlaylist(Long id) {
		int retVal = 0;
		try {
			retVal = m_server.mContext.getContentResolver().delete(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Playlists._ID + "=" + id, null);
		} catch (Exception e) {
		}
		
		// True only when at least one playlist row was removed.
		if (retVal > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Renames an existing playlist.
	 * @param id  Pointer to the playlist to rename.
	 * @param newName  New file system name for the playlist.
	 * @return True if playlist successfully renamed, false otherwise.
	 */
	public Boolean renamePlaylist(Long id, String newName) {
		
		int retVal = 0;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, newName);
		try {
			retVal = m_server.mContext.getContentResolver().update (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					values, MediaStore.Audio.Playlists._ID+ "=" + id,
					null);
		} catch (Exception e) {
		}
		// True only when at least one playlist row was updated.
		if (retVal > 0) {
			return true;
		} else {			
			return false;
		}
	}

	/**
	 * Adds a new playlist to the MediaStore provider
	 * @param name Requested name for the new playlist
	 * @return Pointer to the created playlist, or null on error.
	 */
	public Long addPlaylist(String name) {		
		Uri test = null;
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		
		try {
			test = m_server.mContext.getContentResolver().insert (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					values);
		} catch (Exception e) {
		}
		if (test != null) {
			// The new playlist's id is the last path segment of the returned URI.
			return Long.parseLong(test.getLastPathSegment());
		} else {
			return null;
		}
	}
	
	/**
	 * Provides a nicety for indexing a newly uploaded media file, so that a group of tracks
	 * can be uploaded first and the playlist made afterwards.
	 * @param filename  The file to add to the DB.
	 */
	public void scanMediaFile(String filename){
		// Returns before scanning finishes, so getTrackId can still return null for this file
		// right afterwards.
		MediaScannerConnection.scanFile(m_server.mContext, new String[] {filename}, null, new MediaScannerConnection.OnScanCompletedListener() {					
			@Override
			public void onScanCompleted(String path, Uri uri) {
				// Purposefully left blank
			}
		});
	}
	
	
	/**
	 * Returns the duration in milliseconds as reported by MediaPlayer, or 0 when the file cannot
	 * be opened or prepared. The player is released on both paths.
	 */
	public static long getDurationOfSound(Context context, String path)
	  {
	    MediaPlayer mp = new MediaPlayer();
	    try {
	      mp.setDataSource(path);
	      mp.prepare();
	      return mp.getDuration();
	    } catch (Exception e) {
	      return 0;
	    } finally {
	      mp.release();
	    }
	  }
	
}
