/*
 * Lists the IP addresses saved in the sync service's "iplist" table, each with a title, and lets
 * the user add, edit or delete them through a context menu and a single add/edit dialog. It also
 * answers the service's requests to approve an IP that is connecting. The table is read and
 * written through the static handle set by setTcpServer, which must be called before onCreate
 * because the cursor query uses it. While the activity is resumed, it binds to SyncMateService and
 * gives the service mHandler. Approval prompts shown through that handler write 1 or -1 into the
 * service's ip_approval field. The IP and title being edited, and the added-already flag, are kept
 * in fields that are saved and restored with the instance state.
 */
package us.velvivan.android.syncmate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class IPList extends ListActivity {
    /**
     * The "_id" column is required by the cursor adapter; "ip" and "title" feed the two text rows
     * and the lookups in getIP and getTitle.
     */
    private static final String[] QUERY_PROJECTION = {
            "_id", "ip", "title", };

    private static final int OPTIONS_MENU_ADD = Menu.FIRST;

    /**
     * These ids reuse Menu.FIRST like OPTIONS_MENU_ADD, which is fine because they belong to a
     * different menu.
     */
    private static final int CONTEXT_MENU_EDIT = Menu.FIRST;
    private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;

    private static final int DIALOG_ADD_OR_EDIT = 0;

    private static final String INSTANCE_KEY_IP = "DIALOG_IP";
    private static final String INSTANCE_KEY_TITLE = "DIALOG_TITLE";
    private static final String INSTANCE_KEY_ADDED = "DIALOG_ADDED";

    // Dialog-related
    private String mDialogEditingIP;
    /**
     * A null mDialogEditingIP means the dialog adds a new entry; a non-null value means it edits,
     * and that IP is removed when the edit is saved.
     */
    private String mDialogEditingTitle;

    private Cursor mCursor;

    /**
     * Static, so every instance shares it; createCursor, onAddOrEditFinished and deleteIP read its
     * database, while the approval prompt writes through mBoundService instead.
     */
    private static SyncMateService mServer; // Handle to the sync service object

    private boolean mIsBound; // Am I bound to server?
    private SyncMateService mBoundService; // Handle to the service objects
    // (this activity, not the
    // main)
    private boolean mAddedIPAlready;

    /**
     * Passes this activity's handler to the service, so approval messages reach this activity only
     * while it is bound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Fires only after doBindService; from then on the service can post approval messages to
        // this activity's handler.
        public void onServiceConnected(ComponentName className,
                IBinder iservice) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((SyncMateService.LocalBinder) iservice)
                    .getService();

            // Now interconnect to handler
            mBoundService.mHandler = mHandler;
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService.mHandler = null;
            mBoundService = null;
        }
    };

    public static void setTcpServer(SyncMateService c) {
        // Assigned from caller
        mServer = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_content_with_empty_view);
        // Rows are ordered by title, so list positions match cursor positions for getIP and
        // getTitle.
        mCursor = createCursor();
        // Managed, so it is deactivated at stop, requeried at restart and closed at destroy.
        startManagingCursor(mCursor);

        ListAdapter adapter = createAdapter();
        setListAdapter(adapter);

        TextView emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setText(R.string.wifi_ipscreen_empty);

        ListView lv = getListView();
        lv.setFastScrollEnabled(true);
        lv.setEmptyView(emptyText);

        registerForContextMenu(lv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a save sets mAddedIPAlready, later resumes no longer reopen the dialog for the
        // launching intent's "ip" extra. The flag survives recreation through the instance state.
        if (!mAddedIPAlready) {
            // Check if instructed to add a specific IP
            Intent i = getIntent();
            String ip = i.getStringExtra("ip");
            String title = i.getStringExtra("title");
            if (ip != null) {
                showAddOrEditDialog(ip, title);
            }
        }
        // Binding here and unbinding in onPause means approval prompts are only routed here while
        // the activity is in the foreground.
        doBindService();
    }

    public void onPause() {
        super.onPause();
        doUnbindService();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // This runs before onResume, so the restored mAddedIPAlready flag is in place before
        // onResume checks it, and the restored fields are what onPrepareDialog uses to fill a
        // dialog that is shown again.
        mDialogEditingIP = icicle.getString(INSTANCE_KEY_IP);
        mDialogEditingTitle = icicle.getString(INSTANCE_KEY_TITLE);
        mAddedIPAlready = icicle.getBoolean(INSTANCE_KEY_ADDED, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INSTANCE_KEY_IP, mDialogEditingIP);
        outState.putString(INSTANCE_KEY_TITLE, mDialogEditingTitle);
        outState.putBoolean(INSTANCE_KEY_ADDED, mAddedIPAlready);
    }

    private Cursor createCursor() {
        // With no selection, every row of the table is returned.
        return mServer.syncmate_db.query("iplist",
                QUERY_PROJECTION, null, null, null, null,
                "title");
    }

    private ListAdapter createAdapter() {
        // Each row shows the title in text1 and the IP in text2.
        return new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_2, mCursor, new String[] {
                        "title", "ip" },
                new int[] { android.R.id.text1, android.R.id.text2 });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap opens the same Edit/Delete menu as a long press.
        openContextMenu(v);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View menuv,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only list rows carry adapter info; without it there is no row position to act on.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(getTitle(acmi.position));

        menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.edit);
        menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem m) {
        ContextMenu.ContextMenuInfo menuInfo = m.getMenuInfo();

        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // If the position lies past the cursor's end, nothing is done and the event is still
        // reported as handled.
        String ip = getIP(acmi.position);
        if (ip == null) {
            return true;
        }

        String title = getTitle(acmi.position);
        switch (m.getItemId()) {
        case CONTEXT_MENU_DELETE:
            deleteIP(ip);
            return true;

        case CONTEXT_MENU_EDIT:
            showAddOrEditDialog(ip, title);
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, OPTIONS_MENU_ADD, 0, R.string.ip_add).setIcon(
                R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one options item exists, so any selection opens the dialog empty, in add mode.
        showAddOrEditDialog(null, null);
        return true;
    }

    private void showAddOrEditDialog(String ip, String title) {
        mDialogEditingIP = ip;
        mDialogEditingTitle = title;

        // showDialog builds the dialog once through onCreateDialog, then calls onPrepareDialog
        // before every showing, so the fields set just above decide what the reused dialog
        // displays.
        showDialog(DIALOG_ADD_OR_EDIT);
    }

    private String getTitle(int position) {
        // A position equal to the row count moves the cursor after the last row; with 3 rows,
        // position 3 returns null.
        mCursor.moveToPosition(position);
        if (mCursor.isAfterLast()) {
            return null;
        }

        return mCursor.getString(mCursor
                .getColumnIndexOrThrow("title"));
    }

    private String getIP(int position) {
        mCursor.moveToPosition(position);
        if (mCursor.isAfterLast()) {
            return null;
        }

        return mCursor.getString(mCursor
                .getColumnIndexOrThrow("ip"));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        // The OK listener reads the EditTexts captured here, and these views belong to the dialog
        // that is reused on every later showing.
        final View entryView = factory.inflate(R.layout.ipdialog, null);
        final EditText ip = (EditText) entryView
                .findViewById(R.id.ip_address);
        final EditText title = (EditText) entryView
                .findViewById(R.id.ip_caption);
        // This title only covers the first creation; onPrepareDialog sets it again on each
        // showing.
        AlertDialog d = new AlertDialog.Builder(this).setIcon(
                R.drawable.alert_dialog_icon)
                .setTitle(
                        mDialogEditingIP != null ? R.string.ip_edit_allowed
                                : R.string.ip_add_allowed).setView(entryView)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                onAddOrEditFinished(ip.getText().toString(),
                                        title.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        }).create();

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AlertDialog ad = (AlertDialog) dialog;

        // We must set the title each time, as it may have changed
        dialog.setTitle(mDialogEditingIP == null ? R.string.ip_add_allowed
                : R.string.ip_edit_allowed);

        // ipField first holds the caption field and then the address field; a null state value
        // leaves the field empty.
        EditText ipField = (EditText) ad.findViewById(R.id.ip_caption);
        ipField.setText(mDialogEditingTitle);

        ipField = (EditText) ad.findViewById(R.id.ip_address);
        ipField.setText(mDialogEditingIP);

    }

    private void onAddOrEditFinished(String ip, String title) {
        // A blank IP saves nothing. The IP is checked trimmed but stored as typed. A blank title
        // falls back to the IP, so a title of "  " is stored as the IP text.
        if (ip == null || TextUtils.isEmpty(ip.trim())) {
            return;
        }

        if (title == null || TextUtils.isEmpty(title.trim())) {
            title = ip;
        }

        deleteIP(ip);
        // A new entry has no previous IP to remove
        if (mDialogEditingIP != null) {
            deleteIP(mDialogEditingIP);
        }

        ContentValues values = new ContentValues();
        values.put("ip", ip);
        values.put("title", title);

        mServer.syncmate_db.insert("iplist", null,
                values);
        // The requery refreshes the list so it shows the inserted row.
        mCursor.requery();

        // This flag keeps onResume from reopening the dialog for the intent's IP.
        mAddedIPAlready = true;
    }

    private void deleteIP(String ip) {
        // This removes every row whose IP matches exactly, then refreshes the list.
        mServer.syncmate_db.delete("iplist",
                "ip=?", new String[] { ip });
        mCursor.requery();
    }

    void doBindService() {
        // Establish a connection with the service. We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(this, SyncMateService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        // The flag is set without checking the result of bindService; doUnbindService relies on it
        // to unbind only once per bind.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            if (mBoundService != null)
                mBoundService.mHandler = null;
            // The handler is detached before unbinding, so the service stops posting prompts to a
            // paused activity.
            unbindService(mConnection);
            mIsBound = false;
            Log.i("syncmate", "Service unbind");
        }
    }

    /**
     * This holds the latest approval prompt so that a cancel message can dismiss it.
     */
    private AlertDialog approvalAlert = null;

    /**
     * The handler is created with the activity on the main thread, so the prompts below are built
     * and shown on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SyncMateService.MESSAGE_REQUEST_APPROVAL_IP:
                // Ask the user whether the connecting IP may sync
                final String ip = msg.obj.toString();
                String detailMessage = String.format(getText(
                        R.string.wifi_approve_msg_detail).toString(), ip);
                // The prompt offers three answers: Yes approves once, the neutral button approves
                // and saves the IP, and No rejects.
                approvalAlert = new AlertDialog.Builder(IPList.this).setTitle(
                        R.string.wifi_approve_msg).setMessage(detailMessage)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Approval is set only on the bound service; nothing is
                                        // stored, so the same IP is asked about again next time.
                                        mBoundService.ip_approval = 1;
                                    }
                                })
                        .setNeutralButton(R.string.wifi_approve_msg_add,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Approve and remember the IP
                                        mBoundService.ip_approval = 1;
                                        ContentValues values = new ContentValues();
                                        values.put("ip", ip);
                                        values.put("title", ip);
                                        // The row is inserted with the IP as its title, through
                                        // the bound service's database, and no earlier row for
                                        // that IP is deleted first.
                                        mBoundService.syncmate_db.insert(
                                                "iplist",
                                                null, values);
                                        mCursor.requery();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        Log.i("syncmate", "User reject ip " + ip);
                                        // -1 tells the service the user refused this IP.
                                        mBoundService.ip_approval = -1;
                                    }
                                }).show();

                break;
            // Clearing approvalAlert makes a repeated cancel do nothing.
            case SyncMateService.MESSAGE_CANCEL_APPROVAL_IP:
                // Dismiss a pending approval prompt
                if (approvalAlert != null) {
                    approvalAlert.dismiss();
                }
                approvalAlert = null;
                break;
            }
        }
    };
}
