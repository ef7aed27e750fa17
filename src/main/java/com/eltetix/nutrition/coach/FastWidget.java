/*
 * On every widget update it ignores the passed ids and hands the context plus
 * FastSurface.state(context) to FastSurface.widget.
 */
package com.eltetix.nutrition.coach;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class FastWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        FastSurface.widget(context, FastSurface.state(context));
    }
}
