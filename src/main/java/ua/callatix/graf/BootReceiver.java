/*
 * Re-arms the schedule alarms and the background job whenever its broadcast arrives, without
 * waiting for the app to open.
 */
package ua.callatix.graf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Schedule.reschedule(context);
        Schedule.scheduleJob(context);
    }
}
