/*
 * Shown after a failed network request; its only action, Try Again, restarts the flow at
 * InitialScreenVC and finishes this screen so it does not stay on the back stack.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InternetIssueVC extends Activity {

    Button tryAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_issue_vc);

        tryAgainButton = (Button) findViewById(R.id.buttonTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), InitialScreenVC.class));
                overridePendingTransition(0,0);
                finish();
            }
        });
    }
}
