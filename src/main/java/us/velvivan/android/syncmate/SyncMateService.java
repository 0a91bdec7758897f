package us.velvivan.android.syncmate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SyncMateService extends Service {

	/**
	 * Returns the service instance itself, so it is usable only by clients in the same process.
	 */
	public class LocalBinder extends Binder {
		SyncMateService getService() {
			return SyncMateService.this;
		}
	}

    public static final String SM_ID = "_id";
	public static final String SM_RECORD_HASH = "hash";

    public static final String LogTag = "syncmate";

//default service port
    public int server_port=43603; 

    public Boolean nowSyncing = false;

	PowerManager.WakeLock wl=null;
	WifiManager.WifiLock wlwifi = null;


// Client connection & Session data
	public NotificationManager mNM;

	public Socket work;

	public ServerSocket server;

	public SharedPreferences mPrefs;

	public Context mContext;

	public short ip_approval;

	public String AndrouidUID = null;

	public ProviderApi m_events = null;
	public ProviderApi m_contacts = null;
	public BrowserApi m_bookmarks = null;
	public CallLogApi m_calllog = null;
	public ProviderApi m_mediafiles = null;
	public SmsApi m_sms = null;
	public ProviderApi m_bluetooth = null;
	public Handler mHandler = null;

	public String current_client_id = null;

	List<ContentValues> receivedSMS = new ArrayList<ContentValues>();

    //Messages to Service
		public static final int MESSAGE_BT_OFF = 1;
		public static final int MESSAGE_BT_ON = 2;
		public static final int MESSAGE_REQUEST_APPROVAL_IP = 3;
		public static final int MESSAGE_CANCEL_APPROVAL_IP = 4;

    // Smart links for external cards: key - data path on the card, value - URI of the granted tree
    static private Bundle smartLinks = new Bundle();
    /**
     * Waits about 15 seconds and then stops the service. The loop re-checks the deadline after
     * every wake-up and swallows exceptions, so a notify or an interrupt on mBinder does not
     * shorten the delay. mBinder is declared below, but it is set by the time run() executes.
     */
    Runnable mTask = new Runnable() {
        public void run() {
				//Sleep 15 sec. before Service will shutdown
				long endTime = System.currentTimeMillis() + 15 * 1000;
				while (System.currentTimeMillis() < endTime) {
					synchronized (mBinder) {
						try {
							mBinder.wait(endTime - System.currentTimeMillis());
						} catch (Exception e) {
						}
					}
				}
            stopSelf();
        }
    };

    private final IBinder mBinder = new LocalBinder();

    public static Boolean mApi11Available;
    public static Boolean mApi14Available;

// Check availability of API level 4
	public static Boolean mApi4Available;
    static {
        // Probes for a class at load time. If it is absent, the flag is set to FALSE instead of
        // failing later with a class-loading error.
        try {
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
            Class.forName("us.velvivan.android.syncmate.ContactsApiLevel5");
            mApi5Available = Boolean.TRUE;
        } catch (Exception e) {
            Log.e(LogTag, "Api level 5 unsupported");
            mApi5Available = Boolean.FALSE;
        }
    }

    public static Boolean mApi19Available;
    static {

        // Decided from the SDK level directly, rather than by probing for a class.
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
	 * 15 * 1024 = 15360 bytes.
	 */
	static final int MAXBLOCK = 15*1024;
    
    //Protocol command codes
	static final int AS_PING = 0x00000000;
	static final int AS_GET_CONTACT_COUNT = 0x00000002;
	static final int AS_GET_CONTACT = 0x00000006;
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
	static final int ASYNC_HEADER_EMPTYSIZE = 6;

	public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "sync_history.db";

	public static final String WiFiKey = "wifi";
	public static final String WiFiAccessKey = "wifi_access";
	public static final String WiFiApproveKey = "wifi_approve";
	public static final String ServiceStateKey = "service_state";
    public static final String BtServiceKey = "bluetoothServer";
    public static final String USBKey = "usb";

	private DatabaseHelper databaseHelpher;
    public SQLiteDatabase syncmate_db;

    public static final String HISTORY_TABLE_NAME = "history";
    public static final String CLIENTS_TABLE_NAME = "clients";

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

    private SmsListener smsreceiver;

    private MediaMountedReceiver mediareceiver;

    /**
     * Rebuilds the external-card links whenever a volume is mounted, because card paths and grants
     * may have changed.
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
     * Throws ArrayIndexOutOfBoundsException on an empty array. String.split drops trailing empty
     * strings, so "a:".split(":") gives just ["a"].
     */
    public static <T> T last(T[] array) {
        return array[array.length - 1];
    }

    /**
     * A key matches only the whole path or a path below it plus "/". So key "/storage/X" covers
     * "/storage/X/Music" but not "/storage/X2".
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
     * Maps a file-system path to a DocumentFile under the granted tree whose key contains the
     * path. Returns null if no key matches or a path segment is not found.
     */
    public DocumentFile makeDocument (String path) {
        synchronized (smartLinks) {
            for (String key:smartLinks.keySet()) {
                if (path.equals(key) || path.startsWith(key + "/")) {
                    // For key "/storage/X" and path "/storage/X/Music/a.mp3", tail becomes
                    // "Music/a.mp3". It is then walked as "Music", then "a.mp3".
                    String tail = path.substring(key.length());
                    if (tail.startsWith("/"))
                        tail = tail.substring(1);
                    DocumentFile result = DocumentFile.fromTreeUri(this, Uri.parse(smartLinks.getString(key)));
                    // An empty tail means the path is the key itself, so the tree root is
                    // returned.
                    if (!tail.isEmpty()) {
                        String parts[] = tail.split("\\/");
                        for (int i = 0; i < parts.length; i++) {
                            // The walk stops at the first missing segment, and the method returns
                            // null.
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
     * Rebuilds smartLinks from the persisted tree grants. Entries are only added or pruned here,
     * never cleared. Tree URIs are only handled from API 21 on.
     */
    public  static void updateExternalMap(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            Log.i("Syncmate", "external card list");
			// Entries can be null for volumes that are not currently available. Such volumes are
			// skipped.
			File [] list = ContextCompat.getExternalFilesDirs(context, null);
			ArrayList<File> files_list = new ArrayList<File>();
			for (File f : list) {
				if (f !=null) {
					// Removing the app-specific suffix turns each files directory into the root of
					// its storage volume.
					File tmp = new File(f.getAbsolutePath().replace("/Android/data/us.velvivan.android.syncmate/files", ""));
					Log.i("Syncmate", tmp.getAbsolutePath());
					files_list.add(tmp);
				}
			}
			// Each granted tree is tested by creating a uniquely named directory in it. Whichever
			// card root then shows a directory with that name is the card the tree lives on.
			for (UriPermission permit : context.getContentResolver().getPersistedUriPermissions()) {
                Uri uri = permit.getUri();
                Log.i("Syncmate", "allowed permition to " + uri.toString());
                DocumentFile folder = DocumentFile.fromTreeUri(context, uri);
                if (folder.exists() && folder.isDirectory()) {
                    // Any exception drops only this grant, and the loop moves on to the rest. In
                    // that case the test directory may be left behind.
                    try {
                    // A temporary directory shows on which external card the granted tree lives
                    DocumentFile testFile = folder.createDirectory(".sm.external.test." + UUID.randomUUID().toString());
                    if (testFile != null) {
                        // The part after the last ":" of the document path is the directory's path
                        // relative to the volume root.
                        String testFileName = last(testFile.getUri().getPath().split(":"));
                        if (testFileName != null) {
                            for (File externalCard : files_list) {
                                if ((new File(externalCard.getAbsolutePath(), testFileName)).exists()) {
									String uriPath = folder.getUri().getPath();
                                	// A tree URI path ending in ":" is the volume root itself.
                                	// Splitting it would give the volume id, not a relative path,
                                	// so "/" is used instead. "/tree/XXXX:Music" becomes "Music".
                                	if (uriPath.endsWith(":")) {
                                		uriPath = "/";
									} else
										uriPath = last(uriPath.split(":"));
                                    File smlink = new File(externalCard.getAbsolutePath(), uriPath);
                                    Log.i("Syncmate", uri.toString() + " linked to " + smlink.getAbsolutePath());
                                    synchronized (smartLinks) {
                                        // Key is the card path of the tree, and value is the tree
                                        // URI string. A later grant for the same path overwrites
                                        // the earlier one.
                                        smartLinks.putString(smlink.getAbsolutePath(), uri.toString());
                                    }
                                }
                            }
                        }
                        testFile.delete();
                    }} catch(Exception ex){}
                }
            }

            // Drop links that lie inside another link
            synchronized (smartLinks) {
	            // Iterates over a copy because keys are removed inside the loop. A key is never
	            // removed by itself, since the "/" suffix rules out self-matching.
	            // "/storage/X/Music" is dropped when "/storage/X" is present, which leaves only
	            // the outermost link for each path.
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
     * A minimal-priority notification for running the service in the foreground. Tapping it opens
     * NotificationActivity. On API 26 and later it is shown only if a channel with this id exists.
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

}
