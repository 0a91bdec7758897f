package us.velvivan.android.syncmate.stubs;

/** Stand-in for the phone's call log provider (authority "call_log"): calls. */
public class CallLogStub extends StubProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name, number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER)",
        };
    }
}
