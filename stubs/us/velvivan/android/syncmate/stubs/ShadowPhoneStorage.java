package us.velvivan.android.syncmate.stubs;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stand-in for the phone's storage layout, which Robolectric lays out otherwise: an app's external
 * files folder is Android/data/(package)/files under the external storage directory.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowPhoneStorage extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
        if (type != null)
            dir = new File(dir, type);
        dir.mkdirs();
        return dir;
    }
}
