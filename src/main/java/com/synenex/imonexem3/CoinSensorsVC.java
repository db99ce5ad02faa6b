/*
 * Shows the coin sensors layout with its background tinted from the colour name stored under key
 * "5". The unit number stored under key "4" appears in a label. Back closes the screen with no
 * animation instead of the default one.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CoinSensorsVC extends Activity {

    TextView unitNumberLabel;
    RelativeLayout backgroundLayout;

    @Override
    public void onBackPressed() {
        // kills activity without a transition
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_sensors_vc);

        // Set background color based on colour selection
        // -----------------------------------------------------------------
        backgroundLayout = (RelativeLayout) findViewById(R.id.activity_coin_sensors_vc);

        // Each known colour name maps to a fixed hex colour. A name outside the five cases, for
        // example "ORANGE", falls to the default, which is the same blue as "BLUE".
        switch (SettingsStore.getCharValue("5", getApplicationContext())) {
            case "BLUE":
                backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
            case "GREEN":
                backgroundLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "AMBER":
                backgroundLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            case "RED":
                backgroundLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "PURPLE":
                backgroundLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            default:
                backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        // -----------------------------------------------------------------

        unitNumberLabel = (TextView) findViewById(R.id.lblUnitNumber);

        // The stored value is shown exactly as read from SettingsStore.
        unitNumberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));


    }
}
