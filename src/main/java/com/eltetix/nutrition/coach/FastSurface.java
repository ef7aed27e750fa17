package com.eltetix.nutrition.coach;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

/** The fasting state that the page hands over, and the home-screen widget that shows it. */
final class FastSurface {
    static final String PREF = "twj-fast";

    /** The stored state (title, startMs, detail), or an empty one. */
    static JSONObject state(Context context) {
        try { return new JSONObject(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("state", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static void widget(Context context, JSONObject state) {
        long start = state.optLong("startMs"), minutes = Math.max(0, System.currentTimeMillis() - start) / 60000;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fasting_widget);
        views.setTextViewText(R.id.widget_title, state.optString("title"));
        // The clock is the time since startMs at this update; no start means no fast is running.
        views.setTextViewText(R.id.widget_clock, start > 0 ? String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60) : "--:--");
        views.setTextViewText(R.id.widget_detail, state.optString("detail"));
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, FastWidget.class)), views);
    }
}
