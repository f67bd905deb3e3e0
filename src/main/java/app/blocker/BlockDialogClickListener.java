/*
 * Adapts a dialog button click into a call to BlockActivity.onConfirmEndSession, passing the
 * stored activity, the dialog and the index of the pressed button.
 */
package app.blocker;

import android.content.DialogInterface;

import com.solvalix.StudyTrack.blocker.BlockActivity;

public final class BlockDialogClickListener implements DialogInterface.OnClickListener {
    public final BlockActivity activity;

    public BlockDialogClickListener(BlockActivity blockActivity) {
        this.activity = blockActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BlockActivity.onConfirmEndSession(this.activity, dialog, which);
    }
}
