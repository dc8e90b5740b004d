/*
 * Hosts a full-screen WebView that runs the portal page alongside a native video surface, and
 * links the two. onCreate builds the player wrapper first, then the WebView, which hands itself to
 * the player. Only then does it register PlayerJSAPI as the page's android object, because that
 * object needs the player. Lifecycle changes and remote-control keys are turned into calls to the
 * page's platform script, and navigating away from the portal host removes the bridge again.
 * exitApp ends the whole process when the page asks for it.
 */
package zoom.re.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import zoom.framework.R;

public class MainActivity extends Activity {

    private WebView webView;
    private IjkPlayerInterface player;
    /**
     * Time in milliseconds of the last key forwarded to the page; dispatchKeyEvent uses it to drop
     * keys that come too quickly.
     */
    private long lastKeyTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("Activity", "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must run before initializeWebView, which calls setWebView on the player created here.
        initializePlayer();

        initializeWebView();

        injectJSInView();
    }

    @Override
    public void onPause() {
        Log.d("Activity", "onPause");
        // Leaving the foreground is reported to the page as a play/pause key press, through the
        // same keyHandler that remote keys use.
        webView.evaluateJavascript("platform.keyHandler({ keyCode: " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE + " });", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("LogName", s);
            }
        });
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d("Activity", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("Activity", "onStop");
        super.onStop();

        // The page learns of stop and resume through the window events appstop and appresume, each
        // dispatched inside an immediately run function.
        webView.evaluateJavascript("(function() { window.dispatchEvent(new Event('appstop')); })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    @Override
    public void onResume() {
        Log.d("Activity", "onResume");
        super.onResume();

        webView.evaluateJavascript("(function() { window.dispatchEvent(new Event('appresume')); })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    /**
     * Each call registers a new PlayerJSAPI under the name android, replacing any earlier one.
     * shouldOverrideUrlLoading calls it again whenever navigation returns to the portal host.
     */
    private void injectJSInView() {
        webView.addJavascriptInterface(
                new PlayerJSAPI(
                        getApplicationContext(),
                        player,
                        MainActivity.this
                ),
                "android"
        );
    }

    private void initializeWebView() {
        final String mainUrl = "https://tv-portal.example/terminal/android/index.html";
        webView = findViewById(R.id.web_view);

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Mixed content mode exists only above KITKAT_WATCH, that is from API 21. Compatibility
        // mode lets the page load some plain-HTTP content.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Remote debugging of page content is turned on only in debuggable builds.
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.clearCache(true);
        webView.setInitialScale(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                String errorText = getString(R.string.launch_error);
                // Only a connection failure gets its own message; every other error code shows the
                // generic launch error.
                if (errorCode == WebViewClient.ERROR_CONNECT) {
                    errorText = getString(R.string.no_connection_error);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                AlertDialog dialog = builder
                        .setTitle("Проблема при запуске")
                        .setMessage(errorText)
                        .setPositiveButton("Повторить запрос", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel(); // dismisses the alert
                                // Retry reloads the current page, and the dialog appears again if
                                // loading fails again.
                                webView.reload();
                            }
                        })
                        .create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().equals("market")) {
                    // Google Play app is installed, we can view the market link
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        Activity host = (Activity) view.getContext();
                        host.startActivity(intent);
                        return true;
                    }
                    // Google Play app is not installed, we have to convert to http url
                    catch (ActivityNotFoundException anfe) {
                        // Get the package id and convert to http URL
                        String query = uri.getQuery(); // Ex.: id=com.package.name
                        // The host of the market URI becomes the path segment after the store
                        // prefix, and its query is copied unchanged.
                        String marketURL = "https://play.google.com/store/apps/" + uri.getHost() + "?" + query;

                        // Load the converted URL to webview, without the bridge that is the portal's alone
                        view.removeJavascriptInterface("android");
                        view.loadUrl(marketURL);
                        return false;
                    }
                }

                // Pages on the same host as mainUrl get the bridge back and any other host loses
                // it. Returning false lets the WebView load the URL itself.
                if (Uri.parse(mainUrl).getHost().equals(uri.getHost())) {
                    injectJSInView();
                } else {
                    view.removeJavascriptInterface("android");
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });

        webView.loadUrl(mainUrl);
        player.setWebView(this.webView);
    }

    private void initializePlayer() {
        IjkMediaPlayer.loadLibrariesOnce(null);
        player = new IjkPlayerInterface(
                findViewById(R.id.video_surface),
                MainActivity.this
        );
        player.initialize();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        final int keyCode = keyEvent.getKeyCode();

        // Volume keys keep their normal system handling; every other key is consumed here and
        // delivered only to the page.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return super.dispatchKeyEvent(keyEvent);
            default:
                // Only key-down events are forwarded, so one press reaches the page once.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                // Repeats within 150 ms of the last forwarded key are dropped. For example, a key
                // at 1000 ms is sent, one at 1100 ms is dropped and one at 1200 ms is sent,
                // because lastKeyTime changes only when a key is forwarded.
                if ((System.currentTimeMillis() - lastKeyTime) <= 150) {
                    return true;
                }
                // Posting to the WebView runs the script on its UI thread after this event
                // returns.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("platform.keyHandler({ keyCode: " + keyCode + " });", null);
                    }
                });
                lastKeyTime = System.currentTimeMillis();

                return true;
        }
    }

    public void exitApp() {
        this.finish();
        // finish alone would leave the process alive; System.exit ends it as well.
        System.exit(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full-screen flags are reapplied every time the window regains focus, for example after
        // the load-error alert closes.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION// hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
