/*
 * Sends SMS through SmsManager and keeps the stored copy's type and status in step with the
 * radio's sent results. When splitMessage is false, sendSMS stores one row per destination with
 * addMessage and sends it multipart with sent intents bearing a per-call unique action, which
 * reach an anonymous receiver registered for that call. That receiver looks up the row named in
 * the intent's uri extra and rewrites its status and type, and a shared counter of expected
 * results decides when it unregisters. When splitMessage is true, each part is stored and sent
 * alone, with intents addressed to components named in SmsDelivery.
 */
package us.velvivan.android.syncmate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsApiLevel4 extends SmsApi {
    static{
        try{
            SmsManager.getDefault().getClass();
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    SmsApiLevel4(SyncMateService server){
        super(server);
    }

    @Override public boolean sendSMS(String dest, String txt, Boolean requestDelivery){
        String [] dests = dest.split(";");
        if(txt == null || dests.length == 0)
            return false;
        // A random UUID makes the action unique to this call, so the receiver registered below
        // only matches this call's sent intents.
        final String sentAction = "SMS_SENT." + UUID.randomUUID().toString();
        // One sent result comes for each part to each destination; the receiver goes with the last.
        final AtomicInteger pending = new AtomicInteger(dests.length * SmsManager.getDefault().divideMessage(txt).size());
        // Updates type and status of the stored message once the send result arrives; only the
        // unsplit path sends its results here.
        final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent cbIntent) {
                // Unregistering happens on the final expected result: with 2 destinations of 3
                // parts, pending starts at 6 and the sixth callback removes the receiver.
                if(pending.decrementAndGet() == 0)
                    m_server.unregisterReceiver(this);
                Uri smsUri = null;
                // message type 5 (failed) unless the result code says otherwise
                int resType = 5;
                
                // The uri extra is the stored row set on each sent intent; without it the callback
                // has nothing to update.
                if(cbIntent.getStringExtra("uri") != null)
                    smsUri = Uri.parse(cbIntent.getStringExtra("uri"));
                
                if(smsUri == null)            
                    return;
    
                Cursor c2 = c.getContentResolver().query(smsUri, null, null, null, null);
                if(c2 == null)
                    return;
    
                try {
                    // Returning inside the try still runs the finally, so the cursor is closed
                    // when no row is found.
                    if(!c2.moveToFirst())            
                        return;
    
                    int status = c2.getInt(c2.getColumnIndex("status"));
                    // status flag bit for a pending delivery report
                    int deliveryFlag = SyncMateService.mApi8Available ? STATUS_PENDING2 : STATUS_PENDING;
                    int failedStatus = SyncMateService.mApi8Available ? STATUS_FAILED2 : STATUS_FAILED;
    
                    Boolean hasDelivery = (status & deliveryFlag) == deliveryFlag;
                    
                    ContentValues values = new ContentValues();
                    
                    // RESULT_OK marks the row sent (type 2) and completes it unless a delivery
                    // report is still pending; generic failure and null PDU set the failed status
                    // and keep type 5; radio off and no service set type 6 and fail the status
                    // only without a pending report; any other code leaves status as read and
                    // writes type 5.
                    switch(getResultCode()) {
                        case Activity.RESULT_OK:
                            if(!hasDelivery)
                                status = STATUS_COMPLETE;
                            resType = 2;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            status = failedStatus;
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            if(!hasDelivery)
                                status = failedStatus;
                            resType = 6;
                            break;
                        default:
                            break;
                    }
                    values.put("status", status);
                         
                    values.put("type", resType);
                    
                    c.getContentResolver().update(smsUri, values, null, null);
                } finally {
                    c2.close();
                }
            }
        };
        // Registered only for the unsplit path and before any send, so no sent result can arrive
        // while the receiver is missing.
        if(!splitMessage) m_server.registerReceiver(sentReceiver, new IntentFilter(sentAction));
        SmsManager sm = SmsManager.getDefault();
        boolean allStored = true;
        for(int i = 0; i < dests.length; ++i){
            ArrayList<String> parts = sm.divideMessage(txt);
            int partsSize = parts.size();
            ArrayList<PendingIntent> deliveryPIList = new ArrayList<PendingIntent>(partsSize);
            ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>(partsSize);
            // Stores one row holding the whole body; if storing fails, this destination is
            // skipped and false is returned, so smsUri is non-null below.
            if(!splitMessage) {
                Uri smsUri = null;
                try {
                    smsUri = addMessage(dests[i], txt, null, System.currentTimeMillis(), requestDelivery);
                } catch (SQLiteException e) {
                    Log.e("syncmate", "send sms failed", e);
                    // A skipped destination will never report, so its parts come off the counter;
                    // with 2 destinations of 3 parts, a failure on the first drops pending from 6
                    // to 3, and if it reaches zero the receiver is removed here.
                    if(pending.addAndGet(-partsSize) == 0)
                        m_server.unregisterReceiver(sentReceiver);
                    allStored = false;
                    continue;
                }
                for(int x = 0; x < partsSize; ++x){
                    if(requestDelivery){
                        Intent srIntent = new Intent(SmsDelivery.MESSAGE_STATUS_RECEIVED_ACTION, smsUri);
                        srIntent.setClassName(SmsDelivery.SMS_PACKAGE, SmsDelivery.DELIVERY_CLASS);
                        deliveryPIList.add(PendingIntent.getBroadcast(m_server.mContext, 0, srIntent, 0));
                    }
                    // A destination's parts differ only in extras, so they share one PendingIntent;
                    // the destination's index as request code keeps each destination's own.
                    Intent sentIntent = new Intent(sentAction).putExtra("uri", smsUri.toString());
                    // Limiting the intent to this app's package keeps the broadcast from going to
                    // other apps.
                    sentIntent.setPackage(m_server.mContext.getPackageName());
                    sentPIList.add(PendingIntent.getBroadcast(m_server.mContext, i, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                sm.sendMultipartTextMessage(dests[i], null, parts, sentPIList, deliveryPIList);
                continue;
            }
            // Split path: each part becomes its own stored row; a failed store is logged and the
            // part is still sent, with a null data URI on its intents.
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
                    Intent srIntent = new Intent(SmsDelivery.MESSAGE_STATUS_RECEIVED_ACTION, smsUri);
                    srIntent.setClassName(SmsDelivery.SMS_PACKAGE, SmsDelivery.DELIVERY_CLASS);
                    dPI = PendingIntent.getBroadcast(m_server.mContext, 0, srIntent, 0);
                }
                // Sent results here go to the messaging package's receiver class named in
                // SmsDelivery, not to sentReceiver.
                Intent siIntent = new Intent(SmsDelivery.MESSAGE_SENT_ACTION, smsUri);
                siIntent.setClassName(SmsDelivery.SMS_PACKAGE, SmsDelivery.SENT_CLASS);
                PendingIntent sentPI = PendingIntent.getBroadcast(m_server.mContext, 0, siIntent, 0);
                sm.sendTextMessage(dests[i], null, parts.get(x), sentPI, dPI);
            }
        }
        return allStored;
    }
}
