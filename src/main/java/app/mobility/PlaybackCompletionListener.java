/*
 * When playback ends, clears SoundPlayer's static playing flag and releases its shared static
 * media player rather than the mp passed in.
 */
package app.mobility;

import android.media.MediaPlayer;

// Frees the media player once playback has completed
public final class PlaybackCompletionListener implements
        MediaPlayer.OnCompletionListener {

    private SoundPlayer owner;

    public PlaybackCompletionListener(SoundPlayer soundPlayer) {
        owner = soundPlayer;
    }

    public void onCompletion(MediaPlayer mp) {
        SoundPlayer.playing = false;
        SoundPlayer.mediaPlayer.release();
    }
}
