/*
 * Plays video through native IjkMediaPlayer onto a SurfaceView and reports playback events back to
 * the web page by running script in its WebView. play needs the surface, so a URL requested before
 * surfaceCreated is held and then played from the surface callback. Each play builds a new player,
 * registers this object as its listener and prepares it asynchronously. onPrepared then starts
 * playback, and onCompletion tells the page the item ended. setWebView must be called before any
 * player callback fires, because evalJS uses the stored WebView.
 */
package zoom.re.framework;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayerInterface implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener {

    public IjkMediaPlayer player;
    private Boolean isInitialize = false;
    private WebView webView;
    private SurfaceView surfaceView;
    private Surface surface;
    private MainActivity activity;
    /**
     * URL requested before the surface existed; only the latest request is kept, and it is cleared
     * once it has been played.
     */
    private String playAfterInitSurface;

    public IjkPlayerInterface(final SurfaceView surfaceView, final MainActivity activity) {
        this.surfaceView = surfaceView;
        this.activity = activity;

        this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                System.out.println("surfaceCreated");
                // Keeping the surface lets later play calls attach new players to it at once
                // instead of waiting again.
                surface = surfaceHolder.getSurface();
                if (playAfterInitSurface != null) {
                    play(playAfterInitSurface);
                    playAfterInitSurface = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        Log.i("player", "ENDED");
        evalJS("platform.player.firePlayingComplete();");
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
        Log.i("player", "BUFFERING " + percent);
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.i("player", "onError " + what + " " + extra);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        Log.i("player", "READY");
        evalJS("platform.player.fireBufferingComplete();");
        // Playback starts automatically as soon as preparation finishes, right after the page has
        // been told buffering is done.
        player.start();
    }

    /**
     * WebView may only be used from the UI thread, so the script is posted there whichever thread
     * delivers the player callback.
     */
    private void evalJS(final String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void setWebView(WebView wv) {
        webView = wv;
    }

    public void initialize() {
        if (!isInitialize) {
            isInitialize = true;
        }
    }

    /**
     * Synchronized with getDuration and getCurrentPosition, which are called from the JavaScript
     * bridge thread while this method may be replacing player.
     */
    public synchronized void play(String url) {
        System.out.println(url);
        System.out.println("surface ? " + surface);
        if (surface != null) {
            if (player != null) {
                // The previous player is released before the new one is built, so at most one
                // native player is alive at a time.
                player.release();
            }

            player = new IjkMediaPlayer();
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
            // FFmpeg measures analyzeduration in microseconds, so this allows 2 seconds of stream
            // probing.
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1L);
            player.setSurface(surface);
            player.setOnCompletionListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(this);
            try {
                player.setDataSource(url);
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // A source that cannot be opened is reported to the page as completed, instead of
                // leaving the page waiting for a prepared event that never comes.
                onCompletion(player);
            }
        } else {
            playAfterInitSurface = url;
        }
    }

    public void pause() {
        if (player == null) {
            return;
        }
        player.pause();
        Log.d("Player", "pause");
    }

    public void resume() {
        if (player == null) {
            return;
        }
        player.start();
        Log.d("Player", "resume");
    }

    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
    }

    public synchronized long getDuration() {
        if (player == null) {
            return 0;
        }
        return player.getDuration();
    }

    public synchronized long getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    public void setPosition(long position) {
        if (player == null) {
            return;
        }
        player.seekTo(position);
    }
}
