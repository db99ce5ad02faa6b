/*
 * Displays a read-only layout whose background follows the colour name under key "5" and whose
 * label shows the value under key "4". Both are read once when the screen is created.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OpticalSensorVC extends Activity {

    RelativeLayout rootLayout;
    TextView unitNumberLabel;

    @Override
    public void onBackPressed() {
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optical_sensor_vc);

        rootLayout = (RelativeLayout) findViewById(R.id.activity_optical_sensor_vc);
        String backgroundColor = SettingsStore.getCharValue("5", getApplicationContext());
        // Matching is exact and case-sensitive: only "RED", "GREEN", "AMBER" or "PURPLE" change
        // the tint, and anything else gives blue #03a9f4.
        switch (backgroundColor) {
            case "RED":
                rootLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "GREEN":
                rootLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "AMBER":
                rootLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            case "PURPLE":
                rootLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            default:
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
        }

        unitNumberLabel = (TextView) findViewById(R.id.lblUnitNumber);
        unitNumberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));
    }
}
