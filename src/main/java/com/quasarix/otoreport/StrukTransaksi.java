/*
 * Shows the transaction id from the "kodedata" extra as the screen's only text; a missing extra
 * gives null, which a TextView shows as empty text.
 */
package com.quasarix.otoreport;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The receipt screen for the transaction whose id comes as "kodedata".
 */
public class StrukTransaksi extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("kodedata"));
        setContentView(text);
    }
}
