/*
 * Keeps the server address and client fields as static values that every request reads.
 * Constructing a setting copies the stored "serverurl" preference into serverUrl, or keeps the
 * current value when none is stored, and the change lasts for the rest of the process.
 */
package com.quasarix.otoreport.library;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The server address and the client fields that every request sends. The address is the stored
 * setting "serverurl" when there is one.
 */
public class setting {
    public static String serverUrl = "http://127.0.0.1:8080/";
    public static String clientKey = "rajawali";
    public static String clientName = "Rajawali";
    public static String clientCode = "RJW";

    public setting(Context context) {
        serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("serverurl", serverUrl);
    }
}
