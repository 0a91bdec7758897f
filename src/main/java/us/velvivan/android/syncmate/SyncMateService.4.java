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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncMateService extends Service {
	public	class	LocalBinder	extends	Binder
	{
		SyncMateService	getService()
		{
			return	SyncMateService.this;

		}

	}

    public ServerSocket server = null;
    public Socket work = null;
	public short ip_approval = 0;
	public NotificationManager mNM;
	public int server_port = 43603;
	public SQLiteDatabase syncmate_db;
	public Boolean nowSyncing = false;
	public ProviderApi m_bluetooth = null;
	public Handler	mHandler = null;
        public SharedPreferences mPrefs;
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

    public class listenConnection extends Thread
    {
    	
    public listenConnection()
    {
    	;
    }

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

					if (nowSyncing)
					{
						continue;
					}	
					if (socket != null)
					{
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
								if (mPrefs.getBoolean("wifi_approve", true))
								{
									ip_approval = 0;
									String	msg = String.format(getText(R.string.wifi_approve_msg_short).toString(), ip);
									if (mHandler == null)
									{
							    		Notification no2;
									
										Intent notificationIntent = new Intent(SyncMateService.this, NotificationActivity.class);
										PendingIntent contentIntent = PendingIntent.getActivity(SyncMateService.this, 0, notificationIntent, 0);

										// Set the info for the views that show in the notification panel.
										if (Build.VERSION.SDK_INT >= 26) {
											no2 = new Notification.Builder(getApplicationContext(), "CHANNEL1_ID")
													.setContentTitle(getText(R.string.wifi_approve_msg))  // the label of the entry
													.setContentText(msg)  // the contents of the entry
													.setSmallIcon(R.drawable.sync)  // the icon of the entry
													.setContentIntent(contentIntent)  // The intent to send when the entry is clicked
													.build();
										} else {
											no2 = new NotificationCompat.Builder(getApplicationContext())
													.setContentTitle(getText(R.string.wifi_approve_msg))  // the label of the entry
													.setContentText(msg)  // the contents of the entry
													.setSmallIcon(R.drawable.sync)  // the icon of the entry
													.setContentIntent(contentIntent)  // The intent to send when the entry is clicked
													.build();
										}								

							        	no2.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
										mNM.notify(101, no2);
									}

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
												mNM.notify(101, serviceRunningNotification(getBaseContext()));
											else
												mNM.cancel( 101);
										}catch ( Exception e)
										{;}
										Thread.sleep(300);
										// ask the UI to show the approval dialog for this ip
										Message msg2 = mHandler.obtainMessage(3);
										msg2.obj = ip;
										mHandler.sendMessage(msg2);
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
											Message msg3 = mHandler.obtainMessage(4);
											mHandler.sendMessage(msg3);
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
											mNM.notify(101, serviceRunningNotification(getBaseContext()));
										else
											mNM.cancel( 101);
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

    
    
    public class workConnection extends Thread
    {
        private final Socket socket;
        InputStream socketIs;
        OutputStream socketOs;

        public workConnection( Socket socket)
        {
            socketIs = null;
        	socketOs = null;
            this.socket = socket;
        }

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
    public class MediaMountedReceiver extends BroadcastReceiver
    {
        public static final String ACTION = "android.intent.action.MEDIA_MOUNTED";
        
		@Override
		public void onReceive(Context context, Intent intent) {
			SyncMateService.updateExternalMap( context);
        }
    }


	List<ContentValues> receivedSMS = new ArrayList<ContentValues>();

    public class SecondaryCardChannel{
    	private FileInputStream fis;
    	private ParcelFileDescriptor pfdInput;
    	private ParcelFileDescriptor pfdOutput;
    	private FileOutputStream fos;
    	private long position;
    	
    	public SecondaryCardChannel(Uri uri, Context context){
    		try  		{
    			pfdInput = context.getContentResolver().openFileDescriptor(uri, "r");
    			pfdOutput = context.getContentResolver().openFileDescriptor(uri, "rw");
            	fis = new FileInputStream(pfdInput.getFileDescriptor());
            	fos = new FileOutputStream(pfdOutput.getFileDescriptor());
    		}	catch (FileNotFoundException e)	{
    			e.printStackTrace();
    		}
    	}
 
    	public void close(){
    		if (fos != null) try	{fos.getChannel().close();} catch (IOException ex) {}
    		if (fis != null) try	{fis.close();} catch (IOException ex) {};
    		if (pfdOutput != null) try	{pfdOutput.close();} catch (IOException ex) {};
    		if (pfdInput != null) try	{pfdInput.close();} catch (IOException ex) {};
    	}
    	
    	public int read(ByteBuffer dest){
    		try		{
    			FileChannel channel = fis.getChannel();
    			channel.position(position);
    			int result = channel.read(dest);
    			position = channel.position();
    			return result;
    		} 	catch (IOException e) {
    			e.printStackTrace();
    		}
    		return -1;
    	}
    	
    	public int write(ByteBuffer src){
    		try	{
    			FileChannel channel = fos.getChannel();
    			channel.position(position);
    			int result = channel.write(src);
    			position = channel.position();
    			return result;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		return -1;
    	}
    	
    	public long position() throws IOException{
    		return position;
    	}
    	
    	public SecondaryCardChannel position(long newPosition) throws IOException{
    		position = newPosition;
    		return this;
    	}
    	
    	public long size() throws IOException{
    		return fis.getChannel().size();
    	}
    	
    	public void force(boolean metaData) throws IOException{
    		fos.getChannel().force(metaData);
    		pfdOutput.getFileDescriptor().sync();
    	}
    	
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
