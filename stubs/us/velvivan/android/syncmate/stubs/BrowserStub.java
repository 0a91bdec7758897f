package us.velvivan.android.syncmate.stubs;

/** Stand-in for the phone's browser provider (authority "browser"): bookmarks and bookmarks/#. */
public class BrowserStub extends StubProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title, url, bookmark INTEGER)",
        };
    }
}
