/*
 * Shows the account suspended layout and nothing else.
 */
package com.synenex.imonexem3;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AccountSuspendedVC extends AppCompatActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_suspended_vc);
	}
}
