/*
 * Checks at start that the phone supports Bluetooth Low Energy. A tap on Start then opens either
 * device scanning or phone number entry, chosen by what the settings store holds under key "3",
 * and closes this screen.
 */
package com.synenex.imonexem3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class InitialScreenVC extends AppCompatActivity {

    Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initial_screen_vc);

        // Without BLE the dialog can't be dismissed except by OK, which cancels it and finishes
        // the activity; the early return leaves the start button with no listener.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setTitle("Not Supported")
                    .setMessage("This device does not support Bluetooth Low Energy, unable to continue.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return; // the screen closes once the message is read
        }

        startButton = (Button) findViewById(R.id.buttonStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 10 or more characters under key "3" goes straight to
                // ScanForDevicesTVC, and anything shorter goes to PhoneNumberVC. Both paths finish
                // this screen, so Back does not return to it.
                if (SettingsStore.getCharValue("3", getApplicationContext()).length() >= 10) {
                    startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
                    overridePendingTransition(0, 0);
                    finish();
                } else {
                    startActivity(new Intent(getApplicationContext(), PhoneNumberVC.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        });
    }
}
