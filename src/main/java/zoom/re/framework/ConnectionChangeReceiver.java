/*
 * Logs the current connectivity whenever this receiver gets a broadcast. It asks
 * ConnectivityManager for the active network and for the mobile network and writes each type name
 * to the log. It changes no state and gives nothing back to other code.
 */
package zoom.re.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Network", "onReceive");

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network Type
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        NetworkInfo mobNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Either lookup can return null, for example when there is no active network while
        // offline, so each one is logged only when present.
        if (activeNetInfo != null) {
            Log.d("Network",
                    "Active Network Type : " + activeNetInfo.getTypeName());
        }
        if (mobNetInfo != null) {
            Log.d("Network",
                    "Mobile Network Type : " + mobNetInfo.getTypeName());
        }

    }
}
