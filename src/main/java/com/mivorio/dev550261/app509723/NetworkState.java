package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network gates of the audio cache, read without a Context once init has been called.
 */
public final class NetworkState {

    private static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the active network is Wi-Fi or unmetered; cached files are trusted only then. */
    public static boolean isWifi() {
        ConnectivityManager manager = getManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || !manager.isActiveNetworkMetered());
    }

    /** True when any network is connected; downloads start only then. */
    public static boolean isConnected() {
        ConnectivityManager manager = getManager();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
