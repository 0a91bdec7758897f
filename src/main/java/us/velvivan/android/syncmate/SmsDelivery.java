/*
 * Names the messaging package, its sent and status-received actions and its receiver classes,
 * which SmsApiLevel4 uses to address its sent and delivery intents; this receiver's own onReceive
 * only logs the action of each intent it gets.
 */
package us.velvivan.android.syncmate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SmsDelivery extends BroadcastReceiver {

    static public final String SMS_PACKAGE = "com.android.mms";
    static public final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
    static public final String MESSAGE_STATUS_RECEIVED_ACTION = SMS_PACKAGE + ".transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";
    static public final String SENT_CLASS = SMS_PACKAGE + ".transaction.SmsReceiver";
    static public final String DELIVERY_CLASS = SMS_PACKAGE + ".transaction.MessageStatusReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
       Log.i("syncmate", intent.getAction());
    }
}
