/*
 * Starts SyncMateService when a broadcast arrives, but only if the autostart preference is on and
 * service_state is "1", which it is by default; Android O and later need startForegroundService.
 */
package us.velvivan.android.syncmate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class AutoStarter extends BroadcastReceiver
{
	public static final String AutoStartKey = "autostart";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing autostart key counts as off, so nothing starts until the preference is saved.
		boolean enabled = prefs.getBoolean(AutoStartKey, false)
			&& prefs.getString("service_state", "1").equals("1");

		if (enabled)
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, SyncMateService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(serviceIntent);
			else
				context.startService(serviceIntent);
		}
	}
}
