/*
 * Drives the settings activity and the screens it opens, with the service started first in most
 * tests, and checks what the user would see: preference titles and enabled states, the Wi-Fi
 * screen and its discovery switch, editing the allowed IP list through dialogs, starting at boot,
 * the USB debugging preference and how permission requests are queued. Preferences are changed by
 * calling their listeners through change(), and dialogs are answered by clicking their buttons,
 * idling the main looper after each step so posted work runs before the checks. The default
 * preferences are shared between the tests' setup and the service.
 */
package us.velvivan.android.syncmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import us.velvivan.android.syncmate.stubs.Phone;

public class ScreensTest extends OnPhone {
    @Test
    public void settingsScreen() throws Exception {
        // Stored before the service starts, so it comes up off and startService returns without
        // waiting for a listener.
        prefs().edit().putString("service_state", "0").commit();
        startService();
        SyncMateActivity activity = openScreen(null);
        assertEquals(activity.getString(R.string.service_OFF), activity.findPreference("service_state").getTitle());
        // The keys are checked exactly as spelt, "externalstotage" included.
        for (String key : new String[] { "usb", "bluetoothServer", "wifiScreen", "autostart", "externalstotage" })
            assertNotNull(key, activity.findPreference(key));
        // With the service off, autostart is shown but cannot be changed.
        assertFalse(activity.findPreference("autostart").isEnabled());
    }

    @Test
    public void wifiScreen() throws Exception {
        startService();
        // The shadow Wi-Fi manager reports this address as the connection's address, so the screen
        // has something to show.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("203.0.113.5"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        SyncMateActivity activity = openScreen(new Intent("wifiScreen"));
        assertEquals("IP-address:\n203.0.113.5", ((TextView) activity.findViewById(R.id.warning_descr)).getText().toString());

        // Switching Wi-Fi off stops discovery answers: a full second of probes (about five) gets
        // none. Switching it back on is given 3 s to answer, leaving time for the listener to
        // start.
        change(activity.findPreference("wifi"), false);
        assertNull(discover("SYNCMATE/1", 1000));
        change(activity.findPreference("wifi"), true);
        assertNotNull(discover("SYNCMATE/1", 3000));

        // wifi_access "0" disables the IP list and the approval setting, and "1" enables both
        // again.
        change(activity.findPreference("wifi_access"), "0");
        assertFalse(activity.findPreference("ipscreen").isEnabled());
        assertFalse(activity.findPreference("wifi_approve").isEnabled());
        change(activity.findPreference("wifi_access"), "1");
        assertTrue(activity.findPreference("ipscreen").isEnabled());
        assertTrue(activity.findPreference("wifi_approve").isEnabled());
    }

    private static RoboMenuItem contextItem(int id, int position) {
        // A RoboMenuItem has no menu info of its own, so this override supplies one naming the row
        // at position, with an id equal to the position and no view.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static void fillDialog(String ip, String title) {
        // The latest alert dialog is the one just opened by the menu or context action.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ip_address)).setText(ip);
        ((EditText) dialog.findViewById(R.id.ip_caption)).setText(title);
        // Clicking the positive button saves the entries, and idling the looper runs what the
        // click posted before the list is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void allowedIpList() throws Exception {
        startService();
        SyncMateActivity settings = openScreen(null);
        // Clicking the preference only records an activity start in the shadow; Robolectric does
        // not launch it, so the next lines build IPList by hand.
        settings.findPreference("ipscreen").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("ipscreen"));
        assertEquals(IPList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        IPList list = Robolectric.buildActivity(IPList.class).setup().get();
        // Android creates a managed dialog before onPrepareDialog; Robolectric's showDialog does not.
        Dialog dialog = list.onCreateDialog(0);
        dialog.create();
        // Puts the dialog under id 0 in the shadow's private map, so a later request for dialog 0
        // finds this created dialog. The test depends on the map keeping that field name.
        Map<Integer, Dialog> managed = ReflectionHelpers.getField(shadowOf(list), "dialogForId");
        managed.put(0, dialog);

        list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        fillDialog("192.0.2.7", " ");
        assertEquals(List.of("192.0.2.7 192.0.2.7"), ipList());
        list.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        // An address of only spaces is not added, so the count stays at 1.
        fillDialog("  ", "Nothing");
        assertEquals(1, ipList().size());

        list.onContextItemSelected(contextItem(Menu.FIRST, 0));
        fillDialog("192.0.2.8", "Desk");
        assertEquals(List.of("192.0.2.8 Desk"), ipList());
        list.onContextItemSelected(contextItem(Menu.FIRST + 1, 0));
        assertEquals(List.of(), ipList());
    }

    @Test
    public void autostart() {
        prefs().edit().putBoolean("autostart", true).commit();
        // The broadcast reaches the app's receiver only once the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With autostart on and service_state unset, boot starts SyncMateService.
        assertEquals(SyncMateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void autostartNeedsBothSettings() {
        // Two boots with one setting each missing: autostart off, then autostart on with the
        // service off. Both broadcasts are delivered by the single idle, and neither one starts a
        // service.
        prefs().edit().putBoolean("autostart", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        prefs().edit().putBoolean("autostart", true).putString("service_state", "0").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void usbPreference() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        CheckBoxPreference usb = (CheckBoxPreference) activity.findPreference("usb");
        assertTrue(usb.isChecked());
        // The listener refuses the change, so the box stays ticked, and it shows the usb_warning
        // dialog instead.
        assertFalse(usb.getOnPreferenceChangeListener().onPreferenceChange(usb, false));
        assertEquals(activity.getString(R.string.usb_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The setting is written from another thread; the screen reacts only through the main
        // looper, so the box is still ticked until the looper is idled.
        Thread off = new Thread(() -> Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0));
        off.start();
        off.join();
        assertTrue("changed off the main thread", usb.isChecked());
        ShadowLooper.idleMainLooper();
        assertFalse(usb.isChecked());
        // Closing the screen here, then clearing the field so closePhone does not close it again,
        // lets the test check that the observer on adb_enabled is removed.
        screen.pause().stop().destroy();
        screen = null;
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.Secure.getUriFor("adb_enabled")).isEmpty());
    }

    @Test
    public void permissionRequests() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        // Command 110 is answered with 111 only once the main-thread work it waits on has run, so
        // the test keeps calling Phone.idle until the request finishes.
        Future<Desktop.Reply> calls = sendFrom("127.0.0.1", 110, new byte[0]);
        while (!calls.isDone()) {
            Phone.idle(activity);
            Thread.sleep(20);
        }
        assertEquals(111, calls.get().command);
        // Contact history (command 20) asks for permissions; with every request denied, the reply
        // is 19, the same command the session gives for an unknown command.
        Future<Desktop.Reply> contacts = sendFrom("127.0.0.1", 20, Desktop.bytes(0L));
        while (!contacts.isDone()) {
            ShadowLooper.idleMainLooper();
            Phone.answerPermissions(activity, false);
            Thread.sleep(20);
        }
        assertEquals(19, contacts.get().command);
    }

    @Test
    public void permissionRequestsWaitInTurn() throws Exception {
        startService();
        SyncMateActivity activity = openScreen(null);
        List<String> answers = new ArrayList<>();
        // Only the first of the two requests is shown at once; the second is asked only after the
        // first is answered.
        activity.askForPermissions(SyncMateActivity.callsPermissions, granted -> answers.add("calls " + granted));
        activity.askForPermissions(SyncMateActivity.smsPermissions, granted -> answers.add("sms " + granted));
        assertArrayEquals(SyncMateActivity.callsPermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Phone.answerPermissions(activity, true));
        assertArrayEquals(SyncMateActivity.smsPermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Phone.answerPermissions(activity, false));
        // Asked again after calls were granted, the callback runs at once with true and no new
        // request appears, which puts "again true" last.
        activity.askForPermissions(SyncMateActivity.callsPermissions, granted -> answers.add("again " + granted));
        assertEquals(List.of("calls true", "sms false", "again true"), answers);
    }
}
