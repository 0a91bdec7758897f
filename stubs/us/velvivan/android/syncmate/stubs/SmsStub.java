package us.velvivan.android.syncmate.stubs;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's SMS provider (authority "sms"): sms and sms/#, and the boxes inbox
 * (type 1), sent (2), draft (3) and outbox (4), which filter by type on query and set it on insert.
 */
public class SmsStub extends StubProvider {
    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person,"
                + " date INTEGER, read INTEGER, status INTEGER, type INTEGER, subject, body TEXT)",
        };
    }

    @Override
    protected Target target(List<String> path) {
        if (path.isEmpty())
            return new Target("sms");
        int box = BOXES.indexOf(path.get(0));
        if (box > 0)
            return new Target("sms").row("type", String.valueOf(box));
        return new Target("sms").row("_id", path.get(0));
    }
}
