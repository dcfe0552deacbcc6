package se.melritix.roomdisplay.v3.library.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state from the ConnectivityManager.
 */
public class NetworkUtil {
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_NOT_CONNECTED = 0;

	/**
	 * @return TYPE_WIFI, TYPE_NOT_CONNECTED, or TYPE_MOBILE for any other connected network (so
	 *         WifiFixerReciever leaves it alone)
	 */
	public static int getConnectivityStatus(Context context) {
		NetworkInfo active = getActive(context);
		if (active == null || !active.isConnected()) return TYPE_NOT_CONNECTED;
		if (active.getType() == ConnectivityManager.TYPE_WIFI) return TYPE_WIFI;
		return TYPE_MOBILE;
	}

	/**
	 * @return true when a network is connected
	 */
	public static boolean getConnectivityStatusBool(Context context) {
		return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
	}

	public static String getConnectivityStatusString(Context context) {
		int conn = getConnectivityStatus(context);
		if (conn == TYPE_WIFI) return "Wifi enabled";
		if (conn == TYPE_MOBILE) return "Mobile data enabled";
		return "Not connected to Internet";
	}

	private static NetworkInfo getActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
