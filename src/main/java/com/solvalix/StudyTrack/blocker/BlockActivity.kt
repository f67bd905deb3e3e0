package com.solvalix.StudyTrack.blocker

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.blocker.BlockDialogClickListener
import app.blocker.EndSessionClickListener
import app.blocker.GoHomeClickListener
import app.blocker.OpenAppClickListener
import com.solvalix.StudyTrack.R
import com.solvalix.StudyTrack.widget.TimerWidgetProvider

/**
 * Screen shown over a blocked app while a study session runs. It opens
 * StudyTrack, ends the session after a confirm, or leaves to the home screen.
 */
class BlockActivity : Activity() {

    companion object {
        /** Opens this app; without a launch intent the screen just closes. */
        @JvmStatic
        fun onOpenAppClick(activity: BlockActivity, view: View) {
            val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            if (launch != null) activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            activity.finish()
        }

        /** Asks before ending the session; the positive button confirms. */
        @JvmStatic
        fun onEndClick(activity: BlockActivity, view: View) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.block_end_confirm_title)
                .setMessage(R.string.block_end_confirm_message)
                .setPositiveButton(R.string.block_end_session, BlockDialogClickListener(activity))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Ends the running session the way the widget's stop does, then closes. */
        @JvmStatic
        fun onConfirmEndSession(activity: BlockActivity, dialog: DialogInterface, which: Int) {
            TimerWidgetProvider().stopNow(activity.applicationContext)
            activity.finish()
        }

        /** Leaves to the home screen. */
        @JvmStatic
        fun onCloseClick(activity: BlockActivity, view: View) {
            activity.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block)
        findViewById<View>(R.id.blockOpenApp)?.setOnClickListener(OpenAppClickListener(this))
        findViewById<View>(R.id.blockEndSession)?.setOnClickListener(EndSessionClickListener(this))
        findViewById<View>(R.id.blockGoHome)?.setOnClickListener(GoHomeClickListener(this))
    }
}
