/*
 * Static pass-through to RemoteViews.setViewLayoutHeight; the unit is a TypedValue complex unit
 * constant.
 */
package com.solvalix.StudyTrack.widget;

import android.widget.RemoteViews;

public abstract class RemoteViewsHeightSetter {
    public static void setLayoutHeight(RemoteViews views, int viewId, float height, int unit) {
        views.setViewLayoutHeight(viewId, height, unit);
    }
}
