/*
 * Reads and writes the app blocker's settings: the enabled and silence flags, the blocked package
 * list, a held-key set and an attempt counter, all stored as strings in one private
 * SharedPreferences file. Timer state is read through WidgetContract instead: start time, banked
 * elapsed time, pause flag, target and running flag. getElapsedMs, getRemainingMs and
 * isBlockingActive are derived from that timer state. shouldBlock combines the settings with the
 * timer state. Lists are stored as JSON array strings and read back as sets, so a corrupt value
 * gives an empty set rather than an error.
 */
package app.blocker;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvalix.StudyTrack.widget.WidgetContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

public final class BlockerPrefs {
    public static final BlockerPrefs instance = new BlockerPrefs();

    private BlockerPrefs() {
    }

    private SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("studytrack_blocker", Context.MODE_PRIVATE);
    }

    private void saveHeldKeys(Context ctx, Set<String> keys) {
        // Replaces the whole stored list with one JSON array string. apply() writes
        // asynchronously, so the call does not wait for the disk.
        getPrefs(ctx).edit().putString("heldKeys", new JSONArray(CollectionsKt.toList(keys)).toString()).apply();
    }

    public long getElapsedMs(Context ctx) {
        long startEpochMs = WidgetContract.INSTANCE.long_(ctx, "startEpochMs", 0L);
        long baseElapsedMs = WidgetContract.INSTANCE.long_(ctx, "baseElapsedMs", 0L);
        boolean paused = WidgetContract.INSTANCE.bool(ctx, "paused", false);
        // A paused timer, or one never started (start time 0), reports only the banked time
        // without adding a running interval.
        if (paused || startEpochMs <= 0) {
            return baseElapsedMs;
        }
        // Example: started 10,000 ms ago with 5,000 ms banked gives 15,000. A clock set before the
        // start time clamps the running part to 0.
        return Math.max(System.currentTimeMillis() - startEpochMs, 0L) + baseElapsedMs;
    }

    public long getRemainingMs(Context ctx) {
        long targetMs = WidgetContract.INSTANCE.long_(ctx, "targetMs", 0L);
        // A missing or non-positive target means an open-ended session, signalled by -1 instead of
        // a remaining time.
        if (targetMs <= 0) {
            return -1L;
        }
        // Clamped at 0, so an overrun session reports nothing left instead of a negative value.
        return Math.max(targetMs - getElapsedMs(ctx), 0L);
    }

    public Set<String> getBlockedApps(Context ctx) {
        try {
            String stored = getPrefs(ctx).getString("blockedApps", "[]");
            JSONArray array = new JSONArray(stored != null ? stored : "[]");
            // Walks the stored JSON array by index, dropping blank entries.
            IntRange range = RangesKt.until(0, array.length());
            Collection<String> items = new ArrayList<>();
            IntIterator iterator = range.iterator();
            while (iterator.hasNext()) {
                String value = array.optString(iterator.nextInt());
                if (!StringsKt.isBlank(value)) {
                    items.add(value);
                }
            }
            // Converting to a set drops duplicate package names.
            return CollectionsKt.toSet(items);
        } catch (Exception e) {
            return SetsKt.emptySet();
        }
    }

    /**
     * Uses the same parsing as getBlockedApps, applied to the list written by saveHeldKeys.
     */
    public Set<String> getHeldKeys(Context ctx) {
        try {
            String stored = getPrefs(ctx).getString("heldKeys", "[]");
            JSONArray array = new JSONArray(stored != null ? stored : "[]");
            IntRange range = RangesKt.until(0, array.length());
            Collection<String> items = new ArrayList<>();
            IntIterator iterator = range.iterator();
            while (iterator.hasNext()) {
                String value = array.optString(iterator.nextInt());
                if (!StringsKt.isBlank(value)) {
                    items.add(value);
                }
            }
            return CollectionsKt.toSet(items);
        } catch (Exception e) {
            return SetsKt.emptySet();
        }
    }

    public boolean isNotificationsSilenced(Context ctx) {
        // Only the exact string "true" counts. A missing key falls back to "false".
        return "true".equals(getPrefs(ctx).getString("silenceNotifications", "false"));
    }

    public boolean isBlockingActive(Context ctx) {
        if (!WidgetContract.INSTANCE.bool(ctx, "isRunning", false)) {
            return false;
        }

        if (WidgetContract.INSTANCE.bool(ctx, "paused", false)) {
            return false;
        }

        long targetMs = WidgetContract.INSTANCE.long_(ctx, "targetMs", 0L);

        // With no target the session runs until it is stopped, so blocking stays on for as long as
        // it runs unpaused.
        if (targetMs <= 0) {
            return true;
        }
        long elapsed = getElapsedMs(ctx);
        // Blocking ends once elapsed time reaches the target, even if the running flag is still
        // set.
        return (targetMs - elapsed) > 0;
    }

    public void incrementBlockedAttempts(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        String stored = prefs.getString("blockedAttempts", "0");
        // A missing or unparsable count restarts from 0, so the stored value becomes "1".
        Long parsed = stored != null ? StringsKt.toLongOrNull(stored) : null;
        long count = parsed != null ? parsed : 0;
        prefs.edit().putString("blockedAttempts", String.valueOf(count + 1)).apply();
    }

    public void releaseKey(Context ctx, String key) {
        Set<String> keys = getHeldKeys(ctx);
        // Writes only when the key is present, so releasing an unheld key causes no preference
        // write.
        if (keys.contains(key)) {
            saveHeldKeys(ctx, SetsKt.minus(keys, key));
        }
    }

    public void clearHeldKeys(Context ctx) {
        saveHeldKeys(ctx, SetsKt.emptySet());
    }

    public boolean isAppBlocked(Context ctx, String packageName) {
        // Needs both the global enabled flag and membership in the blocked list.
        return isEnabled(ctx) && getBlockedApps(ctx).contains(packageName);
    }

    public boolean isEnabled(Context ctx) {
        return "true".equals(getPrefs(ctx).getString("enabled", "false"));
    }

    public boolean shouldBlock(Context ctx, String packageName) {
        // All three must hold: silencing is on, the package is blocked while the blocker is
        // enabled, and a running, unpaused session still has time left.
        if (isNotificationsSilenced(ctx) && isAppBlocked(ctx, packageName)) {
            return isBlockingActive(ctx);
        }
        return false;
    }

    public void holdKey(Context ctx, String key) {
        Set<String> keys = getHeldKeys(ctx);
        // Adds the key only if it is absent, so repeated holds of the same key write once.
        if (!keys.contains(key)) {
            saveHeldKeys(ctx, SetsKt.plus(keys, key));
        }
    }
}
