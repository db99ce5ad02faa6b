/*
 * Shows the text stored under key "13" in a label, with a back button. The button opens the scan
 * screen without a transition animation and finishes this activity.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/*
Displays the stored access denied message.
 */

public class DeniedMessageVC extends Activity {

    TextView messageLabel;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denied_message_vc);

        messageLabel = (TextView) findViewById(R.id.lblDeniedMessage);
        backButton = (Button) findViewById(R.id.btnBack);

        // The label shows the stored string unchanged.
        messageLabel.setText(SettingsStore.getCharValue("13", getApplicationContext()));

        // on click go to scan screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            // Finishing after starting the scan screen removes this activity from the back stack,
            // so Back from the scan screen does not return here.
            @Override
            public void onClick(View v) {
                // transition to scan
                startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                overridePendingTransition(0, 0);

                // kill activity
                finish();
            }
        });
    }
}
