/*
 * Robolectric tests that build, create, start and resume a fresh MainActivity before each test,
 * then check what it does to its WebView through the shadow, which records loaded URLs, evaluated
 * scripts, reloads and JavaScript interfaces. Most checks read the last script the activity
 * evaluated on the page, so key tests idle the main looper first to let anything posted run. The
 * tests cover startup settings, key forwarding as platform.keyHandler calls, lifecycle events, the
 * load-error dialog, link routing with the bridge kept only on the portal's host, exit, and the
 * immersive system-bar flags.
 */
package zoom.re.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import zoom.framework.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load at start, also passed as the failing URL in the
     * error tests.
     */
    private static final String PORTAL = "https://tv-portal.example/terminal/android/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the page has already been sent whatever resume
        // evaluates; the key test reads that as its baseline.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        page = shadowOf(webView);
    }

    /**
     * Asserts that the activity consumed the event, even for a key-up, then returns the last
     * script, which stays the previous one when the key sent nothing.
     */
    private String scriptAfterKey(int action, int keyCode) {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(action, keyCode)));
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePortalWithTheBridge() {
        assertEquals(PORTAL, page.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertTrue(page.wasClearCacheCalled());
        assertEquals(Color.TRANSPARENT, page.getBackgroundColor());
        // The bridge object is registered under the name "android", the name every test uses to
        // fetch it.
        assertTrue(page.getJavascriptInterface("android") instanceof PlayerJSAPI);
        assertNotNull(activity.findViewById(R.id.video_surface));
    }

    @Test
    public void remoteKeyGoesToThePage() {
        // KEYCODE_DPAD_CENTER is 23, and that number is what the script passes to the page.
        assertEquals("platform.keyHandler({ keyCode: 23 });",
                scriptAfterKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void keyUpsQuickRepeatsAndVolumeKeysDoNotReachThePage() throws InterruptedException {
        String resumed = page.getLastEvaluatedJavascript();
        assertEquals(resumed, scriptAfterKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        // Volume keys are not consumed, so dispatchKeyEvent returns false and the system keeps
        // them.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resumed, page.getLastEvaluatedJavascript());

        String up = "platform.keyHandler({ keyCode: 19 });";
        assertEquals(up, scriptAfterKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // A DOWN press right after the UP press sends nothing new, so the page still holds the
        // keyCode 19 script.
        assertEquals(up, scriptAfterKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // A real 200 ms sleep, not a looper idle, separates the presses; the test expects that gap
        // to let the next press through.
        Thread.sleep(200);
        assertEquals("platform.keyHandler({ keyCode: 20 });",
                scriptAfterKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void lifeCycleIsToldToThePage() {
        controller.pause();
        // Pausing sends keyCode 85, KEYCODE_MEDIA_PLAY_PAUSE, as if the remote had pressed it.
        assertEquals("platform.keyHandler({ keyCode: 85 });", page.getLastEvaluatedJavascript());
        controller.stop();
        assertEquals("(function() { window.dispatchEvent(new Event('appstop')); })();",
                page.getLastEvaluatedJavascript());
        controller.restart().resume();
        assertEquals("(function() { window.dispatchEvent(new Event('appresume')); })();",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void loadErrorDialogNamesTheErrorAndRetriesThePage() {
        // ERROR_HOST_LOOKUP must map to the launch_error message, while ERROR_CONNECT further down
        // maps to no_connection_error.
        page.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unknown host", PORTAL);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Проблема при запуске", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.launch_error), shadowOf(dialog).getMessage().toString());
        assertEquals("Повторить запрос", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The positive button must both dismiss the dialog and reload the WebView exactly once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, page.getReloadInvocations());

        page.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PORTAL);
        assertEquals(activity.getString(R.string.no_connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void marketLinkOpensTheStoreAppOrItsPageAndOtherLinksStayWithTheBridgeForThePortalAlone() {
        String link = "market://details?id=tv.example.app";
        WebViewClient client = page.getWebViewClient();
        // While an app resolves the market: link, the client consumes it and starts ACTION_VIEW
        // with the link unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, so the activity must fall back to the store's web page with the
        // same query and load it in the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, link));
        assertEquals("https://play.google.com/store/apps/details?id=tv.example.app", page.getLastLoadedUrl());
        // The store page is not on the portal's host, so loading it drops the bridge.
        assertNull(page.getJavascriptInterface("android"));

        // Any page on the portal's host brings the bridge back, even outside the portal's path; a
        // page on another host removes it again.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://tv-portal.example/other.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(page.getJavascriptInterface("android") instanceof PlayerJSAPI);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertNull(page.getJavascriptInterface("android"));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        PlayerJSAPI bridge = (PlayerJSAPI) page.getJavascriptInterface("android");
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is emptied so that installing the manager and the test's other calls
        // pass; checkExit throws, so System.exit(0) becomes a catchable exception and the test JVM
        // survives.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge.exit();
            fail("System.exit was not called");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The earlier manager is restored whether or not exit was reached, so later tests run
            // without it.
            System.setSecurityManager(previous);
        }
        // isFinishing() being true after the exit shows that finish() ran before System.exit.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void focusHidesTheSystemBars() {
        View decor = activity.getWindow().getDecorView();
        activity.onWindowFocusChanged(false);
        // Losing focus sets no flags; only gaining focus applies the six sticky-immersive flags.
        assertEquals(0, decor.getSystemUiVisibility());
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility());
    }
}
