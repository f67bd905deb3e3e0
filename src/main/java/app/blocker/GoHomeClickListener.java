/*
 * Routes a view click to BlockActivity.onCloseClick, passing along the activity given at
 * construction and the clicked view.
 */
package app.blocker;

import android.view.View;

import com.solvalix.StudyTrack.blocker.BlockActivity;

public final class GoHomeClickListener implements View.OnClickListener {
    public final BlockActivity activity;

    public GoHomeClickListener(BlockActivity blockActivity) {
        this.activity = blockActivity;
    }

    @Override
    public final void onClick(View view) {
        BlockActivity.onCloseClick(this.activity, view);
    }
}
