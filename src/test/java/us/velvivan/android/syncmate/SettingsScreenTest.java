package us.velvivan.android.syncmate;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void settingsScreenOpensWithServiceState() {
        SyncMateActivity activity = Robolectric.buildActivity(SyncMateActivity.class).create().get();
        ListPreference state = (ListPreference) activity.findPreference("service_state");
        assertEquals("1", state.getValue());
    }
}
