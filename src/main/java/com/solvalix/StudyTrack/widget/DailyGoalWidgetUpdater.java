/*
 * Runnable that bundles the widget ids, the provider, a Context and the AppWidgetManager so that
 * DailyGoalWidgetProvider.renderEach can run later with them. The id array is kept by reference,
 * so any change to it before run happens is seen by renderEach.
 */
package com.solvalix.StudyTrack.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public final class DailyGoalWidgetUpdater implements Runnable {
    public final int[] appWidgetIds;
    public final DailyGoalWidgetProvider provider;
    public final Context context;
    public final AppWidgetManager appWidgetManager;

    public DailyGoalWidgetUpdater(int[] appWidgetIds, DailyGoalWidgetProvider provider, Context context, AppWidgetManager appWidgetManager) {
        this.appWidgetIds = appWidgetIds;
        this.provider = provider;
        this.context = context;
        this.appWidgetManager = appWidgetManager;
    }

    @Override
    public final void run() {
        DailyGoalWidgetProvider.renderEach(this.appWidgetIds, this.provider, this.context, this.appWidgetManager);
    }
}
