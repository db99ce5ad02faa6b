/*
 * Lets the user edit AppState.smallCoinPulses, a whole number from 0 to 255, for the unit named
 * under settings key "4" and writes it to the device over the link held in AppState. onCreate
 * colours the screen from stored settings and fills the text field with the current count. The
 * click handler checks the entry and then calls submit. submit either fetches a one-time token
 * from a web service first or goes straight to sendSettings. sendSettings puts both pulse counts
 * into one hex command, and sendHexCommand packs it into bytes and writes it, or connects first
 * and retries from connectSuccessReceiver. Local broadcasts report each outcome, and every ending
 * passes through onBackPressed, which unregisters the four receivers and finishes the screen.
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

/**
 * The counts to send live in the static AppState fields, not in this activity. The accepted entry
 * is stored there before anything is sent, so AppState holds it even while the write is still
 * pending.
 */
public class EditPulsesSmallVC extends Activity {
    EditText pulsesEditText;
    Button updateButton;
    RelativeLayout rootLayout;
    TextView unitLabel;


    /**
     * Shared failure path for the token step. The dialog's only button calls onBackPressed, so the
     * screen closes with nothing written and refreshNeeded still false from onCreate.
     */
    void showCommError() {
        new AlertDialog.Builder(this)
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
     * Accepts a token only when it is exactly eight characters long. The token is kept in
     * AppState.token, where sendSettings reads it to choose the header that carries a token. Any
     * other length, including an empty reply, ends in showCommError.
     */
    void onTokenReceived(String token) {
        if (token.length() == 8) {
            AppState.token = token;
            sendSettings();
        } else {
            showCommError();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so dialogs and sendSettings can be called straight from here. Message code
     * 1 is taken as a token string in obj, and code 2 as a failed request.
     */
    Handler secureHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    onTokenReceived((String) msg.obj);
                    break;

                case 2:
                    showCommError();
                    break;

            }
        }
    };

    /**
     * Dispatches exactly as secureHandler does. fetchToken only chooses, by Android version, which
     * of the two instances the request task reports to.
     */
    Handler preLollipopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    onTokenReceived((String) msg.obj);
                    break;

                case 2:
                    showCommError();
                    break;

            }
        }
    };

    /**
     * With programmingOverride set, the write has to wait for a token, so the command is sent
     * later from onTokenReceived. Otherwise it goes out at once.
     */
    void submit() {
        if (AppState.programmingOverride) {
            fetchToken();
        } else {
            sendSettings();
        }
    }

    /**
     * Turns each pair of hex characters into one byte, so the string must have an even length and
     * at most twenty characters. For example, "40030C0A14" becomes 40 03 0C 0A 14. The other five
     * bytes of the ten-byte buffer stay zero, and all ten bytes are passed to writeValue.
     */
    void sendHexCommand(String hexCommand) {
        byte[] bytes = new byte[10];
        int arrayPos = 0;
        for (int i = 0; i < hexCommand.length(); i += 2) {
            String hexVal = hexCommand.substring(i, i + 2);
            int intVal = Integer.parseInt(hexVal, 16);
            // Pairs from 80 to FF wrap to negative byte values here, but the bit pattern sent
            // stays the same.
            bytes[arrayPos++] = (byte) intVal;
        }

        // Only the pair of receivers matching the chosen path is registered: write results when a
        // link is up, connect results otherwise.
        if (AppState.isConnected) {
            LocalBroadcastManager.getInstance(this).registerReceiver(writeSuccessReceiver, new IntentFilter("WriteSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));
            AppState.gattCallback.writeValue(bytes, getApplicationContext());
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
            LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));
            SettingsStore.putBooleanValue("6", true, getApplicationContext());
            // No bytes go out on this path. connectSuccessReceiver rebuilds the command through
            // sendSettings after the connect, and that call takes the write branch if
            // AppState.isConnected is true by then.
            AppState.gattCallback.connectToDevice(getApplicationContext());
        }
    }

    void fetchToken() {
        String url = "www.meterservice.example/services/MoreServices.aspx?func=justAToken&device=" + SettingsStore.getCharValue("4", getApplicationContext()).trim() + RequestSigner.buildSignature(getApplicationContext());
        // Both branches start the same task type with the same URL; only the handler that receives
        // the result differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new SecureRequestTask(secureHandler).execute("https://" + url);
        } else {
            new SecureRequestTask(preLollipopHandler).execute("https://" + url);
        }
    }


    /**
     * Builds the command from a four-digit header, "0C", the small count, the large count, and the
     * token when one is in use. With small 10 and large 20, the result is "4003" + "0C" + "0A" +
     * "14" = "40030C0A14". With the override and token "1A2B3C4D", it is "40070C0A14" +
     * "1A2B3C4D", which is eighteen digits, or nine bytes.
     */
    void sendSettings() {
        String cmd = "4003";
        // The header changes only when a token is both required and present. The token is appended
        // below under the same test, so the header and the token always agree.
        if (AppState.programmingOverride && AppState.token.length() > 0) {
            cmd = "4007";
        }
        cmd += "0C";

        // The click handler's 0-255 check keeps this count at no more than two hex digits.
        // toHexString gives one digit for 0 to 15, which the pad below fills out, so 10 becomes
        // "A" and then "0A".
        String smallPulses = Integer.toHexString(AppState.smallCoinPulses).toUpperCase();
        if (smallPulses.length() == 1) {
            smallPulses = "0" + smallPulses;
        }
        cmd += smallPulses;

        // The large count is taken unchanged from AppState and sent alongside the edited small
        // count, so every command from this screen carries both values.
        String largePulses = Integer.toHexString(AppState.largeCoinPulses).toUpperCase();
        if (largePulses.length() == 1) {
            largePulses = "0" + largePulses;
        }
        cmd += largePulses;

        if (AppState.programmingOverride && AppState.token.length() > 0) {
            cmd += AppState.token;
        }

        sendHexCommand(cmd);
    }

    /**
     * Sets refreshNeeded only after the device has confirmed the write, then closes the screen.
     */
    private BroadcastReceiver writeSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppState.refreshNeeded = true;
            onBackPressed();
        }
    };

    /**
     * Closes the screen once the dialog is acknowledged. AppState.smallCoinPulses still holds the
     * value the click handler stored, even though this write failed.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            new AlertDialog.Builder(EditPulsesSmallVC.this)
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
     * Resumes the send after a connect started by sendHexCommand. sendSettings rebuilds the
     * command from AppState, so the new count and any token fetched earlier are included.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendSettings();
        }
    };

    /**
     * Covers a connect that fails. The screen closes once the dialog is acknowledged, and nothing
     * has been written.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(EditPulsesSmallVC.this)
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
     * Every ending of the screen, whether from the button or from a receiver, comes through here.
     * All four receivers are unregistered whichever pair was registered. The screen finishes
     * without calling super and with the transition animation turned off.
     */
    @Override
    public void onBackPressed() {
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


    /**
     * Clears refreshNeeded first, so it reads true only if this visit ends in a confirmed write.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pulses_small_vc);
        AppState.refreshNeeded = false;


        rootLayout = (RelativeLayout) findViewById(R.id.activity_edit_pulses_small_vc);
        String rawColour = SettingsStore.getCharValue("5", getApplicationContext());
        // Any stored value other than these five names, including a lowercase one, falls back to
        // the same blue used for "BLUE".
        switch (rawColour) {
            case "GREEN":
                rootLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "BLUE":
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
            case "RED":
                rootLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "PURPLE":
                rootLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            case "AMBER":
                rootLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            default:
                rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }

        //set title
        unitLabel = (TextView) findViewById(R.id.lblUnitNumber);
        // Shows the raw, untrimmed value of key "4", while fetchToken sends the trimmed value.
        unitLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));

        //set edit text
        pulsesEditText = (EditText) findViewById(R.id.etPulses);
        // Fills the field with the current count in decimal, the same form the click handler
        // parses back.
        pulsesEditText.setText("" + AppState.smallCoinPulses);

        //setup button & click handler
        updateButton = (Button) findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pulses;
                // Leading and trailing spaces are removed before checking, so " 7 " is accepted as
                // 7, and a field holding only spaces counts as empty.
                String pulsesStr = pulsesEditText.getText().toString().trim();
                if (pulsesStr.length() == 0) {
                    // The dialog's button selects the field's text for retyping. Nothing is stored
                    // and the button stays visible.
                    new AlertDialog.Builder(EditPulsesSmallVC.this)
                            .setTitle("Value Required")
                            .setMessage("Pulses cannot be empty")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pulsesEditText.selectAll();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    // Text that is not a whole number, such as "abc", or that is too large for an
                    // int, lands in the catch below and is then rejected by the same range check.
                    try {
                        pulses = Integer.parseInt(pulsesStr);
                    } catch (NumberFormatException e) {
                        pulses = -1; // too long for an int: out of range as well
                    }
                    // Rejects values that cannot fit in one byte. For example, 256 parses cleanly
                    // but shows this dialog, and so does -1.
                    if (pulses < 0 || pulses > 255) {
                        new AlertDialog.Builder(EditPulsesSmallVC.this)
                                .setTitle("Invalid value")
                                .setMessage("Pulses must be from 0-255")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        pulsesEditText.selectAll();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } else {
                        // Hidden so that a second tap cannot start another send. The completion
                        // paths close the screen rather than show the button again.
                        updateButton.setVisibility(View.INVISIBLE);
                        // The count is stored before submit, because sendSettings reads it from
                        // AppState rather than from the field.
                        AppState.smallCoinPulses = pulses;
                        submit();
                    }
                }
            }
        });
    }
}
