/*
 * Widget provider whose option-change, restore and update callbacks each trigger a redraw through
 * the shared updater, passing only the context and ignoring the widget ids and options they
 * receive.
 */
package com.obvoro.client.tunnel;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

public class ObvoroVpnWidget extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        ObvoroWidgetUpdates.INSTANCE.redraw(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        ObvoroWidgetUpdates.INSTANCE.redraw(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        ObvoroWidgetUpdates.INSTANCE.redraw(context);
    }
}
