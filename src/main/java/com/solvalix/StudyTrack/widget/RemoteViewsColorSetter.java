/*
 * Static pass-through to RemoteViews.setColorStateList, which records a call of the named view
 * method with the given colors.
 */
package com.solvalix.StudyTrack.widget;

import android.content.res.ColorStateList;
import android.widget.RemoteViews;

public abstract class RemoteViewsColorSetter {
    public static void setColorStates(RemoteViews views, int viewId, String method, ColorStateList colors) {
        views.setColorStateList(viewId, method, colors);
    }
}
