package com.quavonex.androidtimer.androidwidgetstuff;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.quavonex.androidtimer.MainActivity;
import com.quavonex.androidtimer.R;

/**
 * Builds each home-screen widget: a preset list fed by the remote views service, plus an icon that
 * opens the app.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        // This reads appWidgetIds[0], so an empty array throws here before the loop runs.
        Log.d("WidgetProvider", "onUpdate" + N + " " + appWidgetIds[0]);

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

                RemoteViews widget = new RemoteViews(context.getPackageName(),
                        R.layout.layout_widget);

                // Here the ListView service intent is set in the RemoteAdapter
                Intent intent = new Intent(context,
                        PresetWidgetRemoteViewsService.class);

                // Add the app widget ID to the intent extras. This needed to
                // get the factory what items/config to deliver
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // Handle different ways for versions above and below IceCream
                // Sandwich
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    widget.setRemoteAdapter(android.R.id.list, intent);
                else
                    widget.setRemoteAdapter(appWidgetId, android.R.id.list,
                            intent);

            // Row taps merge their fill-in intent into this per-widget template.
            widget.setPendingIntentTemplate(android.R.id.list, MainActivity.createPendingIntentForWidgetStartTimer(context, appWidgetId));



            Intent btnIntent = new Intent(context, MainActivity.class);
            // Brings an existing MainActivity to the front instead of stacking a new one.
            btnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 for every widget, so all widgets share this same PendingIntent.
            PendingIntent onClickPendingDone = PendingIntent.getActivity(context, 0, btnIntent, 0);
            widget.setOnClickPendingIntent(android.R.id.icon, onClickPendingDone);

                // Update the widget
                appWidgetManager.updateAppWidget(appWidgetId, widget);
        }

    }
}
