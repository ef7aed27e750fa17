/*
 * Schedules one wake-up alarm per notification key and posts the notification when that alarm's
 * broadcast arrives. The key travels as the scheme-specific part of the intent's data, so alarms
 * for different keys are separate PendingIntents even though all of them use request code 0.
 * Title, body, interval and the optional action are carried as extras. onReceive sets the next
 * alarm from those extras when intervalMs is positive, and cancel removes both the alarm and any
 * posted notification for the key.
 */
package com.eltetix.nutrition.coach;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Notifications that the page schedules: one alarm per key, posted when it fires, repeated when an interval is given. */
public class NativeNotifyReceiver extends BroadcastReceiver {
    /**
     * Schedules a notification with no button: actionId and actionLabel are null, so onReceive
     * adds no action.
     */
    static void schedule(Context context, String key, String title, String body, long atMs, long intervalMs) {
        scheduleAction(context, key, title, body, atMs, intervalMs, null, null);
    }

    static void scheduleAction(Context context, String key, String title, String body, long atMs, long intervalMs, String actionId, String actionLabel) {
        Intent intent = alarm(context, key).putExtra("title", title).putExtra("body", body).putExtra("intervalMs", intervalMs).putExtra("actionId", actionId).putExtra("actionLabel", actionLabel);
        // The key is the intent's data, so scheduling a key again replaces its alarm.
        context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, atMs, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    static void cancel(Context context, String key) {
        // FLAG_NO_CREATE returns null when no alarm exists for the key, so cancelling an unknown
        // key only clears the notification.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarm(context, key), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) { context.getSystemService(AlarmManager.class).cancel(pending); pending.cancel(); }
        // Notifications are posted with the key as the tag and 0 as the id, so this call matches
        // them.
        context.getSystemService(NotificationManager.class).cancel(key, 0);
    }

    private static Intent alarm(Context context, String key) { return new Intent(context, NativeNotifyReceiver.class).setData(Uri.fromParts("twj-notify", key, null)); }

    @Override public void onReceive(Context context, Intent intent) {
        // The key is recovered from the data that alarm() set, not from an extra.
        String key = intent.getData().getSchemeSpecificPart(), title = intent.getStringExtra("title"), body = intent.getStringExtra("body"), actionId = intent.getStringExtra("actionId"), label = intent.getStringExtra("actionLabel");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Runs on every receive. Creating a channel that already exists with the same id updates
        // its name, so the channel title follows the current UiLocale text.
        manager.createNotificationChannel(new NotificationChannel("coach", UiLocale.t(context, "channel"), NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder builder = new Notification.Builder(context, "coach").setSmallIcon(R.drawable.ic_twj).setContentTitle(title).setContentText(body).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // The action opens MainActivity, which hands the key and actionId to the page.
        if (actionId != null) builder.addAction(new Notification.Action.Builder(null, label, PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class).setData(intent.getData()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("notify_key", key).putExtra("notify_action", actionId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        // A SecurityException is ignored so that the repeat below is still scheduled.
        try { manager.notify(key, 0, builder.build()); } catch (SecurityException ignored) { }
        long interval = intent.getLongExtra("intervalMs", 0);
        // The next alarm counts from now, not from the previous atMs: a fire at time T with an
        // interval of 3,600,000 ms schedules T + 3,600,000, so a late fire shifts every later one.
        if (interval > 0) scheduleAction(context, key, title, body, System.currentTimeMillis() + interval, interval, actionId, label);
    }
}
