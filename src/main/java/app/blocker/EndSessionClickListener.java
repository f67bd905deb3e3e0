/*
 * Forwards a view click to BlockActivity.onEndClick, passing the activity captured at construction
 * and the clicked view.
 */
package app.blocker;

import android.view.View;

import com.solvalix.StudyTrack.blocker.BlockActivity;

public final class EndSessionClickListener implements View.OnClickListener {
    public final BlockActivity activity;

    public EndSessionClickListener(BlockActivity blockActivity) {
        this.activity = blockActivity;
    }

    @Override
    public final void onClick(View view) {
        BlockActivity.onEndClick(this.activity, view);
    }
}
