package com.solvalix.StudyTrack.blocker

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import app.blocker.BlockerPrefs

/**
 * Accessibility service that puts BlockActivity over a blocked app when its
 * window comes to the front during a running, unpaused session.
 */
class AppBlockerService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Our own windows (the block screen included) are never blocked.
        if (pkg == packageName) return
        val prefs = BlockerPrefs.instance
        if (!prefs.isAppBlocked(this, pkg) || !prefs.isBlockingActive(this)) return
        prefs.incrementBlockedAttempts(this)
        startActivity(Intent(this, BlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onInterrupt() {
    }
}
