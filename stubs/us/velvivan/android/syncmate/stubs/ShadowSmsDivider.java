package us.velvivan.android.syncmate.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the phone's SMS service where Robolectric's ShadowSmsManager has nothing:
 * divideMessage splits a text into SMS-sized parts, 160 characters in one message or 153 a part
 * for plain ASCII, 70 or 67 for other text. Sending stays with ShadowSmsManager, which records it.
 */
@Implements(SmsManager.class)
public class ShadowSmsDivider extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        boolean ascii = text.chars().allMatch(c -> c < 128);
        int whole = ascii ? 160 : 70;
        int part = ascii ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= whole)
            parts.add(text);
        else
            for (int i = 0; i < text.length(); i += part)
                parts.add(text.substring(i, Math.min(text.length(), i + part)));
        return parts;
    }
}
