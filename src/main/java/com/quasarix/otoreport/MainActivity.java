/*
 * Acts as the landing screen that other screens send flags to. A "keluar" extra finishes it at
 * once, a "logout" extra clears the user table, and otherwise it only shows the app name.
 */
package com.quasarix.otoreport;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.otoreport.rajawali.R;
import com.quasarix.otoreport.library.DatabaseHandler;

/**
 * The app's main screen. "logout" signs the member out by removing the stored user row;
 * "keluar" closes the app.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before logout, so an intent carrying both flags finishes without touching the
        // database.
        if (getIntent().getBooleanExtra("keluar", false)) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("logout", false)) {
            // A null where-clause deletes every row of the table, not only id 1, so getUserDetails
            // returns an empty map afterwards.
            DatabaseHandler.getInstance(this).getWritableDatabase().delete("user", null, null);
        }
        TextView text = new TextView(this);
        text.setText(R.string.app_name);
        setContentView(text);
    }
}
