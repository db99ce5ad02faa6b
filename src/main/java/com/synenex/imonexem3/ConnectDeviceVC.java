/*
 * Runs one connection attempt to the device held in AppState and reports the outcome by navigating
 * to another screen. onCreate first registers two local broadcast receivers, "ConnectFailed" and
 * "ConnectSuccess", then starts the icon animation and an 18 second timeout, and finally asks
 * AppState.gattCallback to connect. Success goes to DeviceSettingsVC. Failure or timeout shows a
 * dialog whose button leaves through navigateTo. navigateTo disconnects, cancels both pending
 * runnables and unregisters the receivers before starting the next screen. onDestroy repeats that
 * cleanup for exits that skip navigateTo.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*

Connect Device Screen

    - Animates the connecting icon and shows the device number.
    - Listens for success and fail.
    - Transitions appropriately.

 */

public class ConnectDeviceVC extends Activity {

    RelativeLayout backgroundLayout;
    TextView numberLabel;
    ImageView connectingIcon;

    /**
     * Only the success receiver writes this field.
     */
    boolean connected = false; // set once the connection succeeded.


    /**
     * The animation cycles through these six drawables in order, one every 150 ms, so a full loop
     * takes 900 ms.
     */
    int[] connectingFrames = {
            R.drawable.connecting,
            R.drawable.connectingone,
            R.drawable.connectingtwo,
            R.drawable.connectingthree,
            R.drawable.connectingfour,
            R.drawable.connectingfive
    };

    Handler animationHandler = new Handler();

    Runnable animationRunnable = new Runnable() {

        // The frame index lives in the runnable, so pausing and resuming continues from the last
        // frame instead of restarting at the first.
        int frameIndex = 0;

        @Override
        public void run() {

            connectingIcon.setImageResource(connectingFrames[frameIndex]);

            frameIndex++;

            // Wraps after the last entry: once index 5 has been shown, frameIndex becomes 6 and is
            // reset to 0.
            if (frameIndex > connectingFrames.length - 1) {
                frameIndex = 0;
            }

            // animate again after .15 seconds.
            animationHandler.postDelayed(this, 150);
        }
    };

    // Connection Attempt timeout
    // -----------------------------------------------------------------

    Handler timeoutHandler = new Handler();
    /**
     * Fires only if neither receiver nor navigateTo cancelled it within 18000 ms of onCreate. It
     * disconnects, then shows the alert whose button returns to the scan screen.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {

            // When no callback exists, the timeout does nothing and the screen stays as it is.
            if (AppState.gattCallback != null) {

                AppState.gattCallback.disconnect();

                Log.i("ConnectDeviceVC", "stopConnecting triggered");

                // alert user
                new AlertDialog.Builder(ConnectDeviceVC.this)
                        .setTitle("Connection Issue")
                        .setMessage("Unable to connect to device, please try again")
                        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                navigateTo(ScanForDevicesTVC.class);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        }
    };
    // -----------------------------------------------------------------


    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        // Cancels the timeout first, so a late timeout cannot show a second dialog on top of this
        // one. The receivers stay registered until navigateTo runs from the dialog button.
        @Override
        public void onReceive(Context context, Intent intent) {

            // cancel timeout
            timeoutHandler.removeCallbacks(timeoutRunnable);

            // alert user
            new AlertDialog.Builder(ConnectDeviceVC.this)
                    .setTitle("Disconnected")
                    .setMessage("Disconnected from device, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


        }
    };


    /**
     * Handles a success broadcast by cancelling the timeout, unregistering both receivers and
     * opening the device settings screen. The animation is not stopped here; onPause and onDestroy
     * stop it as this activity leaves.
     */
    private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // cancel timeout
            timeoutHandler.removeCallbacks(timeoutRunnable);

            // kill listeners
            LocalBroadcastManager.getInstance(ConnectDeviceVC.this).unregisterReceiver(connectFailedReceiver);
            // A receiver may unregister itself from inside its own onReceive, so a repeated
            // success broadcast is not handled twice.
            LocalBroadcastManager.getInstance(ConnectDeviceVC.this).unregisterReceiver(connectSuccessReceiver);

            // mark as connected
            connected = true;

            // transition to device connected scenes (device settings)
            startActivity(new Intent(getApplicationContext(), DeviceSettingsVC.class));
            overridePendingTransition(0, 0);

            // kill views
            finish();

        }
    };


    /**
     * Needs both AppState.gattCallback and AppState.device to be set. If either is null, it shows
     * an error dialog leading back to the initial screen and never calls connect. The timeout was
     * already posted by onCreate, and the dialog's navigateTo cancels it.
     */
    void connectToDevice() {

        // check connection state
        if(AppState.gattCallback == null || AppState.device == null) {

            // alert user
            new AlertDialog.Builder(this)
                    .setTitle("Connection Error(1)")
                    .setMessage("Error connecting, please try again")
                    .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            navigateTo(InitialScreenVC.class);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        // sleep
        try {
            // Runs on the main thread when called from onCreate, so the UI is blocked for 100 ms.
            // If the sleep is interrupted, the stack trace is printed and the connect call still
            // runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // do the connect.
        AppState.gattCallback.connectToDevice(getApplicationContext());
    }


    /**
     * Disconnecting first ends any connection attempt in progress before this screen goes away.
     */
    void navigateTo(Class<?> destination) {

        if (AppState.gattCallback != null) {
            AppState.gattCallback.disconnect();
        }

        // cancel callbacks
        animationHandler.removeCallbacks(animationRunnable);
        // Removing the timeout here keeps it from firing a dialog on an activity that is already
        // finishing.
        timeoutHandler.removeCallbacks(timeoutRunnable);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);

        startActivity(new Intent(getApplicationContext(), destination));
        this.overridePendingTransition(0, 0);

        //kill activity
        finish();
    }


    @Override
    public void onBackPressed() {
        // Back leaves through navigateTo, so it also disconnects and cleans up, and it lands on
        // the scan screen rather than the previous one.
        navigateTo(ScanForDevicesTVC.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device_vc);


        // Both receivers are registered before connectToDevice runs further down, so a result
        // broadcast sent during the connect call is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver,
                new IntentFilter("ConnectFailed"));

        LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver,
                new IntentFilter("ConnectSuccess"));



        // Set background colour
        // -----------------------------------------------------------------
        backgroundLayout = (RelativeLayout) findViewById(R.id.activity_connect_device_vc);

        // The colour names and fallback match CoinSensorsVC, except that AMBER uses a different
        // hex value here.
        switch (SettingsStore.getCharValue("5", getApplicationContext())) {
            case "BLUE":
                backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
            case "GREEN":
                backgroundLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "AMBER":
                backgroundLayout.setBackgroundColor(Color.parseColor("#ffc107"));
                break;
            case "RED":
                backgroundLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "PURPLE":
                backgroundLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            default:
                backgroundLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
        }
        // -----------------------------------------------------------------

        // set number label
        numberLabel = (TextView) findViewById(R.id.textViewNumber);
        // Shows the value stored under key "4".
        numberLabel.setText(SettingsStore.getCharValue("4", getApplicationContext()));

        // get connecting icons
        connectingIcon = (ImageView) findViewById(R.id.imageViewConnecting);

        // start animation after 0.1 seconds.
        animationHandler.postDelayed(animationRunnable, 100);

        // start timeout countdown, stops connecting after 18 seconds.
        timeoutHandler.postDelayed(timeoutRunnable, 18000);

        // Kick off connection
        // -----------------------------------------------------------------
        connectToDevice();
        // -----------------------------------------------------------------
    }


    @Override
    protected void onDestroy() {

        // stop animation
        if(animationHandler != null) {
            animationHandler.removeCallbacks(animationRunnable);
        }

        // also when the screen ends without navigateTo or success, e.g. when the phone turns
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // LocalBroadcastManager ignores unregistering a receiver that is not registered, so
        // calling these again after navigateTo or success has already unregistered them is
        // harmless.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);

        super.onDestroy();
    }

    // Pause animation.
    @Override
    protected void onPause() {
        super.onPause();

        // stop animation.
        if(animationHandler != null) {
            // Only the animation stops on pause. The timeout keeps counting while the screen is in
            // the background.
            animationHandler.removeCallbacks(animationRunnable);
        }
    }


    // restart on resume
    @Override
    protected void onResume() {
        super.onResume();

        // start animation, once: onCreate has posted it too.
        if(animationHandler != null) {
            animationHandler.removeCallbacks(animationRunnable);
            animationHandler.post(animationRunnable);
        }
    }
}
