/*
 * Once a MediaPlayer is prepared, starts playback and then emits onPreviewState with playing set
 * to true.
 */
package app.brarolix

import android.media.MediaPlayer

internal class PlaybackPreparedListener(
    private val module: StudytrackWidgetModule,
) : MediaPlayer.OnPreparedListener {
  override fun onPrepared(mp: MediaPlayer) {
    mp.start()
    module.sendEvent("onPreviewState", mapOf("playing" to true))
  }
}
