/*
 * Lets the user set a count from 0 to 255 and sends it to a device as a hex command through the
 * shared AppState.gattCallback. A tap on the update button checks the field, stores the count in
 * AppState.smallCoinsToStart and calls continueUpdate. That method either fetches an 8-character
 * token over HTTPS first or builds the command at once. sendHexCommand writes the bytes when
 * AppState.isConnected is true; otherwise it connects first and lets connectSuccessReceiver
 * rebuild and send the command. Local broadcast receivers registered there close the screen on a
 * successful write or on a failure, and onBackPressed and onDestroy unregister all four.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditSmallCoinsStartVC extends Activity {

    TextView unitNumberLabel;
    RelativeLayout backgroundLayout;
    EditText coinsInput;
    Button updateButton;

    /**
     * Receives the HTTPS result on Lollipop or later: what 1 carries the response text in obj and
     * goes to handleToken, what 2 shows the error dialog, and any other code is ignored.
     */
    Handler httpsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    showCommunicationError();
                    break;
            }
        }
    };

    /**
     * Does the same dispatch as httpsHandler; fetchToken hands this one to SecureRequestTask on
     * Android versions before Lollipop.
     */
    Handler preLollipopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleToken((String) msg.obj);
                    break;
                case 2:
                    showCommunicationError();
                    break;
            }
        }
    };

    /**
     * A failed or malformed token request ends here; confirming the dialog runs onBackPressed,
     * which unregisters the receivers and closes the screen.
     */
    void showCommunicationError() {
        new AlertDialog.Builder(this)
                .setTitle("Communication error")
                .setMessage("Exiting form")
                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void handleToken(String token) {
        // Only a token of exactly 8 characters is kept; sendCoinsCommand appends it as the last 8
        // hex digits of the command, which is 4 bytes.
        if (token.length() == 8) {
            AppState.token = token;
            sendCoinsCommand();
        } else showCommunicationError();
    }

    void continueUpdate() {
        // With programmingOverride set, the command waits for a fresh token from the server;
        // otherwise the short command is built right away.
        if (AppState.programmingOverride) fetchToken();
        else sendCoinsCommand();
    }

    /**
     * Packs the command into a fixed 10-byte buffer and writes the whole buffer, so any bytes
     * after the command stay zero; a 16-character command fills 8 bytes and leaves 2 zero. The
     * command needs an even number of hex digits, or substring throws on the last pair.
     */
    void sendHexCommand(String command) {
        // Convert the hex string into raw bytes, two characters per byte
        byte[] b = new byte[10];
        int b_index = 0;
        // Example: for "40020E0A" the loop reads "40", "02", "0E" and "0A" and stores 0x40, 0x02,
        // 0x0E and 0x0A in b[0] to b[3].
        for (int i = 0 ; i < command.length() ; i += 2) {
            String tmp = command.substring(i, i + 2);
            b[b_index] = (byte) Integer.parseInt(tmp, 16);
            b_index++;
        }

        // Each pair of receivers is registered just before the action it watches, so the broadcast
        // that answers this write or connect reaches this screen.
        if (AppState.isConnected)  {
            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));
            AppState.gattCallback.writeValue(b, getApplicationContext());
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));
            // Stores true under key "6", then asks gattCallback to connect; the command is not
            // sent here but by connectSuccessReceiver once the connection reports success.
            SettingsStore.putBooleanValue("6", true, getApplicationContext());
            AppState.gattCallback.connectToDevice(getApplicationContext());
        }
    }

    void fetchToken() {
        // The device parameter is the value under key "4", the same text shown in unitNumberLabel,
        // trimmed of spaces; RequestSigner's signature is appended right after it.
        String unitNumber = SettingsStore.getCharValue("4", getApplicationContext());

        String request = "www.pulse-service.example/services/MoreServices.aspx?func=justAToken&device=" + unitNumber.trim() + RequestSigner.buildSignature(getApplicationContext());

        // Both branches make the same request; only the handler that receives the result depends
        // on the Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) new SecureRequestTask(httpsHandler).execute("https://" + request);
        else new SecureRequestTask(preLollipopHandler).execute("https://" + request);
    }

    void sendCoinsCommand() {
        String command;

        // The long form is used only when an override is active and a token is stored; otherwise
        // the short form goes out with no token, even if a token is left from earlier.
        if (AppState.programmingOverride && AppState.token.length() > 0) command = "40060E";
        else command = "40020E";

        // Example: 10 gives "A", which is padded below to "0A", so the short command becomes
        // "40020E0A"; 255 gives "FF".
        String coinCount = Integer.toHexString(AppState.smallCoinsToStart).toUpperCase();

        // Values 0 to 15 give a single hex digit; the padding keeps every count at two digits, one
        // byte, because onCreate limits it to 0-255.
        if (coinCount.length() == 1) coinCount = "0" + coinCount;

        command = command + coinCount;

        // With a token the command is 6 + 2 + 8 = 16 hex digits, which is 8 bytes and fits the
        // 10-byte buffer in sendHexCommand.
        if (AppState.programmingOverride && AppState.token.length() > 0) command = command + AppState.token;

        sendHexCommand(command);
    }

    /**
     * Sets AppState.refreshNeeded, then closes the screen.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.refreshNeeded = true;
            onBackPressed();
        }
    };

    /**
     * A failed write shows a dialog and leaves the screen once it is confirmed; no retry is made.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditSmallCoinsStartVC.this)
                    .setTitle("Write Failed")
                    .setMessage("Write CT string failed... going back")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    /**
     * After the connection that sendHexCommand started, the command is rebuilt from AppState and
     * passed to sendHexCommand again, which writes it if AppState.isConnected is true by then.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendCoinsCommand();
        }
    };

    /**
     * A failed connection ends the update the same way as a failed write: a dialog, then
     * onBackPressed.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditSmallCoinsStartVC.this)
                    .setTitle("Disconnected")
                    .setMessage("Disconnected from device, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeSuccessReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
        overridePendingTransition(0,0);
        finish();
    };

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
        setContentView(R.layout.activity_edit_small_coins_start_vc);

        // Cleared on entry, so it is true afterwards only if writeSuccessReceiver ran during this
        // visit.
        AppState.refreshNeeded = false;

        backgroundLayout = (RelativeLayout) findViewById(R.id.activity_edit_small_coins_start_vc);
        String backgroundColor = SettingsStore.getCharValue("5", getApplicationContext());
        // The colour name stored under key "5" picks the background; any text other than the four
        // names falls back to blue #03a9f4.
        switch (backgroundColor) {
            case "RED":
                backgroundLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "GREEN":
                backgroundLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "AMBER":
                backgroundLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            case "PURPLE":
                backgroundLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            default:
                backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
        }

        unitNumberLabel = (TextView) findViewById(R.id.lblUnitNumber);
        unitNumberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));

        coinsInput = (EditText) findViewById(R.id.etCoins);
        // Prefills the field with the current count, so submitting it unchanged resends the same
        // value.
        coinsInput.setText("" + AppState.smallCoinsToStart);

        updateButton = (Button) findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String coinsString = coinsInput.getText().toString().trim();

                // Blank input is rejected before parsing; confirming the dialog selects the field
                // text so it can be retyped.
                if (coinsString.length() == 0) {
                    new AlertDialog.Builder(EditSmallCoinsStartVC.this)
                            .setTitle("Value Required")
                            .setMessage("Pulses cannot be empty")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    coinsInput.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }
                int coins;
                try {
                    coins = Integer.parseInt(coinsString);
                } catch (NumberFormatException e) {
                    coins = -1; // too long for an int: out of range as well
                }
                // The valid range is 0-255 inclusive, one byte; for example 300, or "abc" which
                // was set to -1 above, shows this dialog and nothing is sent.
                if (coins < 0 || coins > 255) {
                    new AlertDialog.Builder(EditSmallCoinsStartVC.this)
                            .setTitle("Invalid value")
                            .setMessage("Pulses must be from 0-255")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    coinsInput.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                // Hiding the button stops a second tap from starting another request while this
                // one is running.
                updateButton.setVisibility(View.INVISIBLE);
                AppState.smallCoinsToStart = coins;

                continueUpdate();
            }
        });
    }
}
