package us.velvivan.android.syncmate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import us.velvivan.android.syncmate.SyncMateService;

/**
 * Stand-in for the phone around the app under Robolectric: its features (Wi-Fi, Bluetooth, on),
 * its ANDROID_ID, USB debugging on, mounted external storage with its public folders and the sizes
 * of its disk, the stand-in providers, the system creating and binding the service, and a user who
 * answers each permission request.
 */
public final class Phone {
    private static ShadowActivity.PermissionsRequest answered;

    private Phone() {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new Random().nextLong()));
        // One setting on a phone; Robolectric keeps the two tables apart.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (File volume : new File[] { Environment.getExternalStorageDirectory(), Environment.getDataDirectory() })
            ShadowStatFs.registerStats(volume, (int) (volume.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (volume.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (volume.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.setupContentProvider(ContactsStub.class, "contacts");
        Robolectric.setupContentProvider(CalendarStub.class, "com.android.calendar");
        Robolectric.setupContentProvider(SmsStub.class, "sms");
        Robolectric.setupContentProvider(CallLogStub.class, "call_log");
        Robolectric.setupContentProvider(BrowserStub.class, "browser");
        Robolectric.setupContentProvider(MediaStub.class, "media");
        Robolectric.setupContentProvider(ExternalStorageStub.class, ExternalStorageStub.AUTHORITY);
    }

    /** Creates the service, as the system does for startService, and hands its binder to bindService. */
    public static SyncMateService startService() {
        Application app = RuntimeEnvironment.getApplication();
        SyncMateService service = Robolectric.buildService(SyncMateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncMateService.class),
                service.onBind(null));
        return service;
    }

    /** Runs what waits on the main looper and lets the user allow a new permission request. */
    public static void idle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(activity, true);
    }

    /**
     * Answers a new permission request as the system's dialog does, granting what was asked when
     * the user allows it; false when no request waits.
     */
    public static boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The dialog shows once the activity holds the request as its current one.
        if (request == null || request == answered
                || !(Boolean) ReflectionHelpers.getField(activity, "mHasCurrentPermissionsRequest"))
            return false;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        return true;
    }
}
