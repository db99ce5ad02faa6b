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

/**
 * Screen that turns one on/off setting of the connected unit into a short hex command and sends it
 * over the link held in AppState.gattCallback. Leaving the screen, by any path, goes through
 * onBackPressed.
 */
public class EditCoinSensorsVC extends Activity {

    RelativeLayout rootLayout;

    TextView unitNumberLabel;
    Button updateButton;
    Switch onOffSwitch;

    /**
     * Builds a handler with no explicit looper, so it binds to the thread running field
     * initialisation (the UI thread here), and the dialogs it opens run on that thread. Message 1
     * carries the token string; message 2 means the request failed.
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
     * Same contract as secureTokenHandler. It receives results only from the request that
     * fetchToken makes on older platform levels.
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
     * A confirmed write is the only path that sets refreshNeeded to true. onCreate clears it, so a
     * later screen can tell whether this one finished its write.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.refreshNeeded = true;
            onBackPressed();

        }
    };

    /**
     * The screen closes only after the user acknowledges the failure, so its receivers stay
     * registered while the dialog is open.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditCoinSensorsVC.this)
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
     * After connecting, the command is built again from the current AppState. It is written only
     * if AppState.isConnected is true by then; otherwise sendHexCommand takes the connect branch again.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendConfiguration();
        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditCoinSensorsVC.this)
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

    /**
     * Every error path ends in onBackPressed, so receivers are unregistered before the activity
     * finishes.
     */
    void showCommunicationError() {
        new AlertDialog.Builder(EditCoinSensorsVC.this)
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
     * Only an 8-character token is accepted. Appended to the command, it adds 4 bytes. Any other
     * length, including empty, shows the error and never sends.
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
     * With programming override, a token has to be fetched first; its handler then calls sendConfiguration.
     * Otherwise the command is sent straight away.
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
     * Turns pairs of hex digits into bytes, e.g. "40021401" becomes 40 02 14 01. Bytes past the
     * end of the command stay 0 in the 10-byte buffer. An odd-length string throws at the last
     * substring, and any non-hex pair throws NumberFormatException.
     */
    void sendHexCommand(String command) {

        byte[] ct = new byte[10];
        byte ctByte;

        int j = 0;
        for (int a = 0; a < command.length(); a += 2) {
            ctByte = (byte)Integer.parseInt(command.substring(a, a+2), 16);
            ct[j++] = ctByte;
        }

        // The receivers are registered before write or connect starts, so a result broadcast sent
        // at once is not missed.
        if (AppState.isConnected) {
            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));

            AppState.gattCallback.writeValue(ct, getApplicationContext());
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));

            // Setting "6" is set to true before connecting; the connect callback reads it
            // elsewhere.
            SettingsStore.putBooleanValue("6", true, getApplicationContext());
            AppState.gattCallback.connectToDevice(getApplicationContext());
        }
    }

    void fetchToken() {
        // The unit number is trimmed so padding from settings does not end up in the query string.
        // The device signature is appended with no separator.
        String url = "www.token-service.example/services/MoreServices.aspx?func=justAToken&device="
                + SettingsStore.getCharValue("4", getApplicationContext()).trim() + RequestSigner.buildSignature(getApplicationContext());

        // HTTPS on every level; older levels answer through a separate handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new SecureRequestTask(secureTokenHandler).execute("https://" + url);
        else
            new SecureRequestTask(tokenHandler).execute("https://" + url);

    }

    void sendConfiguration() {
        String ct = "";
        // The token is used only with programming override and when it is non-empty. Both parts of
        // the command check the same condition, so prefix and suffix always agree.
        ct = AppState.programmingOverride && AppState.token.length() > 0 ? "400614" : "400214";
        // "0" plus a single hex digit gives two characters only while coinSensorsMode is 0 to 15. The
        // switch sets just 0 or 1, giving "00" or "01". Example: no override with the switch on
        // gives "40021401".
        ct += "0" + Integer.toHexString(AppState.coinSensorsMode).toUpperCase();
        ct += AppState.programmingOverride && AppState.token.length() > 0 ? AppState.token : "";
        sendHexCommand(ct);
    }


    @Override
    public void onBackPressed() {
        // Unregisters all four receivers, including ones this visit never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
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
        setContentView(R.layout.activity_edit_coin_sensors_vc);

        // Cleared on entry; writeSuccessReceiver sets it to true again.
        AppState.refreshNeeded = false;

        rootLayout = (RelativeLayout)findViewById(R.id.activity_edit_coin_sensors_vc);

        // Setting "5" picks the background colour. Any unknown value falls back to the same blue
        // as "BLUE".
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

        // Any non-zero coinSensorsMode shows as on.
        if (AppState.coinSensorsMode == 0) {
            onOffSwitch.setChecked(false);
        } else
            onOffSwitch.setChecked(true);

        updateButton = (Button)findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turns the switch state into 0 or 1. That keeps the count within the one hex
                // digit that sendConfiguration prefixes with "0".
                if (onOffSwitch.isChecked())
                    AppState.coinSensorsMode = 1;
                else
                    AppState.coinSensorsMode = 0;

                // Hidden once sent, as on the other edit screens, so a second tap sends nothing.
                updateButton.setVisibility(View.INVISIBLE);
                dispatchCommand();
            }
        });
    }
}
