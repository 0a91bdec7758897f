package us.velvivan.android.syncmate.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.velvivan.android.syncmate.SyncMateActivity;
import us.velvivan.android.syncmate.SyncMateService;

/**
 * Starts the app as a phone would, under Robolectric: the settings screen resumed, the service
 * serving TCP 43603 and discovery answering on UDP 27110-27114, for -Dphone.seconds seconds
 * (0 or none: until stopped). See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("phone.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        Phone.setUp();
        SyncMateService service = Phone.startService();
        Activity activity = Robolectric.buildActivity(SyncMateActivity.class).setup().get();
        System.out.println("syncmate: phone started, TCP 43603 and UDP 27110-27114");
        while (System.currentTimeMillis() < end) {
            Phone.idle(activity);
            Thread.sleep(20);
        }
        service.onDestroy();
    }
}
