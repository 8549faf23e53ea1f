/*
 * Feeds a home screen widget's list with one row per saved preset. The row shows the preset's
 * label and formatted duration. Presets are loaded from PresetManager when the factory is built
 * and again whenever the widget asks for a data refresh. Tapping a row fills in extras built from
 * its preset, and these merge with the pending intent template the widget set on the list.
 */
package com.quavonex.androidtimer.androidwidgetstuff;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quavonex.androidtimer.MainActivity;
import com.quavonex.androidtimer.PresetManager;
import com.quavonex.androidtimer.R;
import com.quavonex.androidtimer.beans.Timer;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PresetListViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;
    private int mAppWidgetId;

    private ArrayList<Timer> presets;

    public PresetListViewFactory(Context ctx, Intent intent) {
        mContext = ctx;
        // Falls back to the invalid widget id when the intent carries none.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        presets = PresetManager.reloadData(ctx);
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d("getViewAt", "pos"+position);
        RemoteViews row = new RemoteViews(mContext.getPackageName(),
                R.layout.item_preset_widget);
        row.setTextViewText(R.id.tv_label, presets.get(position).getLabel());
        // Same split as the in-app list, e.g. 125 seconds shows "2:05".
        int hours = presets.get(position).getTotalDurationInSeconds()/(3600);
        int minutes = (presets.get(position).getTotalDurationInSeconds()/60)%60;
        int seconds = presets.get(position).getTotalDurationInSeconds()%60;
        if (hours == 0 ) {
            if (minutes == 0) {
                row.setTextViewText(R.id.tv_time, String.format("0:%02d", seconds));
            } else {
                row.setTextViewText(R.id.tv_time, String.format("%d:%02d",minutes, seconds));
            }
        } else {
            row.setTextViewText(R.id.tv_time, String.format("%d:%02d:%02d",hours, minutes, seconds));
        }

        // Gives this row its own fill-in intent, which is merged into the list's template pending
        // intent when the row is tapped.
        row.setOnClickFillInIntent(R.id.ll_lineitem, MainActivity.buildExtraStuffForWidgetNotification(presets.get(position)));
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Called by the widget framework on refresh, so new or deleted presets appear without
        // rebuilding the factory.
        presets = PresetManager.reloadData(mContext);
    }

    @Override
    public void onDestroy() {
        // Releases the context when the factory is torn down; no row is built after this.
        mContext = null;
    }
}
