/*
 * Forwards a view click to BlockActivity.onOpenAppClick, passing the activity supplied at
 * construction and the clicked view.
 */
package app.blocker;

import android.view.View;

import com.solvalix.StudyTrack.blocker.BlockActivity;

public final class OpenAppClickListener implements View.OnClickListener {
    public final BlockActivity activity;

    public OpenAppClickListener(BlockActivity blockActivity) {
        this.activity = blockActivity;
    }

    @Override
    public final void onClick(View view) {
        BlockActivity.onOpenAppClick(this.activity, view);
    }
}
