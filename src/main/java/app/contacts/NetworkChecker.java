/*
 * Reports whether the device has an active Wi-Fi or mobile data connection.
 */
package app.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
	
	Context context;
	
	public NetworkChecker(Context context) {
		this.context = context;
	}

    public boolean isOnline() {
        //check for WiFi, then mobile network
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, or with any other network type, the result is false.
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return true;
			}
		}
		return false;
	}
}
