/*
 * Lets the user enter an output pulse length in decimal, checks it, and sends it to the connected
 * device as a hex command. A valid value is stored in AppState.outputPulseLength, and
 * dispatchCommand then either fetches a token first (programming override) or calls
 * sendConfiguration directly. sendConfiguration builds a hex string, and sendHexCommand packs it
 * into bytes. It then writes the bytes, or connects first and rebuilds the command when the
 * ConnectSuccess broadcast arrives. Success sets AppState.refreshNeeded and closes the screen.
 * Each failure shows a dialog that closes it.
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

public class EditOutputPulseLengthVC extends Activity {

    RelativeLayout rootLayout;

    TextView unitNumberLabel;
    EditText lengthInput;
    Button updateButton;

    /**
     * msg.what 1 passes the fetched token in msg.obj to handleToken, and 2 reports a failed
     * request; other values are ignored.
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
     * Same contract, used by the HTTPS task on older platform levels.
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
     * A confirmed write is the only place refreshNeeded is set to true.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.refreshNeeded = true;
            onBackPressed();

        }
    };

    /**
     * Shown only after a write was attempted. Tapping the button leaves the screen with
     * refreshNeeded still false.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditOutputPulseLengthVC.this)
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
     * Rebuilds the command from AppState.outputPulseLength after connecting. It is written only if
     * AppState.isConnected is then true.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendConfiguration();
        }
    };

    /**
     * A failed connect ends the attempt. The Update button is already hidden by then, so retrying
     * means reopening the screen.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditOutputPulseLengthVC.this)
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
     * Shared by both token failure paths: a request error (message 2) and a token whose length is
     * not 8.
     */
    void showCommunicationError() {
        new AlertDialog.Builder(EditOutputPulseLengthVC.this)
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
     * Only 8-character tokens are used; they become 4 token bytes after the value byte.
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
     * With programming override a token comes first; otherwise the command is sent directly.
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
     * Packs each two-character hex pair into one byte of a 10-byte buffer, leaving the rest zero.
     * Example: "40021064" gives 40 02 10 64 and six zero bytes. A command with a token is 16
     * characters, or 8 bytes. The input must have an even length and hold only hex digits.
     */
    void sendHexCommand(String command) {

        byte[] ct = new byte[10];
        byte ctByte;

        int j = 0;
        for (int a = 0; a < command.length(); a += 2) {
            ctByte = (byte)Integer.parseInt(command.substring(a, a+2), 16);
            ct[j++] = ctByte;
        }

        // When already connected, the write is attempted at once. Otherwise the connect path is
        // taken, and connectSuccessReceiver later calls sendConfiguration again, which reads the
        // value back from AppState.
        if (AppState.isConnected) {
            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));

            AppState.gattCallback.writeValue(ct, getApplicationContext());
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));

            SettingsStore.putBooleanValue("6", true, getApplicationContext());
            AppState.gattCallback.connectToDevice(getApplicationContext());
        }
    }

    /**
     * Sends the trimmed value of setting "4" plus a RequestSigner signature over HTTPS. The reply
     * reaches handleToken through whichever handler matches the platform level.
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
     * Example without override for a length of 100: "400210" + "64" gives "40021064". With
     * override and a stored 8-character token, the prefix becomes "400610" and the token is
     * appended, giving 16 characters.
     */
    void sendConfiguration() {
        String ct = "";
        // Prefix and token suffix both depend on the override and a non-empty token.
        ct = AppState.programmingOverride && AppState.token.length() > 0 ? "400610" : "400210";

        // Single-digit hex is padded to two characters, so 5 becomes "05" and 200 becomes "C8".
        // The click handler caps the value at 255, which keeps this to one byte ("FF").
        String hex = Integer.toHexString(AppState.outputPulseLength).toUpperCase();
        ct += hex.length() == 1 ? "0" + hex : hex;

        ct += AppState.programmingOverride && AppState.token.length() > 0 ? AppState.token : "";
        sendHexCommand(ct);
    }

    @Override
    public void onBackPressed() {
        // Unregisters both receiver pairs, whichever pair was registered, before the screen
        // finishes.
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
        setContentView(R.layout.activity_edit_output_pulse_length_vc);

        // Reset on entry so a stale true from an earlier screen is not read as a write made here.
        AppState.refreshNeeded = false;

        rootLayout = (RelativeLayout)findViewById(R.id.activity_edit_output_pulse_length_vc);

        // Picks the background from the stored theme name. Any name not listed, including a
        // missing one, falls back to the "BLUE" colour.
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

        lengthInput = (EditText)findViewById(R.id.etLength);

        // Shows the current value in decimal. The user edits it in decimal, and it is converted to
        // hex only when sent.
        lengthInput.setText(""+AppState.outputPulseLength);

        updateButton = (Button)findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trimmed first, so input made only of spaces counts as empty and leading or
                // trailing spaces do not break the parse.
                String val = lengthInput.getText().toString().trim();

                if (val.length() == 0) {
                    new AlertDialog.Builder(EditOutputPulseLengthVC.this)
                            .setTitle("Value Required")
                            .setMessage("Pulses cannot be empty")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    lengthInput.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    // Non-numeric text or a value outside the int range counts as out of range.
                    int num;
                    // Non-numeric text, or a number too large for an int, maps to -1 and is then
                    // rejected by the range check. Example: "abc" becomes -1.
                    try {
                        num = Integer.parseInt(val);
                    } catch (NumberFormatException e) {
                        num = -1;
                    }
                    // Values from 5 to 255 inclusive are accepted. The button is hidden only on
                    // this path, so an invalid entry leaves it visible for another try.
                    if (num >= 5 && num <= 255) {
                        updateButton.setVisibility(View.INVISIBLE);
                        // Stored before dispatching, because sendConfiguration reads it from
                        // AppState, including when it runs again after a connect.
                        AppState.outputPulseLength = num;
                        dispatchCommand();
                    } else {
                        // Shown for negative, too small, too large or unparsable input. Tapping
                        // the button selects the text so it can be retyped.
                        new AlertDialog.Builder(EditOutputPulseLengthVC.this)
                                .setTitle("Invalid value")
                                .setMessage("Pulses must be from 0-255")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        lengthInput.selectAll();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        });
    }
}
