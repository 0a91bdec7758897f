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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class SyncMateService extends Service {	
	public NotificationManager mNM=null;	
	PowerManager.WakeLock wl=null;
	
	public Context mContext;
	public ServerSocket server;
	public Socket work;
	
	public String AndrouidUID=null;
	
	public static Boolean mApi19Available;
	public static Boolean mApi14Available;
	public static Boolean mApi8Available;
	public static Boolean mApi5Available;
	public static Boolean mApi4Available;
	
	public SharedPreferences mPrefs;
	
	private DatabaseHelper databaseHelpher;
	public SQLiteDatabase syncmate_db;
	public ProviderApi m_events=null;
	public ProviderApi m_contacts=null;
	public BrowserApi m_bookmarks=null;
	public CallLogApi m_calllog=null;
	public ProviderApi m_mediafiles=null;
	public SmsApi m_sms=null;
	public ProviderApi m_bluetooth=null;

	private MediaMountedReceiver mediareceiver;
	
	public class MediaMountedReceiver extends BroadcastReceiver {
		
		  public static final String ACTION = "android.intent.action.MEDIA_MOUNTED";
			
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // Refreshes the external storage map on every mount event.
			  SyncMateService.updateExternalMap(context);
		  }
	  }
	
	private SmsListener smsreceiver;	
	  
	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Register Sms receiver
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    smsreceiver = new SmsListener();
	    registerReceiver(smsreceiver, intentFilter);
	    
	    // Register SDCARD mount receiver
	    IntentFilter mediaintentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	    mediareceiver = new MediaMountedReceiver();
	    registerReceiver(mediareceiver, mediaintentFilter);
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	// Uses notification id 101, the same id showNotification posts with, so that later
	    	// notification replaces this one.
	    	startForeground(101, SyncMateService.serviceRunningNotification(getBaseContext()));
	    }
	    
	    // Initialize the service state
	    initSrv();
	    run();
	}
	
	@Override
	public void onDestroy() {
		Log.i("syncmate","Syncmate service onDestroy");
		// Sockets and Bluetooth are closed before the receivers are removed.
		stop();
		unregisterReceiver(smsreceiver);
		unregisterReceiver(mediareceiver);
		Log.i("syncmate","Syncmate service stopped");
	}
		
	private void rescanSdcard() throws Exception {
		// Does nothing when mApi8Available is true; otherwise it broadcasts MEDIA_MOUNTED for the
		// external storage root.
		if(mApi8Available) return;
		
		Intent intent=new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory()));  
		 IntentFilter intentFilter=new IntentFilter( Intent.ACTION_MEDIA_SCANNER_STARTED);  
		 intentFilter.addDataScheme("file");  
		 sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));  
	}  
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private void showNotification(String ip) {
		String text = getText(R.string.service_connect_usb).toString();
		
		// A null ip selects the USB text; otherwise the ip is inserted into the Wi-Fi text.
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
		notification.defaults |= Notification.DEFAULT_SOUND;
		mNM.notify(101, notification);
	}

	
	public void startBt(){
		if (m_bluetooth != null) m_bluetooth.start();		
	};
	
	public boolean isBTEnabled(){
		if (m_bluetooth != null) return m_bluetooth.isBTEnabled();
		else
			return false;			
	};
		
	/**
	 * True only for a large screen layout whose density is one of the listed constants.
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
	 * The UUID is generated once and kept under "deviceUID", so later calls and restarts return
	 * the same value.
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
	 * Returns the _id of the named row in providers, inserting the row first when it is absent, so
	 * the same name always maps to the id stored the first time.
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
	
	public class workConnection extends Thread { 
		 static final short FILE_ATTRIBUTE_DIRECTORY=16;
		 static final short FILE_ATTRIBUTE_HIDDEN=2;
		 static final short FILE_ATTRIBUTE_READONLY=1;
		 static final short FILE_ATTRIBUTE_SYMBOLYC_LINK=(short)0x0F00;
		 static final short FILE_ATTRIBUTE_SYSTEM=4;
		 		 
		 
		 File cachedFile=null;
		 RandomAccessFile cachedRAF=null;
		 Boolean cachedRAFWritable=false;
		 SecondaryCardChannel cachedSCC=null;
				 
		 private final Socket socket;
		 
		 InputStream socketIs;
		 OutputStream socketOs;
		 
		 ByteBuffer longData=null;		 

		 /**
		  * Clears all three cached handles even when closing throws, so the next request always
		  * opens the file again.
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
		 * With a null socket or a failing option call, socketIs and socketOs can stay null; the
		 * failure is only logged.
		 */
		public workConnection(Socket s) {
			Socket socket = s;
			
			this.socket = socket;
			try{
				if (socket!=null){
					socket.setTcpNoDelay(true);
					// The value is in milliseconds, so a read blocks at most 120 s before throwing
					// a timeout.
					socket.setSoTimeout(120000); // set read timeout 120 seconds
					socket.setKeepAlive(true); // set keep live ON
					// Both socket buffers are asked for 15360 bytes, i.e. 15 KiB.
					socket.setReceiveBufferSize(15360);
					socket.setSendBufferSize(15360);
					
					socketIs=socket.getInputStream();
					socketOs=socket.getOutputStream();
				}
			} catch (Exception e) {
				Log.e("syncmate", Log.getStackTraceString(e));
			}			
		}	
		
		/**
		 * Doubles the capacity and keeps the write position, e.g. a 4096-byte buffer at position
		 * 3000 becomes an 8192-byte buffer at position 3000 with the limit at 8192. Needs a heap
		 * buffer, since array() is used on both sides.
		 */
		public ByteBuffer grow(ByteBuffer in){
			ByteBuffer out=ByteBuffer.allocate(in.capacity()*2);
			 
			System.arraycopy(in.array(), 0, out.array(), 0, in.capacity());
			out.position(in.position());
			// A fresh ByteBuffer is big-endian, so the little-endian order has to be set again on
			// every grown copy.
			out.order(ByteOrder.LITTLE_ENDIAN);
			
			return out;
		}
		 
		boolean isConnected() {
			return socket.isConnected() && !socket.isClosed();
		}

		
	}
	
	void initSrv() {
		
		SyncMateService.updateExternalMap(this);
		mContext=this.getApplicationContext();		
				
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "lockedBySyncMate");
		        
		// mPrefs has to be assigned before uid() reads it on the next line.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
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
        // The database must be open before getProviderId runs below.
        syncmate_db = databaseHelpher.getWritableDatabase();	    
        
        if(m_bookmarks!=null) m_bookmarks.provider_id=getProviderId("bookmarks"); 
	}
	
	/**
	 * Blocks the calling thread until the user answers, so it must not run on the thread that
	 * delivers the activity's permission callback. Below API 23 it returns true without checking;
	 * if every permission is already granted it returns true without touching the activity.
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
				// Polls every 300 ms for at most 5000 ms; if the activity still has not registered
				// itself, the permission dialog is never shown and the method returns false.
				while((SyncMateActivity.currentActivity == null) && System.currentTimeMillis() - start < 5000){
					Thread.sleep(300);
				}
			}
			
			if (SyncMateActivity.currentActivity != null) {
				
				final Semaphore lock = new Semaphore(1);
				// The permit is taken here so the second acquire below blocks until the callback
				// releases it.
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
				
				// Gives the permit back so the semaphore ends at one permit; nothing else shares
				// it.
				lock.release();
			}

		} catch (Exception e) {
			Log.e("lockedBySyncMate", e.toString());
		};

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
	 * Returns true at once if already initialized; otherwise it may block for a permission prompt,
	 * and it also returns false when the permission was granted but construction failed.
	 */
	public Boolean initCallApiIfNeeded(){
		if(isCallApiInitiated()) return true;
		
		if (getPermissionsSynchroniously(SyncMateActivity.callsPermissions)) {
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
	
	public void initMediaApi(){
		if (mApi8Available) {		
			try {	
				// Loaded by name so the level-specific class is only resolved when the API flag
				// allows it; any failure leaves m_mediafiles null.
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
				// Rebuilds m_bluetooth as well, replacing any instance created in initSrv.
				m_bluetooth=new BluetoothServer(this);			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
				m_bluetooth=null;
			}
			
			if(!(m_events!=null)){
		 		try {
			 		m_events=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.CalendarApi").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
				} catch (Exception e) {						
					Log.e("syncmate", e.toString());				
				} 
			} 
		} else {
			if(!(m_events!=null)) m_events=new CalendarApi3(this);
		}
		// Only a successfully built provider gets an id row in providers.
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
	
	public void initContactApi(){
		// register Contacts Api
		if (mApi14Available) {	
			try {			
				m_contacts=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.ContactsApiLevel14").getDeclaredConstructor(SyncMateService.class).newInstance(this)));		
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}
		} else if (mApi5Available) {
			try{				
				m_contacts=ProviderApi.class.cast((Class.forName("us.velvivan.android.syncmate.ContactsApiLevel5").getDeclaredConstructor(SyncMateService.class).newInstance(this)));			
			} catch (Exception e) {
				Log.e("syncmate", e.toString());
			}			
		} else {
			m_contacts=new ContactsApi(this);
		} 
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
	
	void run(){
		// An unset "service_state" counts as "1", so the server starts unless the preference was
		// set to something else.
		if(mPrefs.getString("service_state", "1").equals("1")){
			start();
		}		
	}	
	
	/**
	 * Each close has its own try so a failure in one does not leave the others open.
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
	 * Stops first so any previous server socket and connection are closed before a new listener is
	 * started.
	 */
	public void start(){
		stop();
		new listenConnection().start();
		startBt();
	}
}
