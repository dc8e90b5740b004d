/*
 * Robolectric tests of the video path, where the bridge's play, pause, resume, seek and stop reach
 * a media player. The player's shadow plays on Robolectric's simulated clock, so the tests move
 * time forward by idling the main looper. A MediaInfo registered for each URL fixes its duration
 * and how long preparation takes, and a create listener collects every player shadow in the order
 * the players are made. Playback needs a surface, which the tests supply by calling the
 * SurfaceView's holder callbacks themselves. The page hears about readiness and the end through
 * the two platform.player scripts.
 */
package zoom.re.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import zoom.framework.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private static final String FIRST = "http://tv.example/first.m3u8";
    private static final String SECOND = "http://tv.example/second.m3u8";
    /**
     * Script the page must receive once a player has prepared.
     */
    private static final String READY = "platform.player.fireBufferingComplete();";
    /**
     * Script the page must receive when playback reaches the end, and also after a player error.
     */
    private static final String ENDED = "platform.player.firePlayingComplete();";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private ShadowWebView webView;
    private PlayerJSAPI page;
    private MediaInfo firstInfo;

    @Before
    public void launch() {
        // Duration 10000 ms, with preparation taking 500 ms; the second URL lasts 20000 ms and
        // prepares in 300 ms.
        firstInfo = new MediaInfo(10000, 500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), firstInfo);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new MediaInfo(20000, 300));
        // Runs for every MediaPlayer created during the test, so players.get(0) is the first
        // player made and get(1) the next.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = activity.findViewById(R.id.web_view);
        webView = shadowOf(view);
        page = (PlayerJSAPI) webView.getJavascriptInterface("android");
    }

    /** Acts as the device: hands the surface's callbacks a holder whose surface is real. */
    private void createSurface() {
        SurfaceView surfaceView = activity.findViewById(R.id.video_surface);
        FakeSurfaceHolder device = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                // A Surface backed by a SurfaceTexture, so the player is given a real surface
                // object.
                return new Surface(new SurfaceTexture(false));
            }
        };
        // Every callback the activity registered on the SurfaceView's holder is told that the
        // surface now exists.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(device);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pagePlaysPausesSeeksAndHearsTheEnd() {
        createSurface();
        page.play(FIRST);
        // Idling for 500 ms covers the preparation delay, so by then the player has prepared,
        // started and sent READY.
        idle(500);
        assertEquals(READY, webView.getLastEvaluatedJavascript());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(State.STARTED, player.getState());
        assertEquals(10000, page.getDuration());

        idle(1000);
        assertEquals(1000, page.getCurrentPosition());
        page.setPosition(4000);
        idle(1000);
        // From the 4000 ms seek plus 1000 ms of play comes a position of 5000.
        assertEquals(5000, page.getCurrentPosition());

        page.pause();
        assertEquals(State.PAUSED, player.getState());
        page.resume();
        assertEquals(State.STARTED, player.getState());
        // 5000 ms more after resuming reaches the 10000 ms duration, so completion fires and the
        // page receives ENDED.
        idle(5000);
        assertEquals(ENDED, webView.getLastEvaluatedJavascript());
        page.stop();
        assertEquals(State.STOPPED, player.getState());
    }

    @Test
    public void playAskedBeforeTheSurfaceIsHeldUntilItExists() {
        page.play(FIRST);
        // Without a surface, play makes no player yet; the request is kept and only acted on when
        // surfaceCreated arrives.
        assertTrue(players.isEmpty());
        createSurface();
        assertEquals(DataSource.toDataSource(FIRST), players.get(0).getDataSource());
        idle(500);
        assertEquals(READY, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void secondPlayReleasesTheFirstPlayer() {
        createSurface();
        page.play(FIRST);
        idle(500);
        page.play(SECOND);
        // The second play releases the first player, leaving its shadow in State.END, before it
        // creates the next one.
        assertEquals(State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource(SECOND), players.get(1).getDataSource());
        // 300 ms is the second URL's preparation delay, after which the new player has started and
        // reports its own 20000 ms duration.
        idle(300);
        assertEquals(State.STARTED, players.get(1).getState());
        assertEquals(20000, page.getDuration());
    }

    @Test
    public void controlsBeforeAnyPlayDoNothing() {
        createSurface();
        page.pause();
        page.resume();
        page.stop();
        page.setPosition(1000);
        // With no player, each control does nothing and both getters return 0.
        assertEquals(0, page.getDuration());
        assertEquals(0, page.getCurrentPosition());
        assertTrue(players.isEmpty());
    }

    @Test
    public void playerErrorReachesOnErrorAndEndsPlayback() {
        // An error with what 1 and extra -1004 is planned for 2000 ms into playback; 500 ms of
        // preparation plus 2000 ms of playback fits inside the 3000 ms idle.
        firstInfo.scheduleErrorAtOffset(2000, 1, -1004);
        createSurface();
        page.play(FIRST);
        idle(3000);
        assertTrue(ShadowLog.getLogsForTag("player").stream().anyMatch(log -> log.msg.equals("onError 1 -1004")));
        assertEquals(ENDED, webView.getLastEvaluatedJavascript());
    }
}
