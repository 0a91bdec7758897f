/*
 * Reads, deletes and sends SMS through the Telephony Sms provider for the service held in
 * m_server. isExists and delete address a single row by appending its ID to Sms.CONTENT_URI, and
 * delete falls back on isExists. sms serializes one box into a byte stream of marked records
 * through writeStream and writeStreamEnd. sendSMS stores each outgoing message through addMessage,
 * then hands it to SmsManager either as one multipart send per destination or part by part,
 * depending on splitMessage.
 */
package us.velvivan.android.syncmate;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SmsApiLevel19 extends SmsApi{

    SmsApiLevel19(SyncMateService server){
        super(server);
    }
    
    /**
     * True only when the ID's row comes back; a null cursor, zero rows or any exception thrown by
     * the query all give false.
     */
    @Override public Boolean isExists(String entryID){
        Boolean exists = false;
        Cursor c = null;

        try {
            c = m_server.mContext.getContentResolver().query(Uri.withAppendedPath(Sms.CONTENT_URI, entryID),
                new String[] { Sms._ID }, null, null, null);

            if(c != null && c.getCount() > 0) {
                exists = true;
             }
        }
        catch (Exception e) {
        }finally {
            if (c != null) {
                c.close();
            }
        }
        return exists;
    }
    
    @Override public Boolean delete(String entryID){
        // Succeeds if exactly one row was deleted, or if the row is absent afterwards, so deleting
        // an ID that is already gone still returns true.
        return m_server.mContext.getContentResolver().delete(Uri.withAppendedPath(Sms.CONTENT_URI, entryID), null, null) == 1
               || !isExists(entryID);
    }
    
    @Override public byte[] sms(String box){
        ByteArrayOutputStream msgStream = new ByteArrayOutputStream(0);

        Uri uri = Sms.CONTENT_URI;

        // An unrecognized box name keeps Sms.CONTENT_URI, which lists messages from all boxes.
        if(box.equals("inbox"))
            uri = Sms.Inbox.CONTENT_URI;
        else if(box.equals("sent"))
            uri = Sms.Sent.CONTENT_URI;
        else if(box.equals("draft"))
            uri = Sms.Draft.CONTENT_URI;
        else if(box.equals("outbox"))
            uri = Sms.Outbox.CONTENT_URI;
        
        Cursor c = m_server.mContext.getContentResolver().query(uri,
                                                   new String[] {Sms._ID, Sms.ADDRESS, Sms.PERSON, Sms.DATE, Sms.BODY, Sms.TYPE},
                                                   null, null, null);

        // Column indexes follow the projection: 0 _ID, 1 ADDRESS, 2 PERSON, 3 DATE, 4 BODY, 5
        // TYPE, so the body goes out under the Subject key and smsName is written only for rows
        // with a non-empty PERSON.
        while(c.moveToNext()) {
            writeStream(msgStream, "_sms");
            if (!TextUtils.isEmpty(c.getString(2)))
                writeStream(msgStream, "smsName", c.getString(2));
            writeStream(msgStream, "smsAddress", c.getString(1));
            writeStream(msgStream, "EntryID", c.getLong(0));
            writeStream(msgStream, "Subject", c.getString(4));
            writeStream(msgStream, "smsType", c.getLong(5));
            writeStream(msgStream, "smsDate", c.getLong(3));
            writeStreamEnd(msgStream);
        }
        // The extra end marker after the last record closes the whole list, so an empty box yields
        // just this one marker.
        writeStreamEnd(msgStream);
        c.close();
        return msgStream.toByteArray();
    }
    
    @SuppressWarnings("deprecation")
    @Override public boolean sendSMS(String toNumber, String smsBody, Boolean requestDelivery){
        // Destinations are separated by semicolons; a string of only separators such as ";" splits
        // to an empty array and is rejected below.
        String [] dests = toNumber.split(";");
        if(smsBody == null || dests.length == 0)
            return false;
        SmsManager sm = SmsManager.getDefault();
        boolean allStored = true;
        for(int i = 0; i < dests.length; ++i){
            ArrayList<String> parts = sm.divideMessage(smsBody);
            int partsSize = parts.size();
            ArrayList<PendingIntent> deliveryIntentList = new ArrayList<PendingIntent>(partsSize);
            // Stores one row holding the whole body and sends it multipart; if storing fails, this
            // destination is skipped and false is returned.
            if(!splitMessage) {
                Uri smsUri = null;
                try {
                    smsUri = addMessage(dests[i], smsBody, null, System.currentTimeMillis(), requestDelivery);
                } catch (SQLiteException e) {
                    Log.e("syncmate", "send sms failed", e);
                    allStored = false;
                    continue;
                }
                // With delivery reports requested, each part gets one PendingIntent carrying the
                // stored row's URI; otherwise the list stays empty.
                for(int x = 0; x < partsSize; ++x)
                    if(requestDelivery){
                        Intent srIntent = new Intent("android.provider.Telephony.SMS_DELIVER", smsUri);
                        deliveryIntentList.add(PendingIntent.getBroadcast(m_server.mContext, 0, srIntent, 0));
                    }
                sm.sendMultipartTextMessage(dests[i], null, parts, null, deliveryIntentList);
                continue;
            }
            // Split path: each part is stored as its own row and sent alone; a failed store is
            // logged and the part is still sent, with a null URI on its delivery intent.
            for(int x = 0; x < partsSize; ++x){
                Uri smsUri = null;
                try {
                    smsUri = addMessage(dests[i], parts.get(x), null, System.currentTimeMillis(), requestDelivery);
                } catch (SQLiteException e) {
                    Log.e("syncmate", "send sms failed", e);
                    smsUri = null;
                }
                PendingIntent dPI = null;
                if(requestDelivery){
                    Intent srIntent = new Intent("android.provider.Telephony.SMS_DELIVER", smsUri);
                    dPI = PendingIntent.getBroadcast(m_server.mContext, 0, srIntent, 0);
                }

                sm.sendTextMessage(dests[i], null, parts.get(x), null, dPI);
            }
        }
        // False when a destination was skipped.
        return allStored;
    }
}
