/*
 * Checks the code the user types against the one stored under settings key "1", then runs two
 * HTTPS lookups on the phone number. On a match the number under key "2" is copied to key "3",
 * which both request URLs read, so it has to be written first. The blacklist answer decides the
 * next screen: "TRUE" opens AccountSuspendedVC, "FALSE" opens ScanForDevicesTVC, and any other
 * text or a network failure opens InternetIssueVC. The validated-phone request is sent the same
 * way, but its answer is ignored.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class VerificationCodeVC extends AppCompatActivity {

    TextView enteredNumberLabel;
    EditText codeInput;
    Button verifyButton;

    /**
     * Both validated-phone handlers drop every message, so that lookup never changes the screen.
     */
    Handler validatedPhoneHandler = new Handler() {

        public void handleMessage(Message msg) {
            // The response to this request is not used
        }
    };

    Handler validatedPhonePreLollipopHandler = new Handler() {

        public void handleMessage(Message msg) {
            // The response to this request is not used
        }
    };

    /**
     * what 1 carries the response text in obj and what 2 is treated as a network failure; other
     * codes are ignored.
     */
    Handler blacklistHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch(msg.what) {

                case 1:
                {
                    String response = (String) msg.obj;
                    handleVerifyResult(response);
                    break;
                }

                case 2:
                {
                    goToInternetIssue();
                    break;
                }
            }
        }
    };

    /**
     * Behaves exactly like blacklistHandler; checkBlacklist picks one of the two by SDK level.
     */
    Handler blacklistPreLollipopHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch(msg.what) {

                case 1:
                {
                    String response = (String) msg.obj;
                    handleVerifyResult(response);
                    break;
                }

                case 2:
                {
                    goToInternetIssue();
                    break;
                }
            }
        }
    };

    private void checkBlacklist() {

        String callString = "www.devices-api.example/services/?func=blacklisted&phone=" + SettingsStore.getCharValue("3", getApplicationContext()) + RequestSigner.buildSignature(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new SecureRequestTask(blacklistHandler).execute("https://" + callString);
        else
            new SecureRequestTask(blacklistPreLollipopHandler).execute("https://" + callString);
    }

    private void checkValidatedPhone()
    {
        String callString = "www.devices-api.example/services/MoreServices.aspx?func=validatedPhoneNumber&phone=" + SettingsStore.getCharValue("3", getApplicationContext()) + RequestSigner.buildSignature(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            new SecureRequestTask(validatedPhoneHandler).execute("https://" + callString);
        else
            new SecureRequestTask(validatedPhonePreLollipopHandler).execute("https://" + callString);
    }

    /**
     * The match is exact and case-sensitive: "true" or " TRUE" counts as neither value and leads
     * to InternetIssueVC.
     */
    void handleVerifyResult(String response) {

        if (response.equals("TRUE")) {
            startActivity(new Intent(getApplicationContext(), AccountSuspendedVC.class));
            overridePendingTransition(0,0);
            finish();
        } else if (response.equals("FALSE")) {
            startActivity(new Intent(getApplicationContext(), ScanForDevicesTVC.class));
            overridePendingTransition(0,0);
            finish();
        } else {
            goToInternetIssue();
        }
    }

    /**
     * Every outcome finishes this screen, so back does not return to code entry.
     */
    void goToInternetIssue() {
        startActivity(new Intent(getApplicationContext(), InternetIssueVC.class));
        overridePendingTransition(0,0);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code_vc);

        enteredNumberLabel = (TextView)findViewById(R.id.textViewEntered);
        enteredNumberLabel.setText("Number entered: " + SettingsStore.getCharValue("2", getApplicationContext()));
        codeInput = (EditText)findViewById(R.id.editTextCode);

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
  
                // Enter on a hardware key or the Done action runs the same check as the button;
                // verifyButton is assigned further down in onCreate, before any key event can
                // arrive.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                    verifyButton.callOnClick();

                return false; // pass on to other listeners.
            }
        });

        verifyButton = (Button)findViewById(R.id.buttonVerify);
        verifyButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){

                // Plain string comparison, so surrounding spaces in the typed code make the match
                // fail.
                if(SettingsStore.getCharValue("1", getApplicationContext()).equals(codeInput.getText().toString())) {
                    // Phone Number verified
                    SettingsStore.putCharValue("3", SettingsStore.getCharValue("2", getApplicationContext()), getApplicationContext());    // Verified phone number
                    // Both requests start at once and finish in either order; only the blacklist
                    // reply moves the screen on.
                    checkBlacklist();
                    checkValidatedPhone();
                }
                else {
                    // A wrong code only shows a dialog; nothing counts attempts, so the user can
                    // retry.
                    new AlertDialog.Builder(VerificationCodeVC.this)
                            .setTitle("Invalid Code")
                            .setMessage("Invalid code, please try again.")
                            .setPositiveButton("Got it", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });
    }
}
