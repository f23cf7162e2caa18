package dranozo.sdk.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity
 * <p/>
 * Describes the device's current network connection.
 */
public class Connectivity {
    /**
     * getInternetString
     *
     * @param context - android context
     * @return - string explaining connection state
     */
    public static String getInternetString(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean connected = networkInfo != null && networkInfo.isConnected();
        boolean wifi = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        boolean cellular = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        if (!connected)
            return "None";
        if (wifi)
            return "Wifi";
        if (cellular)
            return "Cellular";

        return "Unknown";   // we believe we may have an active connection but don't know what kind it is.
    }
}
