/*
 * Collects the user's phone number and sends it over HTTPS to request a verification code. On
 * success it saves part of the reply and the number, then opens VerificationCodeVC. The SIM
 * country sets the prompt, the required length and a prefix: AU needs 9 characters with 61 added,
 * MX needs 10 with 52 added, and others need 10 unchanged. SecureRequestTask reports back through
 * one of two handlers chosen by Android version, and both pass the result to handleSmsResponse or
 * showNetworkError. Any failure replaces this screen with InternetIssueVC.
 */
package com.synenex.imonexem3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PhoneNumberVC extends AppCompatActivity {

    EditText phoneNumberInput;
    Button sendButton;
    ProgressBar progressBar;
    TextView statusText;

    /**
     * Handler for Lollipop and later: what 1 passes the response text to handleSmsResponse, what 2
     * goes to showNetworkError, and other codes are ignored.
     */
    Handler httpsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleSmsResponse((String) msg.obj);
                    break;
                case 2:
                    showNetworkError();
                    break;
            }
        }
    };

    /**
     * Performs the same dispatch, for the request made on versions before Lollipop.
     */
    Handler preLollipopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleSmsResponse((String) msg.obj);
                    break;
                case 2:
                    showNetworkError();
                    break;
            }
        }
    };

    void handleSmsResponse(String result) {
        // A reply containing "message_id" counts as success, so it has at least 10 characters and
        // substring(0, 4) is in range; those 4 characters are stored under key "1". The number
        // saved under key "2" is read back from the field, so it includes any 61 or 52 prefix
        // added on click.
        if (result.contains("message_id")) {
            SettingsStore.putCharValue("1", result.substring(0, 4), getApplicationContext());
            SettingsStore.putCharValue("2", phoneNumberInput.getText().toString(), getApplicationContext());
            startActivity(new Intent(getApplicationContext(), VerificationCodeVC.class));
            overridePendingTransition(0, 0);
            finish();
        } else showNetworkError();
    }

    void showNetworkError() {
        // Both kinds of failure, a network error or an unexpected reply, leave this screen for
        // InternetIssueVC, whose Try Again restarts at InitialScreenVC.
        startActivity(new Intent(getApplicationContext(), InternetIssueVC.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_vc);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        phoneNumberInput = (EditText) findViewById(R.id.editTextNumber);
        phoneNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter from a hardware key, or the keyboard's Done action, submits the same way
                // as the Send button; returning false lets the default handling run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    sendButton.callOnClick();
                }
                return false;
            }
        });

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The SIM country ISO code is upper-cased so the contains checks below match "au" as well
        // as "AU"; it is final so the click listener can use it.
        final String countryCode = manager.getSimCountryIso().toUpperCase();

        statusText = (TextView) findViewById(R.id.textView);
        // Only the AU and MX cases change the prompt and hint; other countries keep the text set
        // in the layout.
        if (countryCode.contains("AU")) {
            statusText.setText("Please enter your 9 digit cell phone number and we will send a verification code to activate this app. +61 will be added automatically.");
            phoneNumberInput.setHint("9-digit example: 755551111");
        }
        if (countryCode.contains("MX")) {
            statusText.setText("Please enter your 10 digit cell phone number and we will send a verification code to activate this app. +52 will be added automatically.");
            phoneNumberInput.setHint("10-digit example: 9995557777");
        }

        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length is counted in characters and not checked for digits; for example
                // "755551111" passes in AU, and the field becomes "61755551111" before sending.
                if (countryCode.contains("AU")) {
                    if (phoneNumberInput.getText().toString().length() != 9) {
                        new AlertDialog.Builder(PhoneNumberVC.this)
                                .setTitle("Invalid Phone Number")
                                .setMessage("Please input 9 digit phone number, drop any leading zeros.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    } else phoneNumberInput.setText("61" + phoneNumberInput.getText().toString());
                }
                else if (countryCode.contains("MX")) {
                    // In MX the field must hold exactly 10 characters, and "52" is written into
                    // the field in front of them before sending.
                    if (phoneNumberInput.getText().toString().length() != 10) {
                        new AlertDialog.Builder(PhoneNumberVC.this)
                                .setTitle("Invalid Phone Number")
                                .setMessage("Please input 10 digit phone number, no country code.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    } else phoneNumberInput.setText("52" + phoneNumberInput.getText().toString());
                }
                else {
                    // Any other country needs exactly 10 characters, which are sent with no
                    // prefix.
                    if (phoneNumberInput.getText().toString().length() != 10) {
                        new AlertDialog.Builder(PhoneNumberVC.this)
                                .setTitle("Invalid Phone Number")
                                .setMessage("Phone Number needs to be 10 digits long including area code.")
                                .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        return;
                    }
                }

                // The form is locked while the request runs and is never unlocked in this class;
                // the outcomes handled here all finish the activity.
                sendButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                phoneNumberInput.setEnabled(false);

                // The number goes into the query string exactly as the field now reads, prefix
                // included.
                String destination = "www.pulse-service.example/VerificationCode/?phone=" + phoneNumberInput.getText().toString();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) new SecureRequestTask(httpsHandler).execute("https://" + destination);
                else new SecureRequestTask(preLollipopHandler).execute("https://" + destination);
            }
        });
    }
}
