/*
 * Prepares a Robolectric test. startServerAndSignIn starts a local AppServer, points the app at it
 * through the "serverurl" preference, stores a regID and writes the member row. settle lets the
 * screen's background requests finish before assertions run.
 */
package com.quasarix.otoreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.quasarix.otoreport.library.DatabaseHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;

/**
 * What the host does before the screen starts: the server stand-in on 127.0.0.1, its address in
 * the "serverurl" setting, and the member row that the login screen would have stored.
 */
final class Fixture {
    private Fixture() {
    }

    static AppServer startServerAndSignIn(String idmem, String kunci) throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one chosen.
        AppServer server = new AppServer(0);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverurl", server.url()).putString("regID", "reg-" + idmem).commit();
        ContentValues user = new ContentValues();
        // Only id, idmem and kunci are written; the other columns stay null until something stores
        // the account info.
        user.put("id", 1);
        user.put("idmem", idmem);
        user.put("kunci", kunci);
        DatabaseHandler.getInstance(app).getWritableDatabase().insert("user", null, user);
        return server;
    }

    /** Runs the main looper until no progress dialog shows, i.e. the server's reply is handled. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 1000 times with 10 ms sleeps, about ten seconds, and returns without
        // failing if a progress dialog still shows. Idling the looper each round runs callbacks
        // that request threads have posted.
        for (int i = 0; i < 1000 && ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
