/*
 * When a MediaPlayer finishes playback, asks the held module to stop its preview player.
 */
package app.brarolix

import android.media.MediaPlayer

internal class PlaybackCompletionListener(
    private val module: StudytrackWidgetModule,
) : MediaPlayer.OnCompletionListener {
  override fun onCompletion(mp: MediaPlayer?) {
    module.stopPreviewPlayer()
  }
}
