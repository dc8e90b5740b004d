/*
 * Robolectric tests of the PlayerJSAPI bridge, fetched from the WebView of a freshly set-up
 * MainActivity. Each test first plants values in Robolectric's shadows for secure settings, Build,
 * package features and the connectivity manager, then compares the bridge's getters with them. The
 * network tests also send a connectivity broadcast and read the lines logged under the tag
 * "Network", which shows that a receiver handles it and what it found.
 */
package zoom.re.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import zoom.framework.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerJSAPITest {
    private Context app;
    private PlayerJSAPI page;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        app = activity.getApplicationContext();
        WebView webView = activity.findViewById(R.id.web_view);
        page = (PlayerJSAPI) shadowOf(webView).getJavascriptInterface("android");
    }

    private List<String> networkLogAfterBroadcast() {
        // The log is cleared first, so only lines written while this broadcast is handled are
        // returned.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Network").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void deviceFactsForThePage() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c01d7e3b865");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setBrand("Zoom");
        ShadowBuild.setModel("Box 4K");
        ShadowBuild.setVersionRelease("15.1");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);

        assertEquals("4f2a9c01d7e3b865", page.getDeviceId());
        // The model is built from manufacturer, brand and model joined by single spaces.
        assertEquals("Acme Zoom Box 4K", page.getModel());
        assertEquals("15.1", page.getFirmware());
        // getSDK returns the running API level as a string, so this expected value ties the test
        // to the SDK Robolectric runs it on.
        assertEquals("35", page.getSDK());
        // With Robolectric's default screen the size code is SCREENLAYOUT_SIZE_NORMAL, whose name
        // the bridge gives as "normal".
        assertEquals(Configuration.SCREENLAYOUT_SIZE_NORMAL, page.getScreenSizeCode());
        assertEquals("normal", page.getScreenSizeName());
        assertTrue(page.hasFeature(PackageManager.FEATURE_LEANBACK));
        assertFalse(page.hasFeature("tv.example.feature.absent"));
        assertTrue(page.hasVodSupport());
    }

    @Test
    public void macIsTheFirstInterfaceThatIsUpAndNotLoopback() throws SocketException {
        // The expected value is worked out from the host's own interfaces in the way the bridge is
        // expected to do it: the first one that is up, not loopback and has a hardware address, as
        // two-digit uppercase hex joined by colons, or "" if none qualifies.
        String expected = "";
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (ni.isUp() && !ni.isLoopback() && mac != null) {
                StringJoiner hex = new StringJoiner(":");
                for (byte b : mac) {
                    // %02X formats a Byte as unsigned, so (byte) 0xFF becomes "FF", not "-1".
                    hex.add(String.format("%02X", b));
                }
                expected = hex.toString();
                break;
            }
        }
        assertEquals(expected, page.getDeviceMAC());
    }

    private static NetworkInfo connected(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set by reflection; the receiver's log lines
        // print this name, for example "WIFI".
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** Acts as the device's networks: the active one, if any, and a mobile one. */
    private void networks(NetworkInfo active) {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.setActiveNetworkInfo(active);
        // The mobile network is always present, so its log line appears whether or not an active
        // network exists.
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
    }

    @Test
    public void connectivityChangeReachesTheManifestReceiver() {
        networks(connected(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Having an active network that is connected is what makes networkIsConnected true.
        assertTrue(page.networkIsConnected());
        assertEquals(List.of("onReceive", "Active Network Type : WIFI", "Mobile Network Type : MOBILE"),
                networkLogAfterBroadcast());
    }

    @Test
    public void withoutActiveNetworkThePageIsToldItIsOffline() {
        networks(null);
        assertFalse(page.networkIsConnected());
        // With no active network, the "Active Network Type" line is missing and only the mobile
        // line follows "onReceive".
        assertEquals(List.of("onReceive", "Mobile Network Type : MOBILE"), networkLogAfterBroadcast());
    }
}
