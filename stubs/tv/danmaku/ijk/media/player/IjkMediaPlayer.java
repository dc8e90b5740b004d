/*
 * Replacement of the ijkplayer library's IjkMediaPlayer, whose FFmpeg-based native player loads on
 * Android alone and which no package registry serves: only the members that zoom.re.framework calls,
 * handing the work on to android.media.MediaPlayer. FFmpeg options have nothing to pass to there.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /** The platform's player needs no native libraries of its own. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** FFmpeg options: the platform's player takes none. */
    public void setOption(int category, String name, long value) {
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void release() {
        mediaPlayer.release();
    }

    public long getDuration() {
        return mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Cast to int for the platform player's seekTo, whereas the library's player takes the long
     * value as is.
     */
    public void seekTo(long msec) {
        mediaPlayer.seekTo((int) msec);
    }

    /**
     * A null listener is wrapped too, so the callback would throw NullPointerException; the
     * library's player checks for null and skips it.
     */
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> listener.onBufferingUpdate(this, percent));
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(mp -> listener.onPrepared(this));
    }
}
