/*
 * Prints the account-deletion screen as text. It signs RJ0001 in, opens HapusAkunActivity under
 * Robolectric and waits with Fixture.settle for the reply. It then walks the window's views
 * depth-first and prints every shown, non-empty TextView. Last come the latest alert dialog's
 * title and message, if one is still showing, before the server is stopped.
 */
package com.quasarix.otoreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * The start: hosts the app in Robolectric, opens the account-deletion screen for member RJ0001
 * against the server stand-in and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        AppServer server = Fixture.startServerAndSignIn("RJ0001", "k7Qm2xV9");
        HapusAkunActivity activity = Robolectric.buildActivity(HapusAkunActivity.class).setup().get();
        Fixture.settle();
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        server.stop();
    }

    private static void print(View view) {
        // isShown is true only when the view and all its ancestors are visible, so text inside
        // gone layouts such as the hidden form is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
