/*
 * Serializes the device call log into one byte array with the writeStream helpers from
 * ProviderApi: each call becomes a record opened by the _calllog marker and closed by
 * writeStreamEnd, and one last writeStreamEnd closes the whole list.
 */
package us.velvivan.android.syncmate;

import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class CallLogApi  extends ProviderApi {
	static final String C_calllog               = "_calllog";             //$NON-NLS-1$
	
	CallLogApi(SyncMateService server) {
		super(server);
	}
	public byte[] calls() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(0);

        Cursor cur = m_server.mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls._ID }, null, null, null);
        while (cur.moveToNext()) {
        	writeStream(stream, C_calllog);

        	// The Name field is written only when a cached name exists, so calls from unknown
        	// numbers carry no Name entry at all.
        	if(!TextUtils.isEmpty(cur.getString( 0)) )
        		writeStream(stream, "Name", cur.getString( 0)); //$NON-NLS-1$
        	
        	writeStream(stream, "Number", cur.getString( 1)); //$NON-NLS-1$

    		// Indexes follow the projection order above: 3 is duration, 2 date, 4 type and 5 the
    		// row id.
    		writeStream(stream, "duration", cur.getLong( 3)); //$NON-NLS-1$
    		writeStream(stream, "callDate", cur.getLong( 2)); //$NON-NLS-1$
    		writeStream(stream, "callType", cur.getLong( 4)); //$NON-NLS-1$
    		writeStream(stream, "_id", cur.getLong( 5)); //$NON-NLS-1$

    		writeStreamEnd(stream);
        }
        writeStreamEnd(stream);

        cur.close();
        return stream.toByteArray();
	}
}
