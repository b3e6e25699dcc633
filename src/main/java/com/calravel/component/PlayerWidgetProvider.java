package com.calravel.component;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.calravel.App;

/**
 * Home-screen player widget. NotificationHelper draws it; on an update request it is drawn with
 * what the player holds, or as the placeholder when nothing is started.
 */
public class PlayerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (App.getAudioService().isStarted()) {
            App.ctx().notification().update(null, null, null, null);
        } else {
            App.ctx().notification().cancel();
        }
    }
}
