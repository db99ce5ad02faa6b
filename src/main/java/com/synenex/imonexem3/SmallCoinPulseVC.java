/*
 * Shows a screen tinted by the colour name stored under settings key "5" and labelled with the
 * device name stored under key "4". A name other than the five handled falls back to the same blue
 * as "BLUE". Back closes the screen with no transition animation.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SmallCoinPulseVC extends Activity {

    RelativeLayout root;
    TextView unitNumberLabel;

    public void onBackPressed() {
        overridePendingTransition(0, 0);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_coin_pulse_vc);

        root = (RelativeLayout)findViewById(R.id.activity_small_coin_pulse_vc);

        // Keys "4" and "5" are written when a device row is tapped on the scan screen.
        switch(SettingsStore.getCharValue("5", getApplicationContext())) {
            case "AMBER":    { root.setBackgroundColor(Color.parseColor("#cc9900")); break; }
            case "PURPLE":   { root.setBackgroundColor(Color.parseColor("#673ab7")); break; }
            case "GREEN":    { root.setBackgroundColor(Color.parseColor("#4caf50")); break; }
            case "BLUE":     { root.setBackgroundColor(Color.parseColor("#03a9f4")); break; }
            case "RED":      { root.setBackgroundColor(Color.parseColor("#f44336")); break; }
            default:         { root.setBackgroundColor(Color.parseColor("#03a9f4")); break; }
        }

        unitNumberLabel = (TextView)findViewById(R.id.lblUnitNumber);
        // The label shows the name exactly as it was advertised.
        unitNumberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));
    }
}
