/*
 * Answers from the connectivity service's active network. isOnline adds a short toast when that
 * answer is no.
 */
package ir.brabetix.madyar.WebServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import ir.brabetix.madyar.R;

/**
 * Connectivity checks. isOnline also tells the user when there is no connection;
 * justCheckIsOnline stays silent.
 */
public class InternetConnectionCheck {

    public static boolean isOnline(Context context) {
        boolean online = justCheckIsOnline(context);
        if (!online)
            Toast.makeText(context, R.string.problemInConnection, Toast.LENGTH_SHORT).show();
        return online;
    }

    public static boolean justCheckIsOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when the service is unavailable or no network is active, so callers need no null
        // checks.
        return info != null && info.isConnected();
    }
}
