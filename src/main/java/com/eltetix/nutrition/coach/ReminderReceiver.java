/*
 * Looks up the pending weigh-in alarm and cancels it, then removes notification 702; both the
 * broadcast entry point and schedule() do only this, so no alarm is ever set.
 */
package com.eltetix.nutrition.coach;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Cancels any pending weigh-in reminder alarm and its notification. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { cancel(context); }
    public static void schedule(Context context) { cancel(context); }

    private static void cancel(Context context) {
        try {
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // FLAG_NO_CREATE returns null when no matching intent exists, so nothing is created
            // just to be cancelled; the match uses request code 703, this receiver and the action.
            PendingIntent pending = PendingIntent.getBroadcast(context, 703, new Intent(context, ReminderReceiver.class).setAction("TWJ_WEIGH_IN"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) alarms.cancel(pending);
            context.getSystemService(NotificationManager.class).cancel(702);
        } catch (Exception ignored) { }
    }
}
