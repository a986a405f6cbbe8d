/*
 * Checks connectivity through the system ConnectivityManager, using the application context from
 * BaseApp.
 */
package com.mivelio.qianmi.model.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivelio.qianmi.view.base.BaseApp;

public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) BaseApp.getApp().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as unavailable.
        // A network that is present but still connecting also gives false.
        return info != null && info.isConnected();
    }
}
