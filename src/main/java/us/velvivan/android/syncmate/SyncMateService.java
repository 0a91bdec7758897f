/*
 * Runs a background TCP server, on port 43603 unless changed, that a sync client talks to through
 * a little-endian binary request and reply protocol covering contacts, calendar events, bookmarks,
 * SMS, the call log, media playlists and files. listenConnection accepts each socket and applies
 * the sync, wifi, allow-list and approval rules read from shared preferences. A socket that passes
 * replaces the current connection and gets its own workConnection thread. That thread reads
 * packets with a 6-byte header, dispatches on the code and replies with the code plus one, or 19
 * on failure. Provider helpers are built lazily after a blocking runtime-permission request and
 * keep history in an SQLite database opened by initSrv. Writes that plain file access refuses go
 * through granted storage trees mapped in smartLinks.
 */
package us.velvivan.android.syncmate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.telephony.SmsMessage;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Android service that owns the listener thread, the shared connection state and the lazily built
 * provider helpers. Bound callers reach it through LocalBinder, and the worker and listener
 * threads use it as their enclosing instance.
 */
public class SyncMateService extends Service {

	/**
	 * Binder handed out by onBind. Callers in the same process use getService to get this service
	 * object itself, with no marshalling.
	 */
	public class LocalBinder extends Binder {
		SyncMateService getService() {
			return SyncMateService.this;
		}
	}

    /**
     * Column names of the history table that DatabaseHelper creates. SM_RECORD_HASH names the
     * column holding each synced record's hash.
     */
    public static final String SM_ID = "_id";
	public static final String SM_RECORD_HASH = "hash";

    public static final String LogTag = "syncmate";

//default service port
    public int server_port=43603; 

    /**
     * True between AS_START_SYNC and AS_END_SYNC, and reset when a worker starts or cancels. While
     * it is set, listenConnection closes every new socket right after accept, so a running sync is
     * not displaced by another client.
     */
    public Boolean nowSyncing = false;

	/**
	 * Partial wake lock created in initSrv and shared by all workers. Each connection acquires it
	 * for its whole life and releases it in a finally block; run first releases it if it is still
	 * held from an earlier connection.
	 */
	PowerManager.WakeLock wl=null;
	/**
	 * Wifi lock held only while a connection is open and the status check in run passed. It is
	 * null otherwise, and every use checks for null first.
	 */
	WifiManager.WifiLock wlwifi = null;


// Client connection & Session data
	public NotificationManager mNM;

	/**
	 * Socket of the connection now being served. listenConnection closes the previous socket
	 * before storing a new one, which makes the older worker's blocked read fail and end that
	 * worker.
	 */
	public Socket work;

	/**
	 * Listening socket opened by listenConnection. stop closes it, which makes the blocked accept
	 * throw and ends the listener thread.
	 */
	public ServerSocket server;

	public SharedPreferences mPrefs;

	public Context mContext;

	/**
	 * Answer to the pending wifi approval. listenConnection resets it to 0 and polls it: -1
	 * rejects the socket, 0 still pending when the 30 s window ends also rejects, and any other
	 * value accepts. The decision is written by code outside the listener.
	 */
	public short ip_approval;

	/**
	 * Id this device sends in reply to AS_GET_MACHINE_ID. It is loaded or created once by uid()
	 * during initSrv.
	 */
	public String AndrouidUID = null;

	/**
	 * Provider helpers stay null until the matching init*IfNeeded call gets its permissions and
	 * builds them. m_bookmarks and m_bluetooth are the exception: initSrv builds them up front.
	 */
	public ProviderApi m_events = null;
	public ProviderApi m_contacts = null;
	public BrowserApi m_bookmarks = null;
	public CallLogApi m_calllog = null;
	public ProviderApi m_mediafiles = null;
	public SmsApi m_sms = null;
	public ProviderApi m_bluetooth = null;
	/**
	 * Handler of a bound UI. While it is null, wifi approval posts a notification and waits for a
	 * handler to appear instead of asking directly.
	 */
	public Handler mHandler = null;

	/**
	 * The _id, held as text, of the clients row for the peer that last sent AS_GET_MACHINE_ID.
	 */
	public String current_client_id = null;

	/**
	 * Incoming SMS captured by SmsListener and not yet fetched by the client. The receiver and the
	 * worker thread both touch it, so every access synchronizes on the list itself. AS_PING tells
	 * the client when the list is non-empty.
	 */
	List<ContentValues> receivedSMS = new ArrayList<ContentValues>();

    //Messages to Service
		public static final int MESSAGE_BT_OFF = 1;
		public static final int MESSAGE_BT_ON = 2;
		/**
		 * Message codes sent to mHandler. REQUEST_APPROVAL_IP carries the peer ip as obj;
		 * CANCEL_APPROVAL_IP asks the UI to close its dialog once the 30 s approval window has run
		 * out.
		 */
		public static final int MESSAGE_REQUEST_APPROVAL_IP = 3;
		public static final int MESSAGE_CANCEL_APPROVAL_IP = 4;

    // Smart links for external cards: key - data path on the card, value - URI of the granted tree
    static private Bundle smartLinks = new Bundle();
    /**
     * Waits out a fixed 15 s deadline and then stops the service. A notify on mBinder only wakes
     * the loop early, and the loop then waits the time still left, so the delay is never
     * shortened. Example: woken after 4 s, it recomputes left as about 11000 ms and waits again.
     */
    Runnable mTask = new Runnable() {
        public void run() {
				//Sleep 15 sec. before Service will shutdown
				long endTime = System.currentTimeMillis() + 15 * 1000;
				while (System.currentTimeMillis() < endTime) {
					// Object.wait needs the caller to hold the monitor of the object it waits on,
					// hence the synchronized block on mBinder.
					synchronized (mBinder) {
						try {
							// wait(0) would wait with no end, so a deadline just passed waits no more.
							long left = endTime - System.currentTimeMillis();
							if (left > 0) mBinder.wait(left);
						} catch (Exception e) {
						}
					}
				}
            // Reached only after the full deadline, on whatever thread executes the Runnable.
            stopSelf();
        }
    };

    /**
     * Single binder instance, handed to every bind. It also serves as the monitor that mTask waits
     * on.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Capability flags, set once when the class loads by the static blocks below. Most are set by
     * trying to load a class that exists only from a given platform level; level 19 is read from
     * SDK_INT instead. The init*Api methods read these flags to pick an implementation.
     */
    public static Boolean mApi11Available;
    public static Boolean mApi14Available;

// Check availability of API level 4
	public static Boolean mApi4Available;
    static {
        try {
            // Probes this app's own SmsApiLevel4 class rather than a platform class. Any exception
            // while loading it clears the flag.
            Class.forName("us.velvivan.android.syncmate.SmsApiLevel4");
            mApi4Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 4 unsupported");
            mApi4Available = Boolean.FALSE;
        }
    }

// Check availability of API level 8
	public static Boolean mApi8Available;
    static {
        try {
            Class.forName("android.app.backup.BackupAgentHelper");
            mApi8Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 8 unsupported");
            mApi8Available = Boolean.FALSE;
        }
    }

// Check availability of API level 5
	public static Boolean mApi5Available;
    static {
        try {
            Class.forName("android.provider.ContactsContract");
            mApi5Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 5 unsupported");
            mApi5Available = Boolean.FALSE;
        }
    }

    public static Boolean mApi19Available;
    static {

        // Level 19 is compared against SDK_INT directly instead of being found with a class probe.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.e(LogTag, "Api level 19 unsupported");
            mApi19Available = Boolean.FALSE;
        } else {
            mApi19Available = Boolean.TRUE;
        }
    }

// Check availability of API level 11
    static {
        try {
            Class.forName("android.animation.Animator");
            mApi11Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 11 unsupported");
            mApi11Available = Boolean.FALSE;
        }
    }

// Check availability of API level 14
    static {
        try {
            Class.forName("android.provider.CalendarContract");
            mApi14Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 14 unsupported");
            mApi14Available = Boolean.FALSE;
        }
    }
    

	/**
	 * Size of every packet buffer and of both socket buffers: 15 * 1024 = 15360 bytes. One packet
	 * therefore holds at most 15360 - 6 = 15354 payload bytes.
	 */
	static final int MAXBLOCK = 15*1024;
    
    //Protocol command codes
	static final int AS_PING = 0x00000000;
	/**
	 * Request codes. A reply carries the request code plus one, or 19 on failure, so the request
	 * codes in this table are even. Example: AS_GET_CONTACT (0x06) is answered with 0x07.
	 */
	static final int AS_GET_CONTACT_COUNT = 0x00000002;
	static final int AS_GET_CONTACT = 0x00000006;
	/**
	 * AS_ERROR plus one is 19, the same value as the RESPONSE_ERROR code that workConnection sends
	 * when a request fails.
	 */
	static final int AS_ERROR = 0x00000012;
	static final int AS_SET_CONTACT = 0x00000008;
	static final int AS_ADD_CONTACT = 0x0000000a;
	static final int AS_DEL_CONTACT = 0x0000000c;
	static final int AS_GET_MACHINE_ID = 0x0000000e;
	static final int AS_CHECK_CONTACTS = 0x00000014;
	static final int AS_DEL_ALL_CONTACTS = 0x00000016;
	static final int AS_COMIT_CONTACTS = 0x00000018;
	static final int AS_REFRESH_SYNCH = 0x0000001a;
	static final int AS_GET_APPOINT = 0x0000001c;
	static final int AS_SET_APPOINT = 0x0000001e;
	static final int AS_ADD_APPOINT = 0x00000020;
	static final int AS_DEL_APPOINT = 0x00000022;
	static final int AS_CHECK_APPOINTS = 0x00000024;
	static final int AS_DEL_ALL_APPOINTS = 0x00000026;
	static final int AS_COMIT_APPOINTS = 0x00000028;
	static final int AS_GET_TASK = 0x0000002a;
	static final int AS_SET_TASK = 0x0000002c;
	static final int AS_CHECK_TASKS = 0x00000032;
	static final int AS_DEL_ALL_TASKS = 0x00000034;
	static final int AS_COMIT_TASKS = 0x00000036;
	static final int AS_GET_FILE = 0x00000038;
	static final int AS_SET_FILE = 0x0000003a;
	static final int AS_GET_DIR = 0x0000003c;
	static final int AS_GET_BATTERY = 0x0000003e;
	static final int AS_ADD_TASK = 0x0000002e;
	static final int AS_DEL_TASK = 0x00000030;
	static final int AS_SET_TIME = 0x00000040;
	static final int AS_GET_FILE_INFO = 0x00000042;
	static final int AS_GET_FREE_SIZE = 0x00000044;
	static final int AS_CREATE_DIR = 0x00000046;
	static final int AS_DELETE_FILE = 0x00000048;
	static final int AS_READ_PWI = 0x0000004a;
	static final int AS_WRITE_PWI = 0x0000004c;
	static final int AS_GET_INSTALL_LIST = 0x0000004e;
	static final int AS_GET_MSG_STORES = 0x00000052;
	static final int AS_GET_MSG_FOLDERS = 0x00000054;
	static final int AS_GET_MESSAGES = 0x00000056;
	/**
	 * Code of one fragment of a long request; the worker acknowledges each fragment with a single
	 * zero byte. Replies too long for one packet go out as fragments under this code plus one, 93.
	 */
	static final int AS_MORE_DATA_AVAILABLE = 0x0000005c;
	static final int AS_DEL_MSG = 0x0000005e;
	static final int AS_GET_ALERTS = 0x00000062;
	static final int AS_GET_WINVER = 0x00000060;
	static final int AS_GET_DEVINFO = 0x00000064;
	static final int AS_DEL_DIR = 0x00000066;
	static final int AS_EXITDRV = 0x00000068;
	static final int AS_DRVVER = 0x0000006a;
	static final int AS_EXEC = 0x0000006c;
	static final int AS_GETCALL_LOG = 0x0000006e;
	static final int AS_CHECKINET = 0x00000070;
	static final int AS_ADD_APPOINT2 = 0x00000076;
	static final int AS_SET_APPOINT2 = 0x00000074;
	static final int AS_DEL_APPOINT2 = 0x00000078;
	static final int AS_SEND_SMS_DR = 0x00000072;
	static final int AS_ADD_CONTACT2 = 0x0000007c;
	static final int AS_SET_CONTACT2 = 0x0000007a;
	static final int AS_DEL_CONTACT2 = 0x0000007e;
	static final int AS_ADD_TASK2 = 0x00000086;
	static final int AS_SET_TASK2 = 0x00000084;
	static final int AS_DEL_TASK2 = 0x00000088;
	static final int AS_CANCEL_APPOINTS = 0x00000080;
	static final int AS_CANCEL_CONTACTS = 0x00000082;
	static final int AS_CANCEL_TASKS = 0x0000008a;
	static final int AS_LOST_CONTACT = 0x000000a0;
	static final int AS_LOST_TASK = 0x000000a4;
	static final int AS_DEV_RESOLUTION = 0x000000d6;
	static final int AS_WRITE_PWI2 = 0x000000d8;
	static final int AS_GET_SYNC_AGENTS = 0x000000da;
	static final int AS_SET_SYNC_AGENTS = 0x000000dc;
	static final int AS_SET_FILE_ATTRIBUTES = 0x000000de;
	static final int AS_RENAME_FILE = 0x000000d4;
	static final int AS_LOST_NOTE = 0x000000d0;
	static final int AS_CANCEL_NOTES = 0x000000d2;
	static final int AS_LOST_APPOINT = 0x000000a2;
	static final int AS_COMIT_NOTES = 0x000000ce;
	static final int AS_CHECK_NOTES = 0x000000ca;
	static final int AS_DEL_ALL_NOTES = 0x000000cc;
	static final int AS_DEL_NOTE = 0x000000c8;
	static final int AS_SET_NOTE = 0x000000c4;
	static final int AS_GET_NOTE = 0x000000c2;
	static final int AS_RESET_PDA = 0x000000c0;
	static final int AS_RESTORE_PIM = 0x000000be;
	static final int AS_BACKUP_PIM = 0x000000bc;
	static final int AS_GET_CATEGORIES = 0x000000b8;
	static final int AS_SET_MSG_PROP_LS = 0x00000092;
	static final int AS_SET_LARGE_MSG_BODY = 0x00000098;
	static final int AS_SET_MSG_PROP_LE = 0x00000094;
	static final int AS_GET_WAV_FROM_NOTE = 0x00000096;
	static final int AS_CREATE_MAIL_ACCOUNT = 0x0000009a;
	static final int AS_GET_DEVINFO2 = 0x0000009e;
	static final int AS_GET_REGVALUE = 0x0000009c;
	static final int AS_ADD_NOTE = 0x000000c6;
	static final int AS_SET_MSG_PROP = 0x00000090;
	static final int AS_ADD_MESSAGE = 0x0000008e;
	static final int AS_ADD_MSG_FOLDER = 0x0000008c;
	static final int AS_SEND_SMS = 0x00000050;
	static final int AS_GET_MSG_ITEM_PROP = 0x00000058;
	static final int AS_GET_OWNER = 0x0000005a;
	static final int AS_GET_AVAILABLE_DISKS = 0x000000e0;
	static final int AS_ADDFILEWATCH = 0x000000e2;
	static final int AS_DELFILEWATCH = 0x000000e2;
	static final int AS_START_SYNC = 0x000000e4;
	static final int AS_END_SYNC = 0x000000e6;
	static final int AS_GET_CUR_SYNC_AGENT = 0x000000e8;
	static final int AS_GET_BOOKMARK = 0x000000ea;
	static final int AS_SET_BOOKMARK = 0x000000ec;
	static final int AS_CHECK_BOOKMARKS = 0x000000f2;
	static final int AS_DEL_BOOKMARK = 0x000000f0;
	static final int AS_DEL_ALL_BOOKMARKS = 0x000000f4;
	static final int AS_COMIT_BOOKMARKS = 0x000000f6;
	static final int AS_ADD_BOOKMARK = 0x000000ee;
	static final int AS_CANCEL_BOOKMARKS = 0x000000fa;
	static final int AS_LOST_BOOKMARK = 0x000000f8;
	static final int AS_RUN_APPLESCRIPT = 0x000000fc;
	static final int AS_APPSUPPORTFOLDER = 0x000000fe;
	static final int AS_SYNCPREPARE = 0x00000104;
	static final int AS_GETFILECHANGES = 0x00000102;
	static final int AS_DELALLFILEWATCHES = 0x00000106;
	static final int AS_DEL_DIR_TRASH = 0x00000108;
	static final int AS_DEL_FILE_TRASH = 0x0000010a;
	static final int AS_GET_SAFARI_PATH = 0x0000010c;
	static final int AS_CREATE_SYM_LINK = 0x0000010e;
	static final int AS_SECURE_CONNECTION = 0x00000110;
	static final int AS_GET_FILE_ATTRIBUTES = 0x00000112;
	static final int AS_GET_EXTERNAL_STORAGE = 0x00000114;
    static final int AS_GET_EXTERNAL_STORAGES = 0x000003f2;
    static final int AS_CLOSE_CACHED_FILE = 0x00000116;
    static final int AS_GET_ALL_PLAYLISTS = 0x00000118;
    static final int AS_GET_ALL_TRACKS = 0x0000011a;
    static final int AS_GET_TRACKS_FOR_PLAYLIST = 0x0000011c;
    static final int AS_ADD_PLAYLIST = 0x0000011e;
    static final int AS_RENAME_PLAYLIST = 0x00000122;
    static final int AS_DEL_PLAYLIST = 0x00000120;
    static final int AS_ADD_TRACK_TO_PLAYLIST = 0x00000124;
    static final int AS_DEL_TRACK_FROM_PLAYLIST = 0x00000126;
    static final int AS_DEL_TRACK = 0x0000012a;
    static final int AS_RESCAN_MEDIA_LIBRARY = 0x00000128;
    static final int AS_GET_MEDIA_PATH = 0x0000012c;
	static final int AS_HAS_CONTACTS_HISTORY = 0x0000012e;
	static final int AS_HAS_BOOKMARKS_HISTORY = 0x00000130;
    static final int AS_HAS_APPOINTS_HISTORY = 0x00000132;
    static final int AS_SCAN_MEDIA_FILE = 0x00000134;
    static final int AS_GET_TRACK_ID = 0x00000136;
    static final int AS_GET_API_VERSION = 0x0000013c;
	static final int AS_IS_TABLET = 0x0000013a;
	static final int AS_GET_RECEIVED_SMS = 0x00000140;
	/**
	 * Length of the packet header: three little-endian shorts for the code, the channel and the
	 * payload size. This is why every payload starts at offset 6.
	 */
	static final int ASYNC_HEADER_EMPTYSIZE = 6;

	/**
	 * Same values as the private copies inside DatabaseHelper; those copies are the ones passed to
	 * SQLiteOpenHelper.
	 */
	public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "sync_history.db";

	/**
	 * Preference keys. listenConnection and run read these keys as string literals, so renaming a
	 * constant here does not change what they read.
	 */
	public static final String WiFiKey = "wifi";
	public static final String WiFiAccessKey = "wifi_access";
	public static final String WiFiApproveKey = "wifi_approve";
	public static final String ServiceStateKey = "service_state";
    public static final String BtServiceKey = "bluetoothServer";
    public static final String USBKey = "usb";

	/**
	 * Opened in initSrv. syncmate_db then stays open for the whole life of the service and is
	 * shared by every thread.
	 */
	private DatabaseHelper databaseHelpher;
    public SQLiteDatabase syncmate_db;

    public static final String HISTORY_TABLE_NAME = "history";
    public static final String CLIENTS_TABLE_NAME = "clients";

	/**
	 * The wake lock, the wifi lock and some log lines use this same text, but as literals.
	 */
	private static final String TAG = "lockedBySyncMate";

	public static final String SM_ELEMENT_ID = "element_id";
	public static final String SM_CLIENT = "client";
	public static final String SM_PROVIDER = "provider";

	public static final String IPLIST_TABLE_NAME = "iplist";
	public static final String SM_IP = "ip";
	public static final String SM_IP_TITLE = "title";

	public static final String PROVIDERS_TABLE_NAME = "providers";
	public static final String SM_EVENTS = "events";
	public static final String SM_CONTACTS = "contacts";
	public static final String SM_BOOKMARKS = "bookmarks";

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private SmsListener smsreceiver;

    private MediaMountedReceiver mediareceiver;

    /**
     * Rebuilds smartLinks each time a volume is mounted, so a card inserted while the service runs
     * also gets its granted tree mapped.
     */
    public class MediaMountedReceiver extends BroadcastReceiver
    {
        public static final String ACTION = "android.intent.action.MEDIA_MOUNTED";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateExternalMap(context);
        }
    }

    /**
     * Returns the last element of a non-empty array. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static <T> T last(T[] array) {
        return array[array.length - 1];
    }

    /**
     * True when path equals a smartLinks key or lies below one, so it can be written through a
     * granted storage tree. Comparing against the key plus "/" keeps "/storage/card2" from
     * matching the key "/storage/card".
     */
    public Boolean hasAccess(String path) {
        synchronized (smartLinks) {
            for (String key:smartLinks.keySet()) {
                if (path.equals(key) || path.startsWith(key + "/")) {
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Resolves a file path to the DocumentFile inside the granted tree whose key prefixes it, with
     * one findFile per path segment. Returns null when no key matches or any segment is missing.
     * Example: key "/storage/card" with path "/storage/card/Music/a.mp3" leaves tail
     * "Music/a.mp3", so the walk is findFile("Music") and then findFile("a.mp3").
     */
    public DocumentFile makeDocument (String path) {
        synchronized (smartLinks) {
            for (String key:smartLinks.keySet()) {
                if (path.equals(key) || path.startsWith(key + "/")) {
                    // Removes the key and the slash after it. A path equal to the key leaves an
                    // empty tail, so the tree root itself is returned.
                    String tail = path.substring(key.length());
                    if (tail.startsWith("/"))
                        tail = tail.substring(1);
                    DocumentFile result = DocumentFile.fromTreeUri(this, Uri.parse(smartLinks.getString(key)));
                    if (!tail.isEmpty()) {
                        String parts[] = tail.split("\\/");
                        for (int i = 0; i < parts.length; i++) {
                            result = result.findFile(parts[i]);
                            if (result == null)
                                return result;
                        }
                    }
                    return result;
                }
            }
        }
        return null;
    }


    /**
     * Maps each persisted tree permission to the card folder it covers and stores that path with
     * the tree uri in smartLinks. It does anything only from API 21; below that smartLinks stays
     * as it is. It is called from initSrv and from the mount receiver.
     */
    public  static void updateExternalMap(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            Log.i("Syncmate", "external card list");
			// getExternalFilesDirs gives this app's files folder on each volume. Stripping the
			// app-specific suffix from that path leaves the volume root. Entries are null for
			// volumes that are not available, so those are skipped.
			File [] list = ContextCompat.getExternalFilesDirs(context, null);
			ArrayList<File> files_list = new ArrayList<File>();
			for (File f : list) {
				if (f !=null) {
					File tmp = new File(f.getAbsolutePath().replace("/Android/data/us.velvivan.android.syncmate/files", ""));
					Log.i("Syncmate", tmp.getAbsolutePath());
					files_list.add(tmp);
				}
			}
			// Only trees whose folder exists and is a directory are probed. Any exception while
			// probing one tree is swallowed and skips that tree.
			for (UriPermission permit : context.getContentResolver().getPersistedUriPermissions()) {
                Uri uri = permit.getUri();
                Log.i("Syncmate", "allowed permition to " + uri.toString());
                DocumentFile folder = DocumentFile.fromTreeUri(context, uri);
                if (folder.exists() && folder.isDirectory()) {
                    try {
                    // A temporary directory shows on which external card the granted tree lives
                    DocumentFile testFile = folder.createDirectory(".sm.external.test." + UUID.randomUUID().toString());
                    if (testFile != null) {
                        // The probe folder's document path ends in ":" followed by its path inside
                        // its volume. The card root under which that relative path exists is the
                        // card that hosts the tree.
                        String testFileName = last(testFile.getUri().getPath().split(":"));
                        if (testFileName != null) {
                            for (File externalCard : files_list) {
                                if ((new File(externalCard.getAbsolutePath(), testFileName)).exists()) {
									// The tree's own path after the colon is its folder on that
									// card; a path ending in ":" is the whole volume and maps to
									// the card root. Example: a tree ending in ":Music" on a card
									// with root R is linked as R/Music.
									String uriPath = folder.getUri().getPath();
                                	if (uriPath.endsWith(":")) {
                                		uriPath = "/";
									} else
										uriPath = last(uriPath.split(":"));
                                    File smlink = new File(externalCard.getAbsolutePath(), uriPath);
                                    Log.i("Syncmate", uri.toString() + " linked to " + smlink.getAbsolutePath());
                                    synchronized (smartLinks) {
                                        smartLinks.putString(smlink.getAbsolutePath(), uri.toString());
                                    }
                                }
                            }
                        }
                        // Removes the probe folder again. An exception thrown before this point
                        // leaves the probe in place.
                        testFile.delete();
                    }} catch(Exception ex){}
                }
            }

            // Drop links that lie inside another link
            synchronized (smartLinks) {
	            // Iterates over a copy of the keys because entries are removed inside the loop. A
	            // key lying below another key, such as R/Music below R, is dropped, so
	            // makeDocument and hasAccess only ever see the outermost tree for a path.
	            for (String key: new ArrayList<String>(smartLinks.keySet())) {
	            	if (key == null)
	            		continue;
	                for (String key2 : smartLinks.keySet()) {
	                    if (key != null && key.startsWith(key2 + "/")) {
	                        smartLinks.remove(key);
	                        break;
	                    }
	                }
	            }
            }
        }
    }

    /**
     * Builds the minimal-priority, service-category notification on channel "CHANNEL1_ID" that
     * opens NotificationActivity. It starts the service in the foreground, and on API 26+ it is
     * re-posted in place of the connection and approval notifications.
     */
    public static Notification serviceRunningNotification(Context context) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, NotificationActivity.class), 0);
        return new NotificationCompat.Builder(context, "CHANNEL1_ID")
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.sync)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

	/**
	 * Registers the SMS and mount receivers, goes to the foreground on API 26+, then calls initSrv
	 * and run. run reads preferences that initSrv loads, so the order of these two calls matters.
	 */
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Register Sms receiver
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	    // Adding CATEGORY_DEFAULT to the filter still lets broadcasts that carry no category match
	    // it.
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    smsreceiver = new SmsListener();
	    registerReceiver(smsreceiver, intentFilter);
	    
	    // Register SDCARD mount receiver
	    IntentFilter mediaintentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	    mediareceiver = new MediaMountedReceiver();
	    registerReceiver(mediareceiver, mediaintentFilter);
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	// Uses NOTIFICATION_ID, the same id showNotification posts with, so that later
	    	// notification replaces this one.
	    	startForeground(SyncMateActivity.NOTIFICATION_ID, SyncMateService.serviceRunningNotification(getBaseContext()));
	    }
	    
	    // Initialize the service state
	    initSrv();
	    run();
	}
	
	/**
	 * stop ends the listener and closes the current socket before the receivers are removed. That
	 * closed socket also makes the active worker's read fail, so the worker ends too.
	 */
	@Override
	public void onDestroy() {
		Log.i("syncmate","Syncmate service onDestroy");
		stop();
		unregisterReceiver(smsreceiver);
		unregisterReceiver(mediareceiver);
		Log.i("syncmate","Syncmate service stopped");
	}
		
	/**
	 * Broadcasts MEDIA_MOUNTED for primary storage only when the level-8 probe failed. When that
	 * probe succeeded, the method returns at once.
	 */
	private void rescanSdcard() throws Exception {
		if(mApi8Available) return;
		
		Intent intent=new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory()));  
		 sendBroadcast(intent);  
	}  
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Posts the connection notification under NOTIFICATION_ID. It shows the USB text when ip is
	 * null, which happens for a local socket, and the wifi text with the peer ip otherwise.
	 * Reusing the id replaces the foreground notification on API 26+.
	 */
	private void showNotification(String ip) {
		String text = getText(R.string.service_connect_usb).toString();
		
		if(ip!=null)text = String.format(getText(R.string.service_connect_wifi).toString(), ip); 
		
		Notification notification;
		Intent notificationIntent = new Intent(this, NotificationActivity.class);
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification.Builder builder=new Notification.Builder(getApplicationContext(), "CHANNEL1_ID");
			builder.setContentTitle(getText(R.string.service_label))
			.setContentText(text)
			.setSmallIcon(R.drawable.sync)
			.setContentIntent(pendingintent)
			.setPriority(Notification.PRIORITY_MIN)
			.setOngoing(true)
			.setShowWhen(true);
			notification=builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
			.setContentTitle(getText(R.string.service_label))
			.setContentText(text)
			.setSmallIcon(R.drawable.sync)
			.setContentIntent(pendingintent)
			.setPriority(Notification.PRIORITY_MIN);
			notification = builder.build();
		}
		// The default sound is added on both builder paths.
		notification.defaults |= Notification.DEFAULT_SOUND;
		mNM.notify(SyncMateActivity.NOTIFICATION_ID, notification);
	}

	
	/**
	 * Starts the bluetooth server when one was built; without one it does nothing.
	 */
	public void startBt(){
		if (m_bluetooth != null) m_bluetooth.start();		
	};
	
	public boolean isBTEnabled(){
		if (m_bluetooth != null) return m_bluetooth.isBTEnabled();
		else
			return false;			
	};
		
	/**
	 * Counts as a tablet only for exactly the LARGE size class, which XLARGE does not pass,
	 * together with one of the listed densities. The answer goes to AS_IS_TABLET as success or
	 * error.
	 */
	private boolean isTabletDevice() {
    	if((getApplicationContext().getResources().getConfiguration().screenLayout &
    			Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) { 
    		DisplayMetrics metrics = new DisplayMetrics();
    		 WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    		  Display display = wm.getDefaultDisplay();
    		  display.getMetrics(metrics);
    		  if(metrics.densityDpi==DisplayMetrics.DENSITY_DEFAULT||
    				  metrics.densityDpi==DisplayMetrics.DENSITY_HIGH||
    				  metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM||
    				  metrics.densityDpi==DisplayMetrics.DENSITY_TV || 
    				  metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH) return true;
    	}                
	    
	    return false;
	}

	/**
	 * Returns the device id stored under "deviceUID". The first call creates a random UUID and
	 * commits it synchronously, so later calls and restarts return the same id.
	 */
	public String uid(){
		String uid;
		uid=mPrefs.getString("deviceUID", null);
		if(uid==null){
			uid=UUID.randomUUID().toString();	
			if (uid!=null)mPrefs.edit().putString("deviceUID", uid).commit();
		} else {
			Log.i("syncmate","stored uid - "+uid);
		}
		
		return uid;
	}
	
	/**
	 * Get-or-insert lookup: returns, as text, the _id of the providers row for provider, inserting
	 * the row on first use. It needs syncmate_db to be open. Example: the first call with "events"
	 * inserts a row and returns its new _id; later calls return that same _id.
	 */
	private String getProviderId(String provider){
		Cursor cursorproveder;
		String id;
		cursorproveder = syncmate_db.rawQuery("select _id from providers where provider=?",new String[]{provider});
		if(cursorproveder==null||cursorproveder.getCount()==0){
			if(cursorproveder!=null)cursorproveder.close();
			ContentValues cm = new ContentValues();
			cm.put("provider", provider);
			syncmate_db.insert("providers", null, cm);			
			cursorproveder = syncmate_db.rawQuery("select _id from providers where provider=?",new String[]{provider});
		}
		
		cursorproveder.moveToFirst();
		id=cursorproveder.getString(0);
		cursorproveder.close();
		
		return id;
	}
	
	/**
	 * One thread per accepted socket. It owns that connection's cached file and fragment buffer,
	 * and it serves requests until the socket closes or a read fails.
	 */
	public class workConnection extends Thread { 
		 /**
		  * Bits of each directory entry's flags short. The link value 0x0F00 is OR-ed on top of
		  * the directory bit.
		  */
		 static final short FILE_ATTRIBUTE_DIRECTORY=16;
		 static final short FILE_ATTRIBUTE_HIDDEN=2;
		 static final short FILE_ATTRIBUTE_READONLY=1;
		 static final short FILE_ATTRIBUTE_SYMBOLYC_LINK=(short)0x0F00;
		 static final short FILE_ATTRIBUTE_SYSTEM=4;
		 		 
		 
		 /**
		  * Single open-file cache shared by AS_GET_FILE and AS_SET_FILE. cachedFile names the
		  * file; either cachedRAF (direct access) or cachedSCC (a granted-tree channel) keeps it
		  * open. cachedRAFWritable records whether cachedRAF was opened "rw".
		  */
		 File cachedFile=null;
		 RandomAccessFile cachedRAF=null;
		 Boolean cachedRAFWritable=false;
		 SecondaryCardChannel cachedSCC=null;
				 
		 private final Socket socket;
		 
		 InputStream socketIs;
		 OutputStream socketOs;
		 
		 /**
		  * Payload of the AS_MORE_DATA_AVAILABLE fragments collected so far. It is laid out like a
		  * packet, with 6 empty header bytes followed by the payloads in order, and it is null
		  * when no long request is pending.
		  */
		 ByteBuffer longData=null;		 

		 /**
		  * Closes whichever handle is open and forgets the file. Close errors are only logged or
		  * ignored, so the cache always ends up reset. It runs before another file is opened, and
		  * on AS_END_SYNC and AS_CLOSE_CACHED_FILE.
		  */
		 public void closeCachedFile(){

		 		
				if(cachedRAF!=null){
					try{
					 cachedRAF.close();
					} catch (Exception e) {
						Log.e("syncmate", Log.getStackTraceString(e));
					}
					cachedRAF=null;
					cachedRAFWritable=false;
				} 
				
				if(cachedSCC!=null){
					try{
					cachedSCC.close();
					} catch (Exception e) {
					}
					cachedSCC=null;
				}
				
				if(cachedFile!=null){
					cachedFile=null;
				} 			
			}	
	
		 
		/**
		 * Configures the socket and keeps its streams. If anything fails, the streams stay null,
		 * the first read in run throws, and the connection ends.
		 */
		public workConnection(Socket socket) {
			this.socket = socket;
			try{
				if (socket!=null){
					socket.setTcpNoDelay(true);
					// A read that blocks for 120 s throws SocketTimeoutException, an IOException.
					// The read loop handles it by cancelling, so a silent client is dropped after
					// two minutes.
					socket.setSoTimeout(120000); // set read timeout 120 seconds
					socket.setKeepAlive(true); // set keep live ON
					// Both socket buffers are asked for MAXBLOCK bytes, i.e. 15 KiB.
					socket.setReceiveBufferSize(MAXBLOCK);
					socket.setSendBufferSize(MAXBLOCK);
					
					socketIs=socket.getInputStream();
					socketOs=socket.getOutputStream();
				}
			} catch (Exception e) {
				Log.e("syncmate", Log.getStackTraceString(e));
			}			
		}	
		
		/**
		 * Returns a copy with double the capacity and the same content and position.
		 * ByteBuffer.allocate starts in big-endian order, so the order must be set again or later
		 * puts would come out byte-swapped. Example: a 15360-byte buffer grows to 30720, then to
		 * 61440.
		 */
		public ByteBuffer grow(ByteBuffer in){
			ByteBuffer out=ByteBuffer.allocate(in.capacity()*2);
			 
			System.arraycopy(in.array(), 0, out.array(), 0, in.capacity());
			out.position(in.position());
			out.order(ByteOrder.LITTLE_ENDIAN);
			
			return out;
		}
		 
		boolean isConnected() {
			return socket.isConnected() && !socket.isClosed();
		}

		
        /**
         * Packet loop: reads one request, joins fragmented requests, dispatches on the code and
         * writes the reply, until the socket closes. The locks are held for the whole connection
         * and released in finally. On the way out the notification is reset and the socket closed.
         */
        @Override
        public void run() {
            // A new connection starts outside sync mode, so a sync left open by a dropped client
            // no longer blocks the listener.
            nowSyncing = false;

            int PACKET_MAXSIZE = MAXBLOCK;
            // response code sent back when a request fails
            final short RESPONSE_ERROR = 19;
            // receiveDataT is scratch space for the follow-up reads that get appended to
            // receiveData. sendData backs bbSend unless a reply has grown it.
            byte[] receiveDataT = new byte[PACKET_MAXSIZE];
            byte[] receiveData = new byte[PACKET_MAXSIZE];
            byte[] ok_data = new byte[1];
            ok_data[0] = 0x00;
            byte[] sendData = new byte[PACKET_MAXSIZE];

            ByteBuffer bbReceive = ByteBuffer.wrap(receiveData);
            ByteBuffer bbSend = ByteBuffer.wrap(sendData);
            bbReceive.order(ByteOrder.LITTLE_ENDIAN);
            bbSend.order(ByteOrder.LITTLE_ENDIAN);

            try
            {
                short hdr_channel, hdr_proto, hdr_size;

                // Releases any locks still held from an earlier connection before taking them
                // again.
                if (wl.isHeld())
                    wl.release();
                if (wlwifi != null)
                {
                    if (wlwifi.isHeld())
                        wlwifi.release();
                }
                try
                {
                    // The wifi lock is created only when this status check reports CURRENT.
                    // Otherwise wlwifi stays null, and the later acquire and release skip it.
                    WifiConfiguration wfc = new WifiConfiguration();
                    if (wfc.status == WifiConfiguration.Status.CURRENT)
                    {
                        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        wlwifi = wifiMan.createWifiLock("lockedBySyncMate");
                        Log.i("syncmate", "WiFi connected, acquiring wakelock..");
                    }
                    else
                        wlwifi = null;
                }
                catch (final Exception e)
                {
                    wlwifi = null;
                }
                wl.acquire();
                if (wlwifi != null)
                    wlwifi.acquire();
                while (isConnected())
                {
                    int rd;

                    // A previous long request may have left bbReceive pointing at the joined
                    // buffer, so it is pointed back at receiveData before the next read.
                    if (bbReceive.capacity() != PACKET_MAXSIZE)
                    {
                        bbReceive = ByteBuffer.wrap(receiveData);
                        bbReceive.order(ByteOrder.LITTLE_ENDIAN);
                    }
                    try
                    {
                        // A single read can return only part of a packet; the loops below top it
                        // up.
                        rd = socketIs.read(receiveData);
                    }
                    catch (IOException e)
                    {
                        Log.e("syncmate", e.toString());
                        cancel();
                        break;
                    }

                    if (rd == -1)
                    {
                        Log.e("syncmate", "-1 from socket stream :(");
                        cancel();
                        break;
                    }
                    else if (rd > 0)
                    {
                        int pos = rd;

                        // Reads until the 6 header bytes are in, then until the whole payload is.
                        // Example: the header says size 100 and the first read returned 40 bytes,
                        // so reads continue until pos reaches 106.
                        while (isConnected() && 6 > pos)
                        {
                            rd = socketIs.read(receiveDataT);
                            System.arraycopy(receiveDataT, 0, receiveData, pos, rd);
                            pos += rd;
                        }
                        hdr_size = bbReceive.getShort(4);
                        hdr_channel = bbReceive.getShort(2);
                        hdr_proto = bbReceive.getShort(0);

                        while (isConnected() && (hdr_size+6) > pos)
                        {
                            rd = socketIs.read(receiveDataT);
                            System.arraycopy(receiveDataT, 0, receiveData, pos, rd);
                            pos += rd;
                        }
                        if (pos == 196 && hdr_proto == 0)
                        {
                            Log.d("syncmate", ":(");
                        }
                        // A read that does not end exactly at the packet boundary is dropped with
                        // no reply. That includes a read already holding bytes of the next packet,
                        // or a short read on a closing socket.
                        if (pos != hdr_size + 6)
                            continue;

                        // The default reply code is the request code plus one. out_D defaults to
                        // 8, so handlers that put one long, or two ints, at offset 6 need not set
                        // it.
                        short command = (short) (hdr_proto + 1);
                        int out_D = 8;

                        // a request that follows fragments is completed from the collected data
                        if (AS_MORE_DATA_AVAILABLE != hdr_proto)
                        {
                            // Any packet other than a fragment ends a pending long request. Its
                            // payload is appended to longData, which then replaces bbReceive, so
                            // handlers read the joined data from offset 6. Example: fragments of
                            // 100 and 50 bytes give capacities 106 and 156; a final 20-byte packet
                            // makes it 176, and hdr_size still holds 20.
                            if (longData != null || bbReceive.capacity() != PACKET_MAXSIZE)
                            {
                                if (longData == null)
                                    bbReceive = ByteBuffer.wrap(receiveData);
                                else
                                {
                                    ByteBuffer bbtmp = ByteBuffer.allocate(longData.capacity() + hdr_size);
                                    System.arraycopy(longData.array(), 0, bbtmp.array(), 0, longData.capacity());
                                    longData = bbtmp;
                                    System.arraycopy(receiveData, 6, longData.array(), longData.capacity() - hdr_size, hdr_size);
                                    bbReceive = longData;
                                    longData = null;
                                }
                                bbReceive.order(ByteOrder.LITTLE_ENDIAN);
                            }
                        }

                        try
                        {
                            switch (hdr_proto) {
                                // Keep-alive request. When SMS are waiting, it returns the code
                                // AS_GET_RECEIVED_SMS as a 4-byte payload so the client can fetch
                                // them; otherwise the reply is empty.
                                case AS_PING:
                                {
                                    int count;
                                    synchronized (receivedSMS)
                                    {
                                        count = receivedSMS.size();
                                    }
                                    if (count > 0)
                                    {
                                        // ask the client to fetch the received SMS
                                        bbSend.putInt(6, AS_GET_RECEIVED_SMS);
                                        out_D = 4;
                                    }
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case AS_GET_CONTACT: // get contact
                                {
                                    // The item id is a little-endian long at offset 6, and the
                                    // record bytes come back as the payload; null or empty is an
                                    // error. bbSend is grown until the record fits, and a grown
                                    // buffer is later sent in fragments.
                                    long item_id = bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initContactApiIfNeeded())
                                        ret = m_contacts.get(String.valueOf(item_id));
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_SET_CONTACT: // set contact
                                {
                                    // The id is at offset 6 and the record starts at 14. data is
                                    // sized to the whole receive buffer rather than to the packet,
                                    // so it also carries whatever lies past the packet's end, with
                                    // its last 14 bytes left zero.
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0,
                                            bbReceive.array().length - 14);
                                    if (initContactApiIfNeeded() && m_contacts.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_ADD_CONTACT: // add contact
                                {
                                    // The record starts right after the header. The new id goes
                                    // back as a long at offset 6, using the default out_D of 8.
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0,
                                            bbReceive.array().length - 6);
                                    Long item_id = null;
                                    if (initContactApiIfNeeded())
                                        item_id = m_contacts.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case AS_DEL_CONTACT: // delete contact
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initContactApiIfNeeded() && m_contacts.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                // Exchanges ids. The payload is the client's id in UTF-8 and the
                                // reply is AndrouidUID. The client is looked up, or inserted, in
                                // clients so that current_client_id holds its _id. An empty
                                // payload is an error.
                                case AS_GET_MACHINE_ID: // exchange ids with the client
                                {
                                    if (hdr_size > 0)
                                    {
                                        String macid = new String(bbReceive.array(),
                                                6, hdr_size, "UTF8");
                                        Log.i("syncmate", "remote mac id - " + macid);

                                        byte[] data = AndrouidUID.getBytes("UTF8");
                                        // Writing straight into sendData works because bbSend
                                        // wraps that array unless a reply has grown it.
                                        System.arraycopy(data, 0, sendData, 6, data.length);
                                        out_D = data.length;

                                        Cursor cursor = syncmate_db.rawQuery("select _id from clients where client=?", new String[] { macid });
                                        if (cursor == null || cursor.getCount() == 0)
                                        {
                                            if (cursor != null)
                                                cursor.close();

                                            ContentValues cv = new ContentValues();
                                            cv.put("client", macid);
                                            syncmate_db.insert("clients", null, cv);
                                            cursor = syncmate_db.rawQuery("select _id from clients where client=?", new String[]{macid});
                                        }
                                        cursor.moveToFirst();
                                        current_client_id = cursor.getString(0);
                                        cursor.close();
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_CHECK_CONTACTS: // check contacts
                                {
                                    bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initContactApiIfNeeded())
                                        ret = m_contacts.check();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_DEL_ALL_CONTACTS: // erase all contacts
                                    if (initContactApiIfNeeded() && m_contacts.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_COMIT_CONTACTS: // commit contacts
                                    if (initContactApiIfNeeded() && m_contacts.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_REFRESH_SYNCH: // refresh sync state
                                {
                                    // syncType picks the provider: 0 events, 1 contacts, 4
                                    // bookmarks. 2 and 3 succeed without doing anything, and any
                                    // other value errors. Example: 0 with the calendar permission
                                    // denied falls through every branch to the error. The
                                    // transaction still commits in that case, because the error
                                    // only sets command and throws nothing.
                                    short syncType = bbReceive.getShort(6);
                                    syncmate_db.beginTransaction();
                                    try
                                    {
                                        if (syncType == 0 && initEventApiIfNeeded())
                                            m_events.refreshSync();
                                        else if (syncType == 1 && initContactApiIfNeeded())
                                            m_contacts.refreshSync();
                                        else if (syncType == 4)
                                            m_bookmarks.refreshSync();
                                        else if (syncType != 2 && syncType != 3)
                                            command = RESPONSE_ERROR;
                                        syncmate_db.setTransactionSuccessful();
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("syncmate", e.toString());
                                        command = RESPONSE_ERROR;
                                    }
                                    finally
                                    {
                                        syncmate_db.endTransaction();
                                    }
                                    out_D = 0;
                                    break;
                                }

                                case AS_GET_APPOINT: // get event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initEventApiIfNeeded())
                                        ret = m_events.get(String.valueOf(item_id));
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_SET_APPOINT: // set event
                                {
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0,
                                            bbReceive.array().length - 14);
                                    if (initEventApiIfNeeded() && m_events.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_ADD_APPOINT: // add event
                                {
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0,
                                            bbReceive.array().length - 6);
                                    Long item_id = null;
                                    if (initEventApiIfNeeded())
                                        item_id = m_events.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case AS_DEL_APPOINT: // delete event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initEventApiIfNeeded() && m_events.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_CHECK_APPOINTS: // check events
                                {
                                    byte[] ret = null;
                                    if (initEventApiIfNeeded())
                                    {
                                        // The two ints at offsets 6 and 10 set the window of weeks
                                        // before and after that the event check covers.
                                        m_events.weekbefore = bbReceive.getInt(6);
                                        m_events.weekafter = bbReceive.getInt(10);
                                        bbReceive.getLong(6);
                                        ret = m_events.check();
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_DEL_ALL_APPOINTS: // erase all events
                                    if (initEventApiIfNeeded() && m_events.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_COMIT_APPOINTS: // commit events
                                    if (initEventApiIfNeeded() && m_events.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_GET_FILE: // read from file
                                {
                                    // Layout: short name length at 6, name at 8, long file offset
                                    // at 8+len, short byte count at 16+len. Example: len 10 puts
                                    // the offset at 18 and the count at 26. With len 0 no name is
                                    // read, and the file left open by an earlier request is used.
                                    short fsize = bbReceive.getShort(6);
                                    if (fsize > 0)
                                    {
                                        String fname = new String(bbReceive.array(), 8, fsize);
                                        // The cached handle is reused only for the same path
                                        // string and while the file is still readable. Otherwise
                                        // it is closed and the file reopened.
                                        if (cachedFile == null || cachedRAF == null
                                                || (fname.compareTo(cachedFile.getPath()) != 0)
                                                || (!cachedFile.canRead()))
                                        {
                                            closeCachedFile();

                                            cachedFile = new File(fname);
                                            if (cachedFile.exists() && cachedFile.canRead())
                                            {
                                                // Writable files are opened "rw" so that a following
                                                // AS_SET_FILE on the same path can reuse this
                                                // handle. "r" is the fallback.
                                                if (cachedFile.canWrite())
                                                {
                                                    try
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "rw");
                                                        cachedRAFWritable = true;
                                                    }
                                                    catch (final Exception e1)
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "r");
                                                        cachedRAFWritable = false;
                                                    }
                                                }
                                                else
                                                {
                                                    cachedRAF = new RandomAccessFile(
                                                            cachedFile, "r");
                                                    cachedRAFWritable = false;
                                                }
                                            }
                                        }
                                    }

                                    int offset = fsize + 8;
                                    long fpos = bbReceive.getLong(offset);
                                    short flen = bbReceive.getShort(offset + 8);

                                    // A byte count above 15354 would not fit in one packet, so it
                                    // is an error. A read at end of file returns -1, which is sent
                                    // as an empty payload.
                                    if (cachedFile != null && cachedRAF != null && flen <= PACKET_MAXSIZE-6)
                                    {
                                        cachedRAF.seek(fpos);
                                        out_D = cachedRAF.read(sendData, 6, flen);
                                        if (out_D < 0)
                                            out_D = 0;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_SET_FILE: // write to file
                                {
                                    // Layout: short name length at 6, name at 8, long file offset
                                    // at 8+len, data from 16+len to the end. The data length is
                                    // hdr_size - (10 + len). Example: len 10 with hdr_size 1020
                                    // writes 1000 bytes taken from offset 26.
                                    short fsize = bbReceive.getShort(6);
                                    if (fsize > 0)
                                    {
                                        String fname = new String(bbReceive.array(), 8, fsize);
                                        // Reopens the file unless the same path is already open
                                        // for writing, through either a writable cachedRAF or a
                                        // cachedSCC.
                                        if ((cachedFile == null)
                                                || ((cachedRAF == null || !cachedRAFWritable) && cachedSCC == null)
                                                || (fname.compareTo(cachedFile.getPath()) != 0)
                                                || (!cachedFile.canWrite()))
                                        {
                                            closeCachedFile();

                                            cachedFile = new File(fname);
                                            fname = cachedFile.getAbsolutePath();

                                            DocumentFile pathDocForWrite = null;
                                            // An existing file that cannot be written is only
                                            // tried when a granted tree covers it. Without such a
                                            // tree nothing is opened and the request errors.
                                            boolean docNeeded = cachedFile.exists() && !cachedFile.canWrite();
                                            if (docNeeded)
                                                pathDocForWrite = makeDocument(fname);

                                            if (!docNeeded || pathDocForWrite != null)
                                            {
                                                try
                                                {
                                                    if (cachedFile.exists() && !cachedFile.canRead())
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "w");
                                                    }
                                                    else
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "rw");
                                                    }

                                                    cachedRAFWritable = true;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // no direct access: write through the document provider
                                                    if (pathDocForWrite == null || !pathDocForWrite.exists())
                                                    {
                                                        // For a new file, the document is created in the
                                                        // parent folder's granted tree. Its MIME type is
                                                        // guessed from the extension, and MimeTypeMap gives
                                                        // null for an unknown one.
                                                        File pathForWrite = cachedFile.getParentFile();
                                                        DocumentFile parentDoc = makeDocument(pathForWrite.getAbsolutePath());

                                                        if (parentDoc != null)
                                                        {
                                                            pathDocForWrite = parentDoc.createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fname)), cachedFile.getName());
                                                        }
                                                    }
                                                    if (pathDocForWrite != null)
                                                        cachedSCC = new SecondaryCardChannel(pathDocForWrite.getUri(), SyncMateService.this);
                                                }
                                            }
                                        }
                                    }

                                    long fpos = bbReceive.getLong(fsize + 8);
                                    if (cachedFile != null
                                            && (cachedRAF != null || cachedSCC != null))
                                    {
                                        // When a tree channel is open it is used rather than
                                        // cachedRAF; either way the write starts at fpos.
                                        if (cachedSCC != null)
                                        {
                                            cachedSCC.position(fpos);
                                            ByteBuffer wdata = ByteBuffer.wrap(bbReceive.array(), 16+fsize, hdr_size-(10+fsize));
                                            cachedSCC.write(wdata);
                                        }
                                        else
                                        {
                                            cachedRAF.seek(fpos);
                                            cachedRAF.write(bbReceive.array(),
                                                    16 + fsize, hdr_size
                                                            - (10 + fsize));
                                        }
                                        // The reply reports the length taken from the request as a
                                        // short, not a count returned by the write.
                                        short out_U = (short) (hdr_size - (10 + fsize));
                                        bbSend.putShort(6, out_U);
                                        out_D = 2;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_GET_DIR: // list a folder
                                {
                                    // The whole payload is the folder path. Each entry is a short
                                    // of flags, a long size, a long modified time in ms, a short
                                    // name length and the UTF-8 name: 20 bytes plus the name.
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    if (!f.exists() || !f.isDirectory() || !f.canRead())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    File filesList[] = f.listFiles();

                                    // Entries inside a granted tree are not flagged read-only,
                                    // even when plain file access refuses to write them.
                                    Boolean canRm = hasAccess(fname);

                                    bbSend.position(6);
                                    out_D = 0;
                                    for (File fl : filesList)
                                    {
                                        short flags = 0;
                                        byte[] flname = fl.getName().getBytes("UTF8");
                                        short namesize = (short) flname.length;
                                        if (fl.isDirectory())
                                        {
                                            flags |= FILE_ATTRIBUTE_DIRECTORY;

                                            String absolutePath = fl.getAbsolutePath();
                                            String canonicalPath = fl.getCanonicalPath();
                                            // A directory whose absolute and canonical paths
                                            // differ is reached through a link. A link pointing to
                                            // one of its own ancestors is skipped, so a recursive
                                            // walk by the client cannot loop. Example:
                                            // /sdcard/a/loop resolving to /sdcard/a starts with
                                            // that path and is skipped.
                                            if (!absolutePath.equals(canonicalPath))
                                            {
                                                flags |= FILE_ATTRIBUTE_SYMBOLYC_LINK;

                                                if (absolutePath.startsWith(canonicalPath))
                                                {
                                                    Log.i("syncmate", "Skip possible recursive link: " + absolutePath + " to " + canonicalPath);
                                                    continue;
                                                }
                                            }
                                        }
                                        if (fl.isHidden())
                                            flags |= FILE_ATTRIBUTE_HIDDEN;

                                        if (!fl.canWrite() && !canRm && !hasAccess(fl.getAbsolutePath()))
                                            flags |= FILE_ATTRIBUTE_READONLY;

                                        // Grows the buffer before each entry so the 20-byte fixed
                                        // part plus the name always fits.
                                        while (bbSend.remaining() < (namesize + 20))
                                            bbSend = grow(bbSend);
                                        bbSend.putShort(flags);
                                        bbSend.putLong(fl.length());
                                        bbSend.putLong(fl.lastModified());
                                        bbSend.putShort(namesize);
                                        bbSend.put(flname);

                                        out_D += 20 + namesize;
                                    }
                                    break;
                                }

                                case AS_GET_FREE_SIZE: // free and total space
                                {
                                    // Walks up from the given path to the nearest existing
                                    // directory. It falls back to the data directory when none
                                    // exists or when the result is the root. Reply: free bytes at
                                    // offset 6, total bytes at 14.
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    while (f != null)
                                    {
                                        if (f.exists() && f.isDirectory())
                                            break;
                                        else
                                            f = f.getParentFile();
                                    }
                                    if (f != null)
                                        fname = f.getAbsolutePath();
                                    else
                                        fname = Environment.getDataDirectory().toString();

                                    if (fname.equals("/"))
                                        fname = Environment.getDataDirectory().toString();

                                    StatFs stats = new StatFs(fname);
                                    if (Build.VERSION.SDK_INT >= 18)
                                    {
                                        long toShow = (stats.getAvailableBlocksLong() * stats.getBlockSizeLong());
                                        bbSend.putLong(6, toShow);
                                        toShow = (stats.getBlockCountLong() * stats.getBlockSizeLong());
                                        bbSend.putLong(14, toShow);
                                    }
                                    else
                                    {
                                        // Casting to long before multiplying avoids int overflow.
                                        // Example: 1000000 blocks of 4096 bytes is 4096000000,
                                        // above the int maximum of 2147483647.
                                        long toShow = (long)stats.getAvailableBlocks()*stats.getBlockSize();
                                        bbSend.putLong(6, toShow);

                                        toShow = (long)stats.getBlockCount() * stats.getBlockSize();
                                        bbSend.putLong(14, toShow);
                                    }
                                    out_D = 16;
                                    break;
                                }

                                case AS_CREATE_DIR: // create a folder
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File ofile = new File(fname);

                                    // mkdir creates one level only; when it fails, the folder is
                                    // created in the parent's granted tree instead. An existing
                                    // directory counts as success, and an existing file as an
                                    // error.
                                    boolean mkdirFailed = !ofile.exists() && !ofile.mkdir();
                                    if (mkdirFailed)
                                    {
                                        File pathForInsert = ofile.getParentFile();
                                        if (pathForInsert != null)
                                        {
                                            fname = pathForInsert.getAbsolutePath();
                                            DocumentFile pathDocForInsert = makeDocument(fname);
                                            if (pathDocForInsert != null)
                                            {
                                                try
                                                {
                                                    if (pathDocForInsert.createDirectory(ofile.getName()) != null)
                                                        mkdirFailed = false;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // the folder stays reported as not created
                                                }
                                            }
                                        }
                                    }
                                    if ((ofile.exists() && ofile.isFile()) || mkdirFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case AS_DELETE_FILE:
                                case AS_DEL_DIR: // delete a file
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    // A path that does not exist counts as deleted. Otherwise a
                                    // failed delete is retried through the granted tree.
                                    boolean deleteFailed = f.exists() && !f.delete();
                                    if (deleteFailed)
                                    {
                                        fname = f.getAbsolutePath();
                                        DocumentFile fdoc = makeDocument(fname);
                                        if (fdoc != null)
                                        {
                                            try
                                            {
                                                if (fdoc.delete())
                                                    deleteFailed = false;
                                            }
                                            catch (final Exception e)
                                            {
                                                // the file stays reported as not deleted
                                            }
                                        }
                                    }
                                    if (deleteFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case AS_GET_MESSAGES: // query SMS
                                {
                                    byte[] ret = null;
                                    if (initSmsApiIfNeeded())
                                    {
                                        String query = new String(bbReceive.array(), 6, hdr_size);
                                        ret = m_sms.sms(query);
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                // The first fragment allocates pos, that is hdr_size + 6 bytes, so
                                // its payload lands at offset 6 just as in a normal packet. Each
                                // later fragment grows the buffer by its hdr_size and is appended
                                // at the end.
                                case AS_MORE_DATA_AVAILABLE: // one fragment of a long request
                                {
                                    if (longData == null)
                                        longData = ByteBuffer.allocate(pos);
                                    else
                                    {
                                        ByteBuffer bbtmp = ByteBuffer.allocate(longData.capacity() + hdr_size);
                                        System.arraycopy(longData.array(), 0, bbtmp.array(), 0, longData.capacity());
                                        longData = bbtmp;
                                    }
                                    System.arraycopy(receiveData, 6, longData.array(), longData.capacity() - hdr_size, hdr_size);

                                    // The single zero byte acknowledges the fragment, and command
                                    // 0 suppresses the normal reply below.
                                    socketOs.write(ok_data, 0, 1);
                                    out_D = 0;
                                    // acknowledged above, no response packet
                                    command = 0;
                                    break;
                                }

                                case AS_DEL_MSG: // delete SMS
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initSmsApiIfNeeded() && m_sms.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_GET_DEVINFO: // device info
                                {
                                    // The Build fields are joined with "/" and encoded in the
                                    // platform default charset.
                                    String devinfo = Build.MODEL+"/"+Build.BOARD+
                                            "/"+Build.BRAND+"/"+Build.DEVICE+
                                            "/"+Build.PRODUCT+"/"+Build.TAGS+
                                            "/"+Build.USER+"/"+Build.ID+
                                            "/"+Build.VERSION.RELEASE;
                                    byte[] data = devinfo.getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;

                                    break;
                                }

                                case AS_DRVVER: // version string
                                {
                                    byte[] data = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName.getBytes("UTF8");
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                case AS_EXEC: // start the activity with the given class name
                                {
                                    // setClassName with mContext fills in this app's package, so
                                    // only components of this package can be started.
                                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                    // non-activity context.
                                    String className = new String(bbReceive.array(), 6, hdr_size);
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setClassName(mContext, className);
                                    mContext.startActivity(intent);
                                    out_D = 0;
                                    break;
                                }

                                case AS_GETCALL_LOG: // call log
                                {
                                    byte[] ret = null;
                                    if (initCallApiIfNeeded())
                                        ret = m_calllog.calls();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_SEND_SMS_DR: // send SMS
                                {
                                    if (false == initSmsApiIfNeeded())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    // Layout: short length and phone number, short length and
                                    // text, then a short flag where non-zero means add to the
                                    // outbox. Both strings are decoded in the platform default
                                    // charset.
                                    bbReceive.position(6);
                                    short fsize = bbReceive.getShort();
                                    String phone = new String(bbReceive.array(), bbReceive.position(), fsize);
                                    bbReceive.position(bbReceive.position() + fsize);
                                    fsize = bbReceive.getShort();
                                    String text = new String(bbReceive.array(), bbReceive.position(), fsize);
                                    bbReceive.position(bbReceive.position() + fsize);
                                    fsize = bbReceive.getShort();
                                    boolean addToOutbox = (0 != fsize);
                                    try
                                    {
                                        if (!m_sms.sendSMS(phone, text, addToOutbox))
                                            command = RESPONSE_ERROR;
                                    }
                                    catch (Exception e)
                                    {
                                        // When sending fails for lack of READ_PHONE_STATE, the
                                        // permission is requested and the send retried once. Any
                                        // other failure is rethrown and becomes an error reply in
                                        // the outer catch.
                                        String permPhone = "android.permission.READ_PHONE_STATE";
                                        String[] perms = { permPhone };

                                        if (!e.toString().contains(permPhone) || !getPermissionsSynchroniously(perms))
                                            throw e;
                                        if (!m_sms.sendSMS(phone, text, addToOutbox))
                                            command = RESPONSE_ERROR;
                                    }
                                    out_D = 0;
                                    break;
                                }

                                // Cancel requests always succeed, even when the helper could not
                                // be built.
                                case AS_CANCEL_APPOINTS: // cancel events
                                    if (initEventApiIfNeeded())
                                        m_events.cancel();
                                    out_D = 0;
                                    break;

                                case AS_CANCEL_CONTACTS: // cancel contacts
                                    if (initContactApiIfNeeded())
                                        m_contacts.cancel();
                                    out_D = 0;
                                    break;

                                case AS_LOST_CONTACT: // lost contact
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initContactApiIfNeeded() && m_contacts.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_LOST_APPOINT: // lost event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initEventApiIfNeeded() && m_events.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_GET_CATEGORIES: // groups of contacts (0) or events
                                {
                                    byte[] ret = null;
                                    // An id of 0 selects contact groups; any other value selects
                                    // calendar groups.
                                    long item_id = bbReceive.getLong(6);

                                    if (item_id == 0L)
                                    {
                                        if (initContactApiIfNeeded())
                                            ret = m_contacts.getGroups();
                                    }
                                    else
                                    {
                                        if (initEventApiIfNeeded())
                                            ret = m_events.getGroups();
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_RENAME_FILE: // rename
                                {
                                    // Layout: short old length at 6, old path at 8, short new
                                    // length at 8+old, and the new path right after it. The rename
                                    // fails when the target exists or the source is missing.
                                    short fsize = bbReceive.getShort(6);
                                    String fname = new String(bbReceive.array(),
                                            8, fsize);
                                    File ofile = new File(fname);

                                    int newNamePos = 8 + fsize;
                                    short newSize = bbReceive.getShort(newNamePos);
                                    fname = new String(bbReceive.array(),
                                            newNamePos + 2, newSize);
                                    File newfile = new File(fname);

                                    boolean renameFailed = newfile.exists() || (!ofile.exists());
                                    if (!renameFailed)
                                    {
                                        renameFailed = !ofile.renameTo(newfile);

                                        // A tree document can only be renamed within its own
                                        // folder, so the fallback is tried only when both paths
                                        // share a parent.
                                        if (renameFailed && (newfile.getParent().equals(ofile.getParent())))
                                        {
                                            fname = ofile.getAbsolutePath();
                                            DocumentFile pathDocForRename = makeDocument(fname);
                                            if (pathDocForRename != null)
                                            {
                                                try
                                                {
                                                    if (pathDocForRename.renameTo(newfile.getName()))
                                                        renameFailed = false;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // the file stays reported as not renamed
                                                }
                                            }
                                        }
                                    }
                                    if (renameFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case AS_DEV_RESOLUTION: // display size
                                {
                                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();

                                    // getRealMetrics, available from API 17, gives the full
                                    // display size. The reply keeps the default out_D of 8 for the
                                    // two ints.
                                    if (Build.VERSION.SDK_INT >= 17)
                                    {
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        display.getRealMetrics(metrics);
                                        bbSend.putInt(6, metrics.widthPixels); // 6..9
                                        bbSend.putInt(10, metrics.heightPixels); // 10..13
                                    }
                                    else
                                    {
                                        bbSend.putInt(6, display.getWidth());
                                        bbSend.putInt(10, display.getHeight());
                                    }
                                    break;
                                }

                                case AS_SET_FILE_ATTRIBUTES: // set modified time
                                {
                                    // Layout: short name length at 6, name at 8, modified time in
                                    // ms as a long at 8+len. Only a missing file errors; the
                                    // boolean returned by setLastModified is not looked at.
                                    short fsize = bbReceive.getShort(6);
                                    String fname = new String(bbReceive.array(),
                                            8, fsize);
                                    long last_modified = bbReceive.getLong(8+fsize);

                                    File f = new File(fname);
                                    if (f.exists())
                                    {
                                        f.setLastModified(last_modified);
                                        out_D = 0;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                // Sets the flag that makes the listener refuse new sockets until
                                // AS_END_SYNC arrives or the connection ends.
                                case AS_START_SYNC: // sync started
                                    nowSyncing = true;
                                    out_D = 0;
                                    break;

                                case AS_END_SYNC: // sync stopped
                                    // Ending a sync also releases the open file.
                                    closeCachedFile();

                                    nowSyncing = false;
                                    out_D = 0;
                                    break;

                                case AS_GET_BOOKMARK: // get bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    // m_bookmarks is built once in initSrv rather than lazily. If
                                    // that failed it is null, the call throws, and the outer catch
                                    // turns the exception into an error reply.
                                    byte[] ret = m_bookmarks.get(String.valueOf(item_id));

                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_SET_BOOKMARK: // set bookmark
                                {
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0, bbReceive.array().length-14);
                                    if (m_bookmarks.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_ADD_BOOKMARK: // add bookmark
                                {
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0, bbReceive.array().length-6);
                                    Long item_id = m_bookmarks.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case AS_DEL_BOOKMARK: // delete bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (m_bookmarks.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_CHECK_BOOKMARKS: // check bookmarks
                                {
                                    bbReceive.getLong(6);
                                    byte[] ret = m_bookmarks.check();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_DEL_ALL_BOOKMARKS: // erase all bookmarks
                                    if (m_bookmarks.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_COMIT_BOOKMARKS: // commit bookmarks
                                    if (m_bookmarks.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_LOST_BOOKMARK: // lost bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (m_bookmarks.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_CANCEL_BOOKMARKS: // cancel bookmarks
                                    m_bookmarks.cancel();
                                    out_D = 0;
                                    break;

                                case AS_GET_FILE_ATTRIBUTES: // file info
                                {
                                    // An empty path gives an empty success. Reply: flags short at
                                    // 6, size at 8, modified ms at 16, 18 bytes in all. Unlike
                                    // AS_GET_DIR, no link bit is set here.
                                    if (hdr_size == 0)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    String fname = new String(bbReceive.array(), 6, hdr_size);
                                    File f = new File(fname);
                                    if (!f.exists())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    short flags = 0;
                                    if (f.isDirectory())
                                        flags = FILE_ATTRIBUTE_DIRECTORY;
                                    if (f.isHidden())
                                        flags |= FILE_ATTRIBUTE_HIDDEN;
                                    if (!f.canWrite() && !hasAccess(fname))
                                        flags |= FILE_ATTRIBUTE_READONLY;
                                    bbSend.putShort(6, flags);
                                    bbSend.putLong(8, f.length());
                                    bbSend.putLong(16, f.lastModified());
                                    out_D = 18;
                                    break;
                                }

                                case AS_GET_EXTERNAL_STORAGE: // external storage directory
                                {
                                    // Called for its permission request. Its result does not
                                    // decide the reply; only the mount state does.
                                    initMediaApiIfNeeded();
                                    if ("mounted".equals(Environment.getExternalStorageState()) == false)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    byte[] data = Environment.getExternalStorageDirectory().toString().getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                case AS_CLOSE_CACHED_FILE: // close file
                                    closeCachedFile();
                                    out_D = 0;
                                    break;

                                case AS_GET_ALL_PLAYLISTS: // all playlists
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    // A null list is an empty success here, whereas
                                    // AS_GET_TRACKS_FOR_PLAYLIST treats null as an error.
                                    byte[] ret = m_mediafiles.allPlaylists();
                                    if (ret == null)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_GET_ALL_TRACKS: // all tracks
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    byte[] ret = m_mediafiles.allTracks();
                                    if (ret == null)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_GET_TRACKS_FOR_PLAYLIST: // tracks of a playlist
                                {
                                    byte[] ret = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                        ret = m_mediafiles.getTracksForPlaylist(bbReceive.getLong(6));
                                    if (ret == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case AS_ADD_PLAYLIST: // add playlist
                                {
                                    Long item_id = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        String playlist_name = new String(bbReceive.array(), 6, hdr_size);
                                        item_id = m_mediafiles.addPlaylist(playlist_name);
                                    }
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case AS_DEL_PLAYLIST: // delete playlist
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delPlaylist(bbReceive.getLong(6)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_RENAME_PLAYLIST: // rename playlist
                                {
                                    // Layout: playlist id as a long at 6, short name length at 14,
                                    // name at 16.
                                    short fsize = bbReceive.getShort(14);
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        Long pid = bbReceive.getLong(6);
                                        String newName = new String(bbReceive.array(), 16, fsize);

                                        if (m_mediafiles.renamePlaylist(pid, newName))
                                        {
                                            out_D = 0;
                                            break;
                                        }
                                    }
                                    command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_ADD_TRACK_TO_PLAYLIST: // add track to playlist
                                {
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        // A payload over 16 bytes means the path form: short path
                                        // length at 6, path at 8, playlist id at 8+len, and the
                                        // new id comes back as a long. Exactly 16 bytes means two
                                        // longs, at 6 and 14.
                                        if (hdr_size > 16)
                                        {
                                            // track given by path, the new id is returned
                                            short pathlen = bbReceive.getShort(6);
                                            String path = new String(bbReceive.array(), 8, pathlen);

                                            bbSend.putLong(6, m_mediafiles.addTrackToPlayList(path, bbReceive.getLong(8+pathlen)));
                                            break;
                                        }
                                        // A true result gives an empty success; false, or an
                                        // unusable media helper, falls through to the error below.
                                        if (m_mediafiles.addTrackToPlayList(bbReceive.getLong(6), bbReceive.getLong(14)))
                                        {
                                            out_D = 0;
                                            break;
                                        }
                                    }
                                    command = RESPONSE_ERROR;
                                    break;
                                }

                                case AS_DEL_TRACK_FROM_PLAYLIST: // delete track from playlist
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delTrackFromPlaylist(bbReceive.getLong(6), bbReceive.getLong(14)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_RESCAN_MEDIA_LIBRARY: // rescan storage
                                    rescanSdcard();
                                    out_D = 0;
                                    break;

                                case AS_DEL_TRACK: // delete track
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delTrack(bbReceive.getLong(6)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_GET_MEDIA_PATH: // default media folders
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    String f;
                                    // 1 selects movies, 2 pictures, 0 music, and any other value
                                    // downloads. The path is sent in the platform default charset.
                                    int dirType = bbReceive.getInt(6);
                                    switch (dirType)
                                    {
                                        case 1:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                                            break;
                                        }
                                        case 2:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                            break;
                                        }
                                        case 0:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                                            break;
                                        }
                                        default:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                            break;
                                        }
                                    }
                                    byte[] data = f.getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                // The answer is carried by the reply code alone: success means
                                // yes, and 19 means no or helper unavailable.
                                case AS_HAS_CONTACTS_HISTORY: // contacts history
                                    if (initContactApiIfNeeded() && m_contacts.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_HAS_BOOKMARKS_HISTORY: // bookmarks history
                                    if (m_bookmarks.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_HAS_APPOINTS_HISTORY: // events history
                                    if (initEventApiIfNeeded() && m_events.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_SCAN_MEDIA_FILE: // scan a media file
                                    if (initMediaApiIfNeeded())
                                        m_mediafiles.scanMediaFile(new String(bbReceive.array(), 6, hdr_size));
                                    out_D = 0;
                                    break;

                                case AS_GET_TRACK_ID: // track id for a path
                                {
                                    Long retId = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        String track = new String(bbReceive.array(), 6, hdr_size);
                                        retId = m_mediafiles.getTrackId(track);
                                    }
                                    if (retId == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, retId);
                                    break;
                                }

                                case AS_IS_TABLET: // tablet check
                                    if (isTabletDevice())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case AS_GET_API_VERSION: // SDK version
                                    bbSend.putInt(6, Build.VERSION.SDK_INT);
                                    out_D = 4;
                                    break;

                                case AS_GET_RECEIVED_SMS: // received SMS
                                {
                                    byte[] ret = null;

                                    // Passes the shared list itself to the helper, which builds
                                    // the reply from it.
                                    if (initSmsApiIfNeeded())
                                        ret = m_sms.receivedSMS(receivedSMS);

                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                // Each volume's app files folder minus the app suffix gives its
                                // root. The root whose canonical path equals that of /sdcard is
                                // sent as "/sdcard". Example: the primary volume becomes "/sdcard"
                                // plus a zero byte, 8 bytes.
                                case AS_GET_EXTERNAL_STORAGES: // storage roots, zero separated
                                {
                                    if (false == initMediaApiIfNeeded() || Build.VERSION.SDK_INT < 19)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    out_D = 0;
                                    File[] externalDirs = ContextCompat.getExternalFilesDirs(mContext, null);
                                    bbSend.position(6);
                                    String sdcardPath = new File("/sdcard").getCanonicalPath();
                                    for (File ef : externalDirs)
                                    {
                                        String root = ef.getAbsolutePath().replace("/Android/data/us.velvivan.android.syncmate/files", "");
                                        String rootPath = new File(root).getCanonicalPath();
                                        byte[] data;
                                        if (rootPath.equals(sdcardPath))
                                            data = "/sdcard".getBytes("UTF8");
                                        else
                                            data = rootPath.getBytes("UTF8");
                                        short namesize = (short) data.length;
                                        bbSend.put(data);
                                        bbSend.put((byte) 0);
                                        out_D += namesize + 1;
                                    }
                                    break;
                                }

                                // Codes declared above but not handled here, like any unknown
                                // code, get an error reply.
                                default:
                                    command = RESPONSE_ERROR;
                                    break;
                            }
                        }
                        catch (final Exception e)
                        {
                            // Any exception in a handler becomes an error reply and the connection
                            // stays open. That covers a null helper and an offset past the data of
                            // a malformed request.
                            Log.e("syncmate", e.toString());
                            command = RESPONSE_ERROR;
                        }

                        // command 0 means the handler already answered on its own. An error reply
                        // always goes out with an empty payload.
                        if (command > 0) {
                            if (command == RESPONSE_ERROR)
                                out_D = 0;
                            if (bbSend.capacity() > PACKET_MAXSIZE)
                            {
                                // too long for one packet: send fragments, each one acknowledged by the client
                                out_D += 6;
                                // out_D now marks the end of the data including the header. Each
                                // fragment carries 15354 bytes under code 93 and waits for a zero
                                // byte; the rest goes in the final packet with the real code.
                                // Example: 40000 bytes give two fragments of 15354 and a final
                                // packet of 9292.
                                bbSend.position(out_D);

                                ByteBuffer bbFragment = ByteBuffer.wrap(sendData);
                                bbFragment.order(ByteOrder.LITTLE_ENDIAN);
                                int orig_pos = 6;
                                do
                                {
                                    System.arraycopy(bbSend.array(), orig_pos, sendData, 6, PACKET_MAXSIZE-6);
                                    orig_pos += PACKET_MAXSIZE-6;
                                    bbFragment.putShort(0, (short) 93);
                                    bbFragment.putShort(2, hdr_channel);
                                    bbFragment.putShort(4, (short) (PACKET_MAXSIZE-6));
                                    // Fragments are always full size, 15360 bytes including the
                                    // header.
                                    socketOs.write(sendData, 0, PACKET_MAXSIZE);

                                    // Any answer other than a zero byte, or the end of the stream
                                    // (-1), aborts the reply and ends the connection through the
                                    // outer catch.
                                    if (socketIs.read() != 0)
                                        throw new Exception("Failed send fragmented packet");
                                } while (bbSend.position() - orig_pos > PACKET_MAXSIZE-6);
                                out_D = bbSend.position() - orig_pos;
                                System.arraycopy(bbSend.array(), orig_pos, sendData, 6, out_D);
                                // Pointing bbSend back at the buffer over sendData makes the
                                // header writes below land in the array that gets sent.
                                bbSend = bbFragment;
                            }
                            bbSend.putShort(0, command);
                            bbSend.putShort(2, hdr_channel);
                            bbSend.putShort(4, (short)out_D);
                            out_D += 6;
                            // One write sends the header and the payload together, out_D bytes in
                            // all.
                            socketOs.write(sendData, 0, out_D);
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                Log.e("syncmate", Log.getStackTraceString(e), e);
            }
            finally
            {
                try
                {
                    if (wl.isHeld())
                        wl.release();
                    if (wlwifi != null)
                    {
                        if (wlwifi.isHeld())
                            wlwifi.release();
                    }
                }
                catch (final Exception e1)
                {
                }
            }

            Log.i("syncmate", "closing connection...");
            try
            {
                // On API 26+ this id belongs to the foreground notification, so it is replaced by
                // the plain one instead of being cancelled.
                if (Build.VERSION.SDK_INT >= 26)
                {
                    mNM.notify(SyncMateActivity.NOTIFICATION_ID, serviceRunningNotification(getBaseContext()));
                } else
                {
                    mNM.cancel(SyncMateActivity.NOTIFICATION_ID);
                }
            }
            catch (final Exception e)
            {
            }
            cancel();
        }

        /**
         * Closes both streams and the socket, each in its own try so one failure does not stop the
         * rest, and clears nowSyncing. A repeated call skips the streams already set to null.
         */
        public void cancel() {
        	nowSyncing = false;
            try {
            	if (socketIs != null)
            	{
            		socketIs.close();
            		socketIs = null;
            	}
            } catch (IOException e) {
                Log.e("lockedBySyncMate", "close() of connect socket failed", e);
            }
            try {
            	if(socketOs != null)
            	{
            		socketOs.close();
            		socketOs = null;
            	}
            } catch (IOException e) {
                Log.e("lockedBySyncMate", "close() of connect socket failed", e);
            }
            try {
            	if (socket != null)
            		socket.close();
            } catch (IOException e) {
                Log.e("lockedBySyncMate", "close() of connect socket failed", e);
            }
        }
	}
	
	/**
	 * Builds the state every thread relies on: card links, context, wake lock, preferences, device
	 * id, the bluetooth and bookmarks helpers, then the database. The bookmarks provider id is
	 * fetched last because getProviderId needs syncmate_db.
	 */
	void initSrv() {
		
		SyncMateService.updateExternalMap(this);
		mContext=this.getApplicationContext();		
				
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while a connection holds it.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "lockedBySyncMate");
		        
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// Needs mPrefs, so it must come after the preferences are loaded.
		AndrouidUID=uid();
		
		if (mApi5Available) {		
			try {			
				m_bluetooth=new BluetoothServer(this);			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
				m_bluetooth=null;
			} 	
		} 
		
		try{			
			m_bookmarks=new BrowserApi(this);				
		} catch (Exception e) {
			Log.e("syncmate", e.toString());
		} 
		
		// register Sync Database
        databaseHelpher = new DatabaseHelper(mContext);
        syncmate_db = databaseHelpher.getWritableDatabase();	    
        
        // Skipped when the bookmarks helper could not be built, which leaves m_bookmarks null.
        if(m_bookmarks!=null) m_bookmarks.provider_id=getProviderId("bookmarks"); 
	}
	
	/**
	 * Blocks the calling thread until the UI reports the outcome of a runtime permission request.
	 * Below API 23, or when every permission is already granted, it returns true at once. With no
	 * activity running it starts SyncMateActivity and polls every 300 ms for up to 5 s.
	 */
	public Boolean getPermissionsSynchroniously(String[] permissions){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		
		Boolean permissionsAlreadyAsked = true;
		
		for(String permission : permissions) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsAlreadyAsked = false;
				break;
			}
		}
		if (permissionsAlreadyAsked) {
			return true;
		}
		
		final Boolean[] isGranted = { false };

		try{
			
			if (SyncMateActivity.currentActivity == null) {
				
				// Launch SyncMate
				Intent i = new Intent(getApplicationContext(), SyncMateActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				
				// Wait up to 5 seconds till activity is created
				long start = System.currentTimeMillis();
				while((SyncMateActivity.currentActivity == null) && System.currentTimeMillis() - start < 5000){
					Thread.sleep(300);
				}
			}
			
			if (SyncMateActivity.currentActivity != null) {
				
				// A one-permit semaphore: this thread takes the permit here, and the callback
				// releases it. The second acquire therefore blocks until the result arrives, so
				// the callback must be delivered on a different thread.
				final Semaphore lock = new Semaphore(1);
				lock.acquire();
				SyncMateActivity.currentActivity.askForPermissions(permissions,
						new SyncMateActivity.PermissionRequestCallback() {

					@Override
					public void onPersmissionsRequestCompleted(Boolean granted) {
						isGranted[0] = granted;
						lock.release();
					}

				});
				
				// Wait till permission granted or denied
				lock.acquire();
				
				lock.release();
			}

		} catch (Exception e) {
			Log.e("lockedBySyncMate", e.toString());
		};

		// Stays false when anything threw or when no activity appeared within the 5 s.
		return isGranted[0];
	}
	
	public Boolean isCallApiInitiated(){
		if(m_calllog == null) return false;
		
		return true;
	}
	
	public void initCallApi(){
		m_calllog = new CallLogApi(this);
	}
	
	/**
	 * Lazy set-up shared by the init*IfNeeded methods. They return at once when the helper exists;
	 * otherwise they ask for the permissions and build it. The result is whether the field is now
	 * non-null, so a failed build also reports false.
	 */
	public Boolean initCallApiIfNeeded(){
		if(isCallApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.callsPermissions)) {
			// Called only after every permission in the list is granted.
			initCallApi();
		} else{	
			Log.w("syncmate", String.format("%s - %s", getString(R.string.denied_calls_permissions_title), 
					getString(R.string.denied_calls_permissions_text))); 
		}
		
		return isCallApiInitiated();
	}
	
	public Boolean isMediaApiInitiated(){
		if(m_mediafiles == null) return false;
		
		return true;
	}	
	
	/**
	 * Loads the level-8 media class by reflection, so it is only resolved where the probe passed.
	 * Otherwise m_mediafiles stays null and every media request errors.
	 */
	public void initMediaApi(){
		if (mApi8Available) {		
			try {	
				m_mediafiles=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.MediaApiLevel8").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}
		} 	
	}
	
	public Boolean initMediaApiIfNeeded(){
		if(isMediaApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.mediaPermissions)) {
			initMediaApi();
		} else{	
			Log.w("syncmate", String.format("%s - %s", getString(R.string.denied_media_permissions_title), 
					getString(R.string.denied_media_permissions_text)));   
		}
		
		return isMediaApiInitiated();
	}
	
	public Boolean isSmsApiInitiated(){
		if(m_sms == null) return false;
		
		return true; 
	}	 
	
	/**
	 * Picks the newest SMS implementation the probes allow: level 19, else level 4, else the base
	 * SmsApi. A reflection failure leaves m_sms null.
	 */
	public void initSmsApi(){
		// register Sms Api 
		if (mApi19Available) {	
			try{				
				String cname = "us.velvivan.android.syncmate.SmsApiLevel19";								
				m_sms=SmsApi.class.cast((Class.forName(cname).getDeclaredConstructor(SyncMateService.class).newInstance(this)));
			}  catch (Exception e) {
				Log.e("syncmate", e.toString());
			}			
		} else if (mApi4Available) {	
			try{
				String cname = "us.velvivan.android.syncmate.SmsApiLevel4";								
				m_sms=SmsApi.class.cast((Class.forName(cname).getDeclaredConstructor(SyncMateService.class).newInstance(this)));
			}  catch (Exception e) {
				Log.e("syncmate", e.toString());
			}
		}else{
			m_sms = new SmsApi(this);
		}
	}
	
	public Boolean initSmsApiIfNeeded(){
		if(isSmsApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.smsPermissions)) {
			initSmsApi();
		} else{	
			Log.w("syncmate", String.format("%s - %s", getString(R.string.denied_sms_permissions_title), 
					getString(R.string.denied_sms_permissions_text)));   
		}
		
		return isSmsApiInitiated();
	}	
	
	public Boolean isEventApiInitiated(){
		if(m_events == null) return false;
		
		return true; 
	}
	
	/**
	 * Tries CalendarApi14 first. With level 5 it falls back to CalendarApi, and below that to
	 * CalendarApi3. This path also builds m_bluetooth when initSrv could not.
	 */
	public void initEventApi(){
		// register Events Api
	    if (mApi14Available) {	
			try{				
				m_events=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.CalendarApi14").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}
		}						
		
		if (mApi5Available) {		
			try {
				// Builds m_bluetooth only when initSrv could not, so a running server is kept.
				if (m_bluetooth == null) m_bluetooth=new BluetoothServer(this);			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
				m_bluetooth=null;
			}
			
			if(m_events==null){
		 		try {
			 		m_events=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.CalendarApi").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
				} catch (Exception e) {						
					Log.e("syncmate", e.toString());				
				} 
			} 
		} else {
			if(m_events==null) m_events=new CalendarApi3(this);
		}
		// Ties this helper's history rows to the "events" provider row.
		if (m_events!=null) m_events.provider_id=getProviderId("events");
	}

	public Boolean initEventApiIfNeeded(){
		if(isEventApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.eventsPermissions)) {
			initEventApi();
			
		} else{	
			Log.w("syncmate", String.format("%s - %s", getString(R.string.denied_calendar_permissions_title), 
					getString(R.string.denied_calendar_permissions_text)));    			
		}
		
		return isEventApiInitiated();
	}
	
	public Boolean isContactApiInitiated(){
		if(m_contacts == null) return false;
		
		return true; 
	}
	
	/**
	 * Builds the contacts helper through reflection when level 5 or 14 is present, and directly
	 * otherwise. It then tags it with the "contacts" provider id.
	 */
	public void initContactApi(){
		// register Contacts Api
		if (mApi14Available) {	
			try {			
				m_contacts=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.ContactsApi").getDeclaredConstructor(SyncMateService.class).newInstance(this)));		
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}
		} else if (mApi5Available) {
			try{				
				m_contacts=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.ContactsApi").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}			
		} else {
			m_contacts=new ContactsApi(this);
		} 
		// Skipped when reflection failed, which leaves m_contacts null so initContactApiIfNeeded
		// reports false.
		if (m_contacts!=null) m_contacts.provider_id=getProviderId("contacts");
	}
	
	public Boolean initContactApiIfNeeded(){
		if(isContactApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.contactsPermissions)) {
			initContactApi();
		} else{	
			Log.w("syncmate", String.format("%s - %s", getString(R.string.denied_contacts_permissions_title), 
					getString(R.string.denied_contacts_permissions_text)));   
		}
		
		return isContactApiInitiated();
	}
	
	/**
	 * Starts serving unless the "service_state" preference holds something other than "1". A
	 * missing value counts as on.
	 */
	void run(){
		if(mPrefs.getString("service_state", "1").equals("1")){
			start();
		}		
	}	
	
	/**
	 * Each step runs in its own try so one failure does not skip the others.
	 */
	public void stop(){

		try {
			if(m_bluetooth!=null)
				m_bluetooth.stop();
		} catch (Exception e) {
			Log.e("syncmate", e.toString());
		}
		
		try {
			if(work!=null) work.close();
		} catch (Exception e){
			Log.e("syncmate", e.toString());
		}
		
		try {
			if(server!=null) server.close();
		} catch (Exception e){ 
			Log.e("syncmate", e.toString());
		}
	}
	
	/**
	 * stop runs first to release the port, so the new listener can bind it. Then the listener
	 * thread and bluetooth start.
	 */
	public void start(){
		stop();
		new listenConnection().start();
		startBt();
	}

    /**
     * Schema version 3 has four tables. iplist holds allowed ips with a title; providers and
     * clients map names to _id. history rows link a provider id, a client id, an element id and a
     * hash.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	private static final String DATABASE_NAME = "sync_history.db";
    	private static final int DATABASE_VERSION = 3;

    	
    	DatabaseHelper(Context context)
    	{
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
    	}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE iplist (_id INTEGER PRIMARY KEY AUTOINCREMENT,ip TEXT  NOT NULL,title TEXT  NOT NULL);");
			db.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY AUTOINCREMENT,provider TEXT  NOT NULL);");
			db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,client TEXT  NOT NULL);");
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT,provider INTEGER NOT NULL,client INTEGER  NOT NULL,element_id INTEGER  NOT NULL,hash INTEGER  NOT NULL);");		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("syncmate", "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// From version 1 the three older tables are dropped and the whole schema is rebuilt.
			// From version 2 only iplist is added.
			if (oldVersion == 1)
			{
				db.execSQL("DROP TABLE IF EXISTS history");		
				db.execSQL("DROP TABLE IF EXISTS clients");		
				db.execSQL("DROP TABLE IF EXISTS providers");		
				onCreate(db);
			}
			if (oldVersion == 2)
			{
				db.execSQL("CREATE TABLE iplist (_id INTEGER PRIMARY KEY AUTOINCREMENT,ip TEXT  NOT NULL,title TEXT  NOT NULL);");
			}
		}
    }

    /**
     * Accept loop on server_port. Each socket has to pass the sync, wifi, allow-list and approval
     * checks before it replaces the current connection. The approval wait blocks the loop, so
     * sockets are handled one at a time.
     */
    public class listenConnection extends Thread
    {
    	
    public listenConnection()
    {
    	;
    }

    /**
     * True only when ip is listed in iplist; a null cursor counts as not listed.
     */
    private boolean checkIP( String IP)
    {
		boolean result = true;
		Cursor IPs = syncmate_db.query("iplist", new String[] {
				"_id" }, "ip=?", new String[] { IP },	null, null,	null);
		if (IPs != null){
			if (IPs.moveToFirst()) {
			} else {
				result = false;
			}
			IPs.close();
		}
		else
			result = false;
    	return result;
    }
    
		public	void	run()
		{
			try {
				Log.i("syncmate", "listenConnection run()");
				server = new ServerSocket(server_port);
				while (!server.isClosed()) {
					Socket	socket = null;
					String	ip = null;

					Log.i("syncmate", "Start listen an port:" + server_port);
					socket = server.accept();

					// During a sync every new socket is closed unanswered.
					if (nowSyncing)
					{
						socket.close();
						continue;
					}	
					if (socket != null)
					{
						// Loopback peers skip every wifi check and keep ip null, so their
						// notification shows the USB text.
						Boolean	local_connection = socket.getInetAddress().toString().replace("/", "").equals("127.0.0.1");
						if ( ! local_connection)
							ip = socket.getInetAddress().toString().replace("/", "");
						if ( ! local_connection && mPrefs.getBoolean("wifi", true) == false)
						{
							Log.i("syncmate","Wifi disabled. reject ip "+ip);
							socket.close();
							socket = null;
						}
						else
							if ( ! local_connection && mPrefs.getString("wifi_access", "1").equals("1") && !checkIP(ip))
							{
								// Unlisted ips need approval when "wifi_access" is "1". With
								// "wifi_approve" off they are rejected outright.
								if (mPrefs.getBoolean("wifi_approve", true))
								{
									// Reset before asking, so an answer left from an earlier
									// request is not reused.
									ip_approval = 0;
									String	msg = String.format(getText(R.string.wifi_approve_msg_short).toString(), ip);
									if (mHandler == null)
									{
							    		Notification notification;
									
										Intent notificationIntent = new Intent(SyncMateService.this, NotificationActivity.class);
										PendingIntent contentIntent = PendingIntent.getActivity(SyncMateService.this, 0, notificationIntent, 0);

										// Set the info for the views that show in the notification panel.
										if (Build.VERSION.SDK_INT >= 26) {
											notification = new Notification.Builder(getApplicationContext(), "CHANNEL1_ID")
													.setContentTitle(getText(R.string.wifi_approve_msg))  // the label of the entry
													.setContentText(msg)  // the contents of the entry
													.setSmallIcon(R.drawable.sync)  // the icon of the entry
													.setContentIntent(contentIntent)  // The intent to send when the entry is clicked
													.build();
										} else {
											notification = new NotificationCompat.Builder(getApplicationContext())
													.setContentTitle(getText(R.string.wifi_approve_msg))  // the label of the entry
													.setContentText(msg)  // the contents of the entry
													.setSmallIcon(R.drawable.sync)  // the icon of the entry
													.setContentIntent(contentIntent)  // The intent to send when the entry is clicked
													.build();
										}								

							        	notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
										mNM.notify(SyncMateActivity.NOTIFICATION_ID, notification);
									}

									// One 30 s window covers both waits: for a UI handler to
									// appear and for the decision. Example: the handler appears
									// after 10 s, which leaves 20 s for the answer.
									long	startTime = System.currentTimeMillis();
									while (mHandler == null 
										&& ip_approval == 0
										&& (System.currentTimeMillis() - startTime) < 30000)
										Thread.sleep(100);
									if (mHandler != null)
									{
							        	try
							        	{
											if (Build.VERSION.SDK_INT >= 26)
												mNM.notify(SyncMateActivity.NOTIFICATION_ID, serviceRunningNotification(getBaseContext()));
											else
												mNM.cancel(SyncMateActivity.NOTIFICATION_ID);
										}catch ( Exception e)
										{;}
										Thread.sleep(300);
										// ask the UI to show the approval dialog for this ip
										Message request = mHandler.obtainMessage(MESSAGE_REQUEST_APPROVAL_IP);
										request.obj = ip;
										mHandler.sendMessage(request);
									}
									while (ip_approval == 0
											&& (System.currentTimeMillis() - startTime) < 30000)
										Thread.sleep(100);
									if (ip_approval == 0)
									{
										Log.i("syncmate","Rejected by timeout, ip "+ip);
										socket.close();
										socket = null;
										if (mHandler != null)
										{
											// tell the UI to close the approval dialog
											mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CANCEL_APPROVAL_IP));
										}
									}
									else
										if (ip_approval == -1)
										{
											socket.close();
											socket = null;
										}
									try
									{
										if (Build.VERSION.SDK_INT >= 26)
											mNM.notify(SyncMateActivity.NOTIFICATION_ID, serviceRunningNotification(getBaseContext()));
										else
											mNM.cancel(SyncMateActivity.NOTIFICATION_ID);
									}catch ( Exception e)
									{;}
								}
								else
								{
									Log.i("syncmate","Reject ip "+ip);
									socket.close();
									socket = null;
								}
							}
					}
					
					// An accepted socket replaces the current one. Bluetooth is restarted and the
					// old socket closed so its worker ends. A Timer thread shows the notification
					// 600 ms later.
					if (socket != null)
					{
						try {
							if (m_bluetooth != null)
								m_bluetooth.start();
							if (work != null) {
								work.close();
								Log.i("syncmate", "Close work connection ("+ work.isClosed()+")");
							}
						} catch (Exception e) {
							Log.e("syncmate", Log.getStackTraceString(e));
						}
						work = socket;
						if (work != null) {
							final String notified_ip = ip;
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									showNotification(notified_ip);
								}
							}, 600);
							Log.i("syncmate", "Accepted from "
								+ socket.getInetAddress().toString());
							new workConnection(work).start();
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("syncmate", Log.getStackTraceString(e));
			}
			Log.i("syncmate", "exit listen thread");
			try {
				if (server != null)
					server.close();
			} catch (Exception e) {
				Log.e("syncmate", Log.getStackTraceString(e));
			}
		}
    }

    /**
     * Queues each incoming message whose sender and body are not blank, as from, body and date in
     * ms, in receivedSMS for the client to fetch after a PING.
     */
    public class SmsListener extends BroadcastReceiver
    {
        public static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
        
		@Override
		public void onReceive(Context context, Intent intent) {
	         if ( ACTION.equals( intent.getAction() ) ) 
	         {
	                Bundle extras = intent.getExtras ();
                    if (extras != null) 
                    {
                        Object[] pdus = (Object[]) extras.get ("pdus");
                        if (pdus != null) 
                        {
                            for (int i = 0; i < pdus.length; i++) 
                            {
                                SmsMessage message = SmsMessage.createFromPdu ((byte[]) pdus[i]);
                                String sender = message.getOriginatingAddress ();
                                String body = message.getMessageBody ();
                                if ((sender != null) && ( ! sender.trim().isEmpty()) && (body != null) && ( ! body.trim().isEmpty()))
                                {
    								ContentValues r = new ContentValues();
                                	r.put("from", sender);
                                	r.put("body", body);
                                	r.put("date", message.getTimestampMillis());
                                	synchronized (receivedSMS) {
										receivedSMS.add(r);
									}
                                }
                            }
                        }
                    }
	         }
         }
    }

    /**
     * Channel-like access to a document uri from a granted tree, used for files that File cannot
     * write. It keeps its own position and applies it to the read or write channel before each
     * call, because the "r" and "rw" descriptors each have their own offset.
     */
    public class SecondaryCardChannel{
    	private FileInputStream fis;
    	private ParcelFileDescriptor pfdInput;
    	private ParcelFileDescriptor pfdOutput;
    	private FileOutputStream fos;
    	private long position;
    	
    	/**
    	 * If either descriptor fails to open, whatever was already opened is closed and the
    	 * exception is rethrown.
    	 */
    	public SecondaryCardChannel(Uri uri, Context context) throws FileNotFoundException{
    		try  		{
    			pfdInput = context.getContentResolver().openFileDescriptor(uri, "r");
    			pfdOutput = context.getContentResolver().openFileDescriptor(uri, "rw");
            	fis = new FileInputStream(pfdInput.getFileDescriptor());
            	fos = new FileOutputStream(pfdOutput.getFileDescriptor());
    		}	catch (FileNotFoundException e)	{
    			e.printStackTrace();
    			close();
    			throw e;
    		}
    	}
 
    	/**
    	 * Closes in the reverse of the opening order, ignoring errors so that every handle still
    	 * gets its close.
    	 */
    	public void close(){
    		if (fos != null) try	{fos.getChannel().close();} catch (IOException ex) {}
    		if (fis != null) try	{fis.close();} catch (IOException ex) {};
    		if (pfdOutput != null) try	{pfdOutput.close();} catch (IOException ex) {};
    		if (pfdInput != null) try	{pfdInput.close();} catch (IOException ex) {};
    	}
    	
    	/**
    	 * Reads at the stored position and moves it forward by the bytes read. A read at end of
    	 * file returns -1 and leaves the position where it was.
    	 */
    	public int read(ByteBuffer dest) throws IOException{
    		try		{
    			FileChannel channel = fis.getChannel();
    			channel.position(position);
    			int result = channel.read(dest);
    			position = channel.position();
    			return result;
    		} 	catch (IOException e) {
    			e.printStackTrace();
    			throw e;
    		}
    	}
    	
    	/**
    	 * Writes at the stored position and moves it forward by the bytes written. Example: at
    	 * position 1000, writing 512 bytes leaves the position at 1512.
    	 */
    	public int write(ByteBuffer src) throws IOException{
    		try	{
    			FileChannel channel = fos.getChannel();
    			channel.position(position);
    			int result = channel.write(src);
    			position = channel.position();
    			return result;
    		} catch (IOException e) {
    			e.printStackTrace();
    			throw e;
    		}
    	}
    	
    	public long position() throws IOException{
    		return position;
    	}
    	
    	/**
    	 * Only stores the value; it takes effect on the next read or write.
    	 */
    	public SecondaryCardChannel position(long newPosition) throws IOException{
    		position = newPosition;
    		return this;
    	}
    	
    	public long size() throws IOException{
    		return fis.getChannel().size();
    	}
    	
    	/**
    	 * Flushes through the channel, then syncs the descriptor so the data reaches the storage
    	 * provider.
    	 */
    	public void force(boolean metaData) throws IOException{
    		fos.getChannel().force(metaData);
    		pfdOutput.getFileDescriptor().sync();
    	}
    	
    	/**
    	 * Returns the size after truncating, or -1 when truncating failed.
    	 */
    	public long truncate(long size) throws Exception{
    		FileChannel channel = fos.getChannel();
    		try{
    			channel.truncate(size);	
    			return channel.size();
    		} 	catch(Exception e){
    			e.printStackTrace();
    		}
    		return -1;
    	}
    }
}
