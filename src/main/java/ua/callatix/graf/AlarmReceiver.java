/*
 * Handles two broadcasts: a poll action re-arms the next poll and refreshes widgets, while any
 * other intent posts notification 1 from its title and text extras, re-plans alarms, and then
 * refetches the schedule in the background.
 */
package ua.callatix.graf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // періодичне опитування: запланувати наступне й оновити віджети
        if (Schedule.POLL.equals(intent.getAction())) {
            Schedule.schedulePoll(context);
            StatusWidget.refreshIfOld(context, this);
            return;
        }
        // сигнал зміни
        Schedule.notify(context, 1, intent.getStringExtra("title"), intent.getStringExtra("text"));
        Schedule.reschedule(context);
        // а потім — оновити графік наперед
        PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Schedule.refresh(context);
                Schedule.reschedule(context);
            } catch (Throwable ignore) {
            }
            pr.finish();
        }).start();
    }
}
