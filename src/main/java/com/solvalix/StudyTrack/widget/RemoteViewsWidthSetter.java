/*
 * Static pass-through to RemoteViews.setViewLayoutWidth; the unit is a TypedValue complex unit
 * constant.
 */
package com.solvalix.StudyTrack.widget;

import android.widget.RemoteViews;

public abstract class RemoteViewsWidthSetter {
    public static void setLayoutWidth(RemoteViews views, int viewId, float width, int unit) {
        views.setViewLayoutWidth(viewId, width, unit);
    }
}
