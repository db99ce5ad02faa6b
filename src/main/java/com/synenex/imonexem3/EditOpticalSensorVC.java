/*
 * Edits one on/off setting on the connected device, the optical sensor mode, and sends it as a
 * short hex command. The Update button stores 0 or 1 in AppState.opticalSensorMode and calls
 * dispatchCommand. Under programming override, fetchToken first asks a web service for a token,
 * and a handler passes it through handleToken into sendConfiguration; otherwise sendConfiguration
 * runs at once. sendHexCommand then writes the bytes if AppState.isConnected is true, or connects
 * first and waits for a broadcast. Write and connect outcomes arrive as local broadcasts, and each
 * outcome either rebuilds the command or leaves the screen.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EditOpticalSensorVC extends Activity {

    RelativeLayout rootLayout;

    TextView unitNumberLabel;
    Button updateButton;
    Switch onOffSwitch;

    /**
     * msg.what 1 carries the token string in msg.obj, and 2 reports a failed request; any other
     * value is ignored. The Handler is created while the activity is constructed, so messages are
     * handled on that thread.
     */
    Handler secureTokenHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    showCommunicationError();
            }
        }
    };

    /**
     * Receives results from the HTTPS task that fetchToken makes on older platform levels.
     */
    Handler tokenHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    showCommunicationError();
            }
        }
    };


    /**
     * refreshNeeded becomes true only when a write is confirmed; onCreate clears it on entry.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.refreshNeeded = true;
            onBackPressed();

        }
    };

    /**
     * The screen is left only after the user taps the dialog button, and refreshNeeded stays
     * false.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditOpticalSensorVC.this)
                    .setTitle("Write Failed")
                    .setMessage("Write CT string failed... going back")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    /**
     * After a connect, the command is rebuilt. It is written only if AppState.isConnected is true at
     * that point.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendConfiguration();
        }
    };

    /**
     * Ends the attempt on a failed connect; the user has to open the screen again to retry,
     * because the Update button is already hidden.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditOpticalSensorVC.this)
                    .setTitle("Disconnected")
                    .setMessage("Disconnected from device, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    void showCommunicationError() {
        new AlertDialog.Builder(EditOpticalSensorVC.this)
                .setTitle("Communication error")
                .setMessage("Exiting form")
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * An 8-character token becomes 4 command bytes after the mode byte. It is kept in AppState, so
     * later commands built under override reuse it. Any other length aborts with the error dialog.
     */
    void handleToken(String token) {
        if (token.length() == 8) {
            AppState.token = token;
            sendConfiguration();
        } else {
            showCommunicationError();
        }
    }

    /**
     * Programming override needs a token before sending; the token handler continues with
     * sendConfiguration.
     */
    void dispatchCommand() {
        if (AppState.programmingOverride) {
            fetchToken();
        } else {
            // Bluetooth
            sendConfiguration();
        }
    }

    /**
     * Turns each pair of hex characters into one byte of a fixed 10-byte buffer, and unused bytes
     * stay zero. Example: "40021601" gives 40 02 16 01 followed by six zero bytes. The string must
     * have an even length and contain only hex digits.
     */
    void sendHexCommand(String command) {

        byte[] ct = new byte[10];
        byte ctByte;

        int j = 0;
        for (int a = 0; a < command.length(); a += 2) {
            ctByte = (byte)Integer.parseInt(command.substring(a, a+2), 16);
            ct[j++] = ctByte;
        }

        // Only the receiver pair for the chosen branch is registered. The outcome of that branch
        // decides what happens next: a write ends the screen, and a connect calls
        // sendConfiguration again.
        if (AppState.isConnected) {
            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));

            AppState.gattCallback.writeValue(ct, getApplicationContext());
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));

            // This stored flag is set before connecting, and the connect outcome comes back only
            // as a ConnectSuccess or ConnectFailed broadcast.
            SettingsStore.putBooleanValue("6", true, getApplicationContext());
            AppState.gattCallback.connectToDevice(getApplicationContext());
        }
    }

    /**
     * The request is the trimmed value of setting "4" plus a signature from RequestSigner. It runs
     * as an async task whose result comes back as a message to one of the two handlers.
     */
    void fetchToken() {
        String url = "www.token-service.example/services/MoreServices.aspx?func=justAToken&device="
                + SettingsStore.getCharValue("4", getApplicationContext()).trim() + RequestSigner.buildSignature(getApplicationContext());

        // HTTPS on every level, with a separate handler below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new SecureRequestTask(secureTokenHandler).execute("https://" + url);
        else
            new SecureRequestTask(tokenHandler).execute("https://" + url);

    }

    /**
     * Example with override and an 8-character token, with the switch on: "400616" + "01" + the
     * token gives 16 characters, which is 8 bytes.
     */
    void sendConfiguration() {
        String ct = "";
        // The override prefix and the token suffix use the same test, so a token is never
        // sent under the plain prefix.
        ct = AppState.programmingOverride && AppState.token.length() > 0 ? "400616" : "400216";
        // Produces two characters only for opticalSensorMode 0 to 15. The switch keeps it at 0 or 1, so
        // the digit is "00" or "01".
        ct += "0" + Integer.toHexString(AppState.opticalSensorMode).toUpperCase();
        ct += AppState.programmingOverride && AppState.token.length() > 0 ? AppState.token : "";
        sendHexCommand(ct);
    }


    @Override
    public void onBackPressed() {
        // All four receivers are unregistered, whichever pair sendHexCommand registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Also for a screen that ends without onBackPressed, e.g. when the phone turns.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_optical_sensor_vc);

        // Cleared on entry, so only a write confirmed on this screen sets it again.
        AppState.refreshNeeded = false;

        rootLayout = (RelativeLayout)findViewById(R.id.activity_edit_optical_sensor_vc);

        // The background follows the stored theme name, and any unknown or missing name falls back
        // to the same blue as "BLUE".
        switch (SettingsStore.getCharValue("5", getApplicationContext())) {
            case "AMBER":
                rootLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            case "PURPLE":
                rootLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            case "GREEN":
                rootLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "BLUE":
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
            case "RED":
                rootLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            default:
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }

        unitNumberLabel = (TextView)findViewById(R.id.lblUnitNumber);
        unitNumberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));

        onOffSwitch = (Switch)findViewById(R.id.switchOnOff);

        // Any non-zero opticalSensorMode shows the switch as on.
        if (AppState.opticalSensorMode == 0) {
            onOffSwitch.setChecked(false);
        } else
            onOffSwitch.setChecked(true);

        updateButton = (Button)findViewById(R.id.buttonUpdate);
        // The mode is stored in AppState before sending, because sendConfiguration and the connect
        // receiver read it from there, not from the switch.
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (onOffSwitch.isChecked())
                    AppState.opticalSensorMode = 1;
                else
                    AppState.opticalSensorMode = 0;

                // Hidden once sent, as on the other edit screens, so a second tap sends nothing.
                updateButton.setVisibility(View.INVISIBLE);
                dispatchCommand();
            }
        });
    }
}
