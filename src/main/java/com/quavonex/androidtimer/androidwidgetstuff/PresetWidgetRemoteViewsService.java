/*
 * Hands the widget host a new preset list factory for each request, built from the application
 * context and the requesting intent.
 */
package com.quavonex.androidtimer.androidwidgetstuff;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PresetWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new PresetListViewFactory(this.getApplicationContext(), intent));
    }
}
