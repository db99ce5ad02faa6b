/*
 * Shows the Bluetooth required layout with a try-again button that reopens the initial screen
 * without a transition animation. It then finishes itself, so Back does not return here.
 */
package com.synenex.imonexem3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class BluetoothRequiredVC extends AppCompatActivity {

    Button tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_required_vc);

        // The button is looked up after setContentView, because findViewById returns null before
        // the layout is inflated.
        tryAgainButton = (Button) findViewById(R.id.buttonTryAgain);

        // on click go back to InitialScreenVC
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // transition
                startActivity(new Intent(getApplicationContext(), InitialScreenVC.class));
                overridePendingTransition(0, 0);

                //kill activity
                finish();
            }
        });
    }
}
