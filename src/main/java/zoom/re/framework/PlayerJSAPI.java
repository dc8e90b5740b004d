/*
 * Serves as the object the portal page calls as android: every public method marked
 * JavascriptInterface can be called from script. Playback commands are posted to the UI thread
 * through the activity and then passed on to IjkPlayerInterface. Duration and position are read
 * directly on the bridge thread and rely on that class's synchronization. The remaining methods
 * report device facts such as ID, MAC address, model, OS version, connectivity and screen size,
 * and exit closes the app through MainActivity.
 */
package zoom.re.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class PlayerJSAPI {
    private IjkPlayerInterface player;
    /**
     * Digit table for bytesToHex; a value from 0 to 15 indexes its uppercase hex digit.
     */
    private final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private Context context;
    private MainActivity activity;

    public PlayerJSAPI(Context context, IjkPlayerInterface ijkPlayer, MainActivity mainActivity) {
        player = ijkPlayer;
        this.context = context;
        activity = mainActivity;
    }

    @JavascriptInterface
    public void play(final String url) {
        // Bridge calls arrive on a background thread, so player control is posted to the UI thread
        // and this method returns before playback starts.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.play(url);
            }
        });
    }

    @JavascriptInterface
    public void pause() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.pause();
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.resume();
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.stop();
            }
        });
    }

    @JavascriptInterface
    public long getDuration() {
        // Answers synchronously and returns 0 while no player exists, since the value must go
        // straight back to script.
        return player.getDuration();
    }

    @JavascriptInterface
    public void setPosition(final long position) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPosition(position);
            }
        });
    }

    @JavascriptInterface
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @JavascriptInterface
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public String getDeviceMAC() {
        try {
            // The first interface that is up, is not loopback and has a hardware address wins. If
            // none qualifies, or enumeration fails, an empty string is returned.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    continue;
                }
                return bytesToHex(mac);
            }
        } catch (SocketException e) {
        }
        return "";
    }

    @JavascriptInterface
    public String getModel() {
        // Manufacturer, brand and model are joined by single spaces.
        return Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL;
    }

    @JavascriptInterface
    public String getFirmware() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getSDK() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    @JavascriptInterface
    public Boolean networkIsConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, getActiveNetworkInfo returns null, and the resulting
            // NullPointerException is caught so false is reported.
            return connManager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            Log.i("NetworkIsConnected", "NullPointerException");
            return false;
        }
    }

    @JavascriptInterface
    public int getScreenSizeCode() {
        // Masking keeps only the size bits of screenLayout, which getScreenSizeName turns into a
        // word.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    @JavascriptInterface
    public String getScreenSizeName() {
        switch (getScreenSizeCode()) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                // Any other value, such as SCREENLAYOUT_SIZE_UNDEFINED, maps to undefined.
                return "undefined";
        }
    }

    @JavascriptInterface
    public boolean hasFeature(String name) {
        return context.getPackageManager().hasSystemFeature(name);
    }

    /**
     * Each byte becomes two uppercase hex digits plus a colon. For example, bytes 0x0A and 0xFF
     * give 0A:FF:, and cutting the final colon leaves 0A:FF. The array must not be empty, because
     * the last character is always removed.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both digit lookups
            // index within the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ':';
        }
        String result = String.valueOf(hexChars);
        return result.substring(0, result.length() - 1);
    }

    @JavascriptInterface
    public void exit() {
        Log.i("Exit", "done");
        activity.exitApp();
    }

    @JavascriptInterface
    public boolean hasVodSupport() {
        // Returns true unconditionally; no device check is made.
        return true;
    }
}
