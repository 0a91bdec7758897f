/*
 * Hosts the app's settings screen. It starts, binds and stops SyncMateService according to the
 * "service_state" preference. While in the foreground it runs five UDP-style discovery listeners
 * and answers service messages about client IP approval with dialogs. The same class runs as two
 * instances: the main screen, and a second copy launched with the "wifiScreen" action that shows
 * only the Wi-Fi subscreen. Many steps check isWifiPref so that only the main copy starts the
 * service, publishes currentActivity and watches the ADB setting. Runtime permission requests from
 * any caller go through one static FIFO queue, so only one system dialog is in flight at a time.
 */
package us.velvivan.android.syncmate;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;

public class SyncMateActivity extends PreferenceActivity {

    private static final int LOCATION_CHOOSER_REQ_CODE = 1279;

    public static final String NOTIFICATION_CHANNEL1_ID  = "CHANNEL1_ID";

    /**
     * Set in onStart and cleared in onStop, but only by the main (non-Wi-Fi) instance, so it is
     * non-null only while that screen is visible.
     */
    public static SyncMateActivity currentActivity = null;
    /**
     * Used by showNotification when it is passed an id of 0.
     */
    public static final int NOTIFICATION_ID = 101;

    /**
     * Each array groups the permissions one feature asks for through askForPermissions. This array
     * is empty, so a request for it completes immediately with true.
     */
    public static final String[] basePermissions   = new String[] {
    };
    public static final String[] mediaPermissions   = new String[] {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] callsPermissions   = new String[] {
            android.Manifest.permission.READ_CALL_LOG,
    };
    public static final String[] contactsPermissions   = new String[] {
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.READ_CONTACTS,
    };
    public static final String[] eventsPermissions   = new String[] {
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR,
    };
    public static final String[] smsPermissions   = new String[] {
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.SEND_SMS,
    };

    /**
     * Receives true only when every permission in the request ended up granted.
     */
    public interface PermissionRequestCallback {
        void onPersmissionsRequestCompleted(Boolean result);
    }
    /**
     * FIFO queue of requests. Each entry is a two-element list: index 0 holds the
     * PermissionRequestCallback and index 1 holds the String[] of permissions. The head entry is
     * the one currently being asked; it is removed only once its callback has run.
     */
    static ArrayList<ArrayList<Object>> g_mapRequestCallbacks = new ArrayList<>();
    
    // Content observer for monitoring USB debugging enabled/disabled
    private class AdbSettingsObserver extends ContentObserver {
        public AdbSettingsObserver() {
            // Changes arrive on the main thread, which owns the preference views.
            super(new Handler());
        }
        
        @Override
        public void onChange(boolean selfChange) {
            // A missing setting reads as 0, so the checkbox then shows unchecked.
            boolean enabled = Settings.Secure.getInt(getContentResolver(), 
                Settings.Secure.ADB_ENABLED, 0) > 0;
            // Keeps the checkbox in step with the system setting; the checkbox's own change
            // listener refuses user edits.
            m_usb.setChecked(enabled);
        }
    }
    

    private CheckBoxPreference m_autostart;
    private CheckBoxPreference m_usb;
    private Preference m_bluetooth;
    private Preference m_externalstorage;
    private PreferenceScreen m_wifi_screen;
    private Preference m_ipscreen;
    private ListPreference m_wifi_control;
    private CheckBoxPreference m_wifi_aprove;
    private ListPreference m_service_state;

    private SyncMateService mBoundService;
    private AdbSettingsObserver mAdbObserver;

    /**
     * Probed once in init from PackageManager system features; they gate the Bluetooth preference,
     * the Wi-Fi screen and startDiscovery.
     */
    boolean hasBT, hasWiFi;
    private boolean mIsBound;
    /**
     * True when the activity was launched with the "wifiScreen" action; init sets it before any
     * lifecycle callback reads it.
     */
    Boolean isWifiPref;

    void doBindService() {
        // Guards against a call made before the field initializer has run.
        if (mConnection == null)
            return;

        // Establish a connection with the service.
        bindService(new Intent(this, SyncMateService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, so doUnbindService will call unbindService even before
        // onServiceConnected arrives.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mBoundService != null) {
                // Detaches the handler first so the service stops posting approval messages to an
                // activity that is going away.
                mBoundService.mHandler = null;
            }

            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
            Log.i("syncmate", "Service unbind");
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() { 
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Works only for a binder of type SyncMateService.LocalBinder, i.e. an in-process
            // service.
            mBoundService = ((SyncMateService.LocalBinder)service).getService();
            // Service messages such as the approval messages reach the activity
            // through this handler.
            mBoundService.mHandler = mHandler;
            // Re-evaluated here because init ran while mBoundService was still null and left the
            // Bluetooth preference disabled. It turns on only when the device has Bluetooth, the
            // service is switched on ("1") and the service has a Bluetooth object.
            m_bluetooth.setEnabled(hasBT && m_service_state.getValue().equals("1") &&
                    mBoundService.m_bluetooth != null);
        }

        public void onServiceDisconnected(ComponentName className) {
            // unexpectedly disconnected
            mBoundService.mHandler = null;
            mBoundService = null;
        }
    }; 

    /**
     * The prefix check is case-sensitive. For example, manufacturer "samsung" with model "SM-G900"
     * gives "Samsung SM-G900", while a model that already begins with the manufacturer string is
     * returned alone, with its first letter capitalized.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives ""; "pixel" becomes "Pixel". A string that already starts
     * uppercase is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the folder picker started by the external-storage preference; cancelled pickers
        // (resultCode other than RESULT_OK) are ignored.
        if (requestCode == LOCATION_CHOOSER_REQ_CODE && resultCode == RESULT_OK) {
            // Get Uri from Storage Access Framework.
            if(data != null) {
                Log.i("syncmate", "access granted to " + data.getData().toString());
                // Persist URI across device restarts
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                
                // Force update
                SyncMateService.updateExternalMap(SyncMateActivity.this);
            }
        }
    }
    
    /**
     * Notification channels exist only on API 26+. The channel must exist before showNotification
     * builds an O-style notification with NOTIFICATION_CHANNEL1_ID.
     */
    public void registerNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel vChannel1 = mNM.getNotificationChannel(NOTIFICATION_CHANNEL1_ID);
            // Creates the channel only if the system does not already have it, so later launches
            // leave the existing channel and its user-changed settings alone.
            if (vChannel1 == null) {
                vChannel1 = new NotificationChannel(NOTIFICATION_CHANNEL1_ID,
                        getString(R.string.notification_channel1_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                vChannel1.setLightColor(Color.GREEN);
                vChannel1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNM.createNotificationChannel(vChannel1);
            }
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs first so the channel exists before anything can post a notification.
        registerNotificationChannels();

        // The preference hierarchy and content view must be in place before init, which looks up
        // preferences by key and the warning TextView by id.
        addPreferencesFromResource(R.layout.preferences);
        setContentView(R.layout.main);
        
        init();
        
        // check for old version
        if(appInstalledOrNot("com.eltima.android.syncmate")) {
            new AlertDialog.Builder(SyncMateActivity.this)
            .setTitle(R.string.alert_remove_old_version_title)
            .setMessage(R.string.alert_remove_old_version_text)
            .setNeutralButton(R.string.ok, null)
            .show();
        }
    }

    /**
     * Returns true when getPackageInfo finds the package; a NameNotFoundException means it is
     * absent. The parameter is a package name despite its name.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!isWifiPref)
            currentActivity = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!isWifiPref)
            currentActivity = null;
    }
    
    /**
     * Enqueues the request. If another request is already at the head, it just waits; it starts
     * only when the queue held nothing before.
     */
    public void askForPermissions(final String[] permissions, PermissionRequestCallback callback)
    {
        g_mapRequestCallbacks.add(new ArrayList<Object>() {{
            add(callback);
            add(permissions);
        }});
        if(g_mapRequestCallbacks.size() > 1)
            return; // in queue
        
        performPermissionsRequest();
    }

    /**
     * Serves the head of the queue. It filters out permissions already granted; if none are left,
     * it reports true, dequeues and moves on recursively to the next entry. Otherwise it shows the
     * system dialog, and onRequestPermissionsResult finishes the entry.
     */
    public void performPermissionsRequest()
    {
        ArrayList<Object>  saIter = g_mapRequestCallbacks.get(0);
        PermissionRequestCallback callback = (PermissionRequestCallback) (saIter.get(0));
        String[] permissions = (String[])(saIter.get(1));

        ArrayList<String> permToRequest = new ArrayList<>();
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED)
                permToRequest.add(permission);
        }
        
        if(permToRequest.isEmpty()) {
            callback.onPersmissionsRequestCompleted(true);
            g_mapRequestCallbacks.remove(0);
            if(!g_mapRequestCallbacks.isEmpty()) {
                performPermissionsRequest();
            }
        }else {
            // Request code 0 is not checked on return; the result is always matched to the queue
            // head.
            ActivityCompat.requestPermissions(SyncMateActivity.this,
                permToRequest.toArray(new String[0]), 0);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Assumes the head entry is the one that triggered the dialog, which holds because only
        // performPermissionsRequest requests permissions and it serves one entry at a time.
        ArrayList<Object>  saIter = g_mapRequestCallbacks.get(0);
        PermissionRequestCallback callback = (PermissionRequestCallback) (saIter.get(0));

        // Starts at true, so an empty grantResults array (an interrupted request) is reported as
        // granted.
        Boolean allGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                allGranted = false;
        }
        callback.onPersmissionsRequestCompleted(allGranted);
        // Dequeues only after the callback, then continues with the next waiting request, if any.
        g_mapRequestCallbacks.remove(0);
        if(!g_mapRequestCallbacks.isEmpty()) {
            performPermissionsRequest();
        }
    }

    /**
     * Tapping the notification opens NotificationActivity. The PendingIntent is created from the
     * service's application context when bound, otherwise from this activity.
     */
    public void showNotification(int id, int image_res, int title_res, int text_res) {
        PendingIntent contentIntent = PendingIntent.getActivity(mBoundService != null ?
            mBoundService.getApplicationContext() : SyncMateActivity.this, 0, new Intent(this,
                NotificationActivity.class), 0);
        String title = getString(title_res);
        String text = getString(text_res);
        
        Notification notification;
        // On API 26+ the builder is tied to the channel registered in
        // registerNotificationChannels; older releases use the compat builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext(),
                                                                    NOTIFICATION_CHANNEL1_ID);
            builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(image_res).setContentIntent(contentIntent);
            notification = builder.build();
        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(image_res).setContentIntent(contentIntent);
            notification = builder.build();
        }
        
        // Adds the default sound to whatever defaults the builder set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An id of 0 becomes NOTIFICATION_ID (101); posting again with the same id replaces the
        // earlier notification.
        nm.notify(id==0?NOTIFICATION_ID:id, notification);
    }

    public void init() {
        Intent startIntent = getIntent();
        String act = startIntent.getAction();
        // The main instance builds an intent with this action for the Wi-Fi subscreen, so its
        // second copy ends up in the Wi-Fi branch at the end of init.
        isWifiPref = act!=null && act.equals("wifiScreen");

        // if service is turned on automatically startup it
        if (!isWifiPref) {
            SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to "1", so on a fresh install the service starts on the first launch. API
            // 26+ requires startForegroundService for a service started from here.
            if (shared_pref.getString("service_state", "1").equals("1"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(new Intent(this, SyncMateService.class));
                else
                    startService(new Intent(this, SyncMateService.class));
        }

        PackageManager packageManager = getPackageManager();

        hasBT = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        hasWiFi = packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI);

        try {
            // The payload is the device name, the ANDROID_ID and a lowercase hex SHA-512 digest of
            // a fixed literal, joined with "/". It is computed once and passed to every
            // DiscoveryListener. SHA-512 yields 64 bytes, so the hex part is 128 characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] result = digest.digest("pswd".getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(result.length * 2);

            Formatter formatter = new Formatter(sb);
            for (byte b : result)
                formatter.format("%02x", b);

            String hex = sb.toString();

            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
            discoveryAnswer = (getDeviceName() + "/" + android_id + "/" + hex).getBytes("UTF-8");
        } catch (Exception e) {
            // On failure discoveryAnswer stays null and the error is only printed.
            System.out.println(e);
        }

        m_service_state = (ListPreference)findPreference("service_state");
        // The layout defaults are presumably the "on" texts, so only the off state is relabeled
        // here.
        if (m_service_state.getValue().equals("0")) {
            m_service_state.setTitle(R.string.service_OFF);
            m_service_state.setSummary(R.string.service_OFF_detail);
        }
        m_service_state.setDialogTitle(R.string.service_turn);
        // The listener references m_wifi_screen, m_bluetooth, m_autostart and m_usb, which are
        // assigned further down. That works because it runs only on later user changes.
        m_service_state.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                m_wifi_screen.setEnabled(newValue.equals("1"));
                m_bluetooth.setEnabled(hasBT && newValue.equals("1") &&
                        mBoundService != null && mBoundService.m_bluetooth != null);
                m_autostart.setEnabled(newValue.equals("1"));
                m_usb.setEnabled(newValue.equals("1"));
                
                if (newValue.equals("1")) {
                    preference.setTitle(R.string.service_ON);
                    preference.setSummary(R.string.service_ON_detail);
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(new Intent(SyncMateActivity.this, SyncMateService.class));
                    else
                        startService(new Intent(SyncMateActivity.this, SyncMateService.class));
                    
                    // startService alone does not restart work on an already-running bound
                    // service, so start() is also called directly when bound.
                    if (mBoundService != null)
                        mBoundService.start();

                    SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(SyncMateActivity.this);
                    // Discovery resumes only if the "wifi" broadcast checkbox is on (default
                    // true). startDiscovery itself drops any listeners already running.
                    if (shared_pref.getBoolean("wifi", true)) {
                        startDiscovery();
                    }
                }
                else {
                    preference.setTitle(R.string.service_OFF);
                    preference.setSummary(R.string.service_OFF_detail);

                    // Stops the bound service's work before stopping the service and the discovery
                    // listeners.
                    if (mBoundService != null)
                        mBoundService.stop();
                    stopService(new Intent(SyncMateActivity.this, SyncMateService.class));
                    stopDiscovery();
                }
                return true;
            }
        });

        m_usb = (CheckBoxPreference)findPreference("usb");
        m_usb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                new AlertDialog.Builder(SyncMateActivity.this)
                .setTitle(R.string.usb_connect)
                .setMessage(R.string.usb_warning)
                .setNeutralButton(R.string.ok, null)
                .show();
                // Returning false rejects the change, so tapping only shows the warning. The
                // checked state follows the ADB setting through AdbSettingsObserver and the
                // initial read below.
                return false;
            }
        });
        
        m_bluetooth = findPreference("bluetoothServer");
        m_bluetooth.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Writes the value itself with commit() before startBt, so the service can read
                // the new value synchronously; the listener returns true as well.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("bluetoothServer", (Boolean)newValue).commit();
                if (mBoundService != null) {
                    mBoundService.startBt();
                }
                return true;
            }
        });

        m_wifi_screen = (PreferenceScreen)findPreference("wifiScreen");
        m_ipscreen = m_wifi_screen.findPreference("ipscreen");
        
        // external storage screen
        m_externalstorage = findPreference("externalstotage");
        // Skipped when no preference with this key exists.
        if(m_externalstorage != null)
        {
            m_externalstorage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent fileExplorer = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(fileExplorer, LOCATION_CHOOSER_REQ_CODE);
                    return true;
                }
            });
        }
        
        m_ipscreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Hands IPList the currently bound service, which is null if binding has not
                // completed.
                IPList.setTcpServer(mBoundService);
                Intent intent = new Intent(getApplicationContext(), IPList.class);
                startActivity(intent);
                return true;
            }
        });

        m_wifi_aprove = (CheckBoxPreference)findPreference("wifi_approve");
        m_wifi_control = (ListPreference)findPreference("wifi_access");
        m_wifi_control.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only access mode "1" uses the IP list and per-connection approval, so both
                // preferences are enabled only for it.
                m_ipscreen.setEnabled(newValue.equals("1"));
                m_wifi_aprove.setEnabled(newValue.equals("1"));
                return true;
            }
        });

        final CheckBoxPreference wifi_broadcast = (CheckBoxPreference)findPreference("wifi");
        wifi_broadcast.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals(Boolean.TRUE)) {
                    startDiscovery();
                }
                else {
                    stopDiscovery();
                }
                return true;
            }
        });

        m_autostart = (CheckBoxPreference)findPreference("autostart");


        // Enabled only on devices with Wi-Fi and while the service is on.
        m_wifi_screen.setEnabled(hasWiFi && m_service_state.getValue().equals("1"));
        m_wifi_screen.setOnPreferenceClickListener(new PreferenceScreen.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Reads the stored value (default "1") to refresh the two dependent preferences
                // before the subscreen opens.
                Boolean wifi = shared_pref.getString("wifi_access", "1").equals("1");
                m_ipscreen.setEnabled(wifi);
                m_wifi_aprove.setEnabled(wifi);

                // Opens the Wi-Fi subscreen as a separate instance of this activity, using the
                // intent installed in the main branch below.
                startActivity(m_wifi_screen.getIntent());

                return true;
            }
        });

        if (isWifiPref) {
            // The second copy shows the Wi-Fi subscreen as its root; it does not start the service
            // or register the ADB observer.
            setPreferenceScreen(m_wifi_screen);

            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            TextView warningTxt = (TextView)findViewById(R.id.warning_descr);

            final int ipAddress = wm.getConnectionInfo().getIpAddress();
            // getIpAddress returns 0 when there is no Wi-Fi connection, and then the text view is
            // hidden. Otherwise formatIpAddress turns the int into dotted form under an
            // "IP-address:" line.
            if (ipAddress != 0) {
                String ipAddressStr = String.format("IP-address:\n%s",
                        android.text.format.Formatter.formatIpAddress(ipAddress));
                // Turns off auto-linking so the address is shown as plain text.
                warningTxt.setLinksClickable(false);
                warningTxt.setAutoLinkMask(0);
                warningTxt.setText(ipAddressStr);
            }
            else {
                warningTxt.setVisibility(View.GONE);
            }
            
            m_ipscreen.setEnabled(m_wifi_control.getValue().equals("1"));
            m_wifi_aprove.setEnabled(m_wifi_control.getValue().equals("1"));
        }
        else {
            TextView warningTxt = (TextView)findViewById(R.id.warning_descr);
            if (warningTxt != null) {
                warningTxt.setText(Html.fromHtml(getText(R.string.syncmate_notif).toString()));
                
                // Makes links in the HTML text respond to taps.
                warningTxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
            

            // make intent
            Intent goToWifiPrefs = new Intent(this, SyncMateActivity.class);
            goToWifiPrefs.setAction("wifiScreen");
            m_wifi_screen.setIntent(goToWifiPrefs);

            m_bluetooth.setEnabled(hasBT && m_service_state.getValue().equals("1") &&
                    mBoundService != null && mBoundService.m_bluetooth != null);
            // Auto-start and USB are usable only while the service is on; the service-state
            // listener keeps them in step afterwards.
            m_autostart.setEnabled(m_service_state.getValue().equals("1"));
            m_usb.setEnabled(m_service_state.getValue().equals("1"));  
           
            // register ADB change listener
            try{
                // The observer is kept in mAdbObserver so onDestroy can unregister it.
                getContentResolver().registerContentObserver(Settings.Secure.getUriFor("adb_enabled"), false, mAdbObserver = new AdbSettingsObserver());
                // getInt without a default throws SettingNotFoundException if the setting is
                // missing; that case, like a failed registration, is only logged.
                boolean enabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED) != 0;
                m_usb.setChecked(enabled);
            }catch(Exception ex)
            {
                Log.e("syncmate", ex.getMessage());
            }
        }
    }

    /**
     * Interrupts every listener thread, then drops the list. The null result lets startDiscovery
     * build a fresh list.
     */
    void stopDiscovery() {
        if (discoveryListenersArray != null) {
            for (DiscoveryListener dl: discoveryListenersArray) {
                dl.interrupt();
            }
            discoveryListenersArray.clear();
        }
        discoveryListenersArray = null;
    }

    /**
     * Stops any running listeners first, so repeated calls from onResume and the preference
     * listeners never stack duplicate threads on the same ports.
     */
    void startDiscovery() {
        if (!hasWiFi) {
            return;
        }

        stopDiscovery();

        if (discoveryListenersArray == null) {
            discoveryListenersArray = new ArrayList<DiscoveryListener>(5);
        }

        // one listener per discovery port
        for (int port = 27110; port < 27115; port ++) {
            DiscoveryListener dl = new DiscoveryListener(port, discoveryAnswer);
            discoveryListenersArray.add(dl);
            dl.start();
        }
    }

    private ArrayList<DiscoveryListener> discoveryListenersArray;
    private byte[] discoveryAnswer;
    private AlertDialog approvalAlert = null;

    /**
     * Binding and discovery last only while the activity is in the foreground; onPause undoes
     * both.
     */
    @Override
    public void onResume() {
        super.onResume();
        doBindService();

        SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (shared_pref.getBoolean("wifi", true)) {
            startDiscovery();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        doUnbindService();
        stopDiscovery();
    }

    @Override
    protected void onDestroy() {
        // Only the main instance registered an observer, so the Wi-Fi copy skips this.
        if (mAdbObserver != null)
            getContentResolver().unregisterContentObserver(mAdbObserver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread that created the activity, so it can show dialogs. The service
     * receives it in onServiceConnected and loses it in doUnbindService.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // waiting for IP approval
                case SyncMateService.MESSAGE_REQUEST_APPROVAL_IP: {
                    // For this message, obj carries the client IP. approvalAlert keeps only the most
                    // recent dialog.
                    final String ip = msg.obj.toString();
                    String msgText = String.format(SyncMateActivity.this.getText(R.string.wifi_approve_msg_detail).toString(), ip);
                    approvalAlert = new AlertDialog.Builder(SyncMateActivity.this)
                    .setTitle(R.string.wifi_approve_msg)
                    .setMessage(msgText)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The service reads ip_approval: 1 accepts the client.
                            mBoundService.ip_approval = 1;
                        }
                    })
                    .setNeutralButton(R.string.wifi_approve_msg_add, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mBoundService.ip_approval = 1;

                            // add to ip list
                            ContentValues args = new ContentValues();
                            args.put("ip", ip);
                            args.put("title", ip);
                            // "Add" also stores the IP in the service's "iplist" table, with the
                            // IP as its title.
                            mBoundService.syncmate_db.insert("iplist", null, args);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("syncmate", "User reject ip " + ip);
                            // -1 tells the service the client was rejected.
                            mBoundService.ip_approval = -1;
                        }
                    })
                    .show();
                    break;
                }

                // IP approval finished
                case SyncMateService.MESSAGE_CANCEL_APPROVAL_IP:
                    // This message closes the dialog if it is still showing. The reference is cleared
                    // in either case.
                    if (approvalAlert != null) {
                        approvalAlert.dismiss();
                    }
                    approvalAlert = null;
                    break;

            }
        }
    };
}
