package com.mivorio.dev550261.app509723;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network and storage gates of the audio cache, read without a Context once init has been
 * called.
 */
public final class NetworkState {

    private static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is Wi-Fi or unmetered; the screens that keep cached files only on
     * Wi-Fi trust them only then.
     */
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

    /** True when the app's files folder, which holds the cache, can be read, on any network. */
    public static boolean isStorageAvailable() {
        Context context = appContext;
        return context == null || context.getFilesDir().canRead();
    }

    private static ConnectivityManager getManager() {
        Context context = appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
