/*
 * Shows the settings of a coin unit and lets the user open a view or edit screen for each one.
 * Start-up first sends a signed HTTPS request to a web service to learn whether programming is
 * overridden, then makes sure the Bluetooth link is up and sends the first read command. Each
 * reply arrives as a "WriteSuccess" broadcast and is read from setting "15". The command field
 * says which value the reply carries; the handler shows it, stores it in AppState and sends the
 * next read, so the seven reads run strictly one after another. Write or connection failures show
 * a dialog and go back to the scan screen.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DeviceSettingsVC extends Activity
{

	RelativeLayout rootLayout;
	TextView unitNumberText;
	ProgressBar pb;
	TextView programmingModeText;
	TextView smallPulsesText;
	TextView largePulsesText;
	TextView smallCoinsStartText;
	TextView outputPulseLengthText;
	TextView overpaymentText;
	TextView coinSensorsText;
	TextView opticalSensorText;
	Button buttonSmallPulses;
	Button buttonLargePulses;
	Button buttonSmallCoinsStart;
	Button buttonOutputPulseLength;
	Button buttonOverpayment;
	Button buttonCoinSensors;
	Button buttonOpticalSensor;
	Button btnExitProgrammingMode;
	
	Button buttonRefresh;
	/**
	 * Set from the "40010A" reply; decides whether the setting buttons open edit screens or
	 * read-only screens, and which icon they show.
	 */
	Boolean programmingEnabled = false;
	/**
	 * Last command written to the device; replyReceiver switches on it to decode the reply and
	 * pick the next command, so it must be set before each sendCommand.
	 */
	String command = "";
	
	/**
	 * Checks that a Bluetooth callback and device exist, then starts the first read. If the link
	 * is already up, the read is posted after 800 ms; otherwise a connect is started and its
	 * "ConnectSuccess" broadcast sends the first command. With no callback or device it only shows
	 * an error dialog that leads back to scan.
	 */
	void ensureConnected()
	{
		if (AppState.gattCallback == null || AppState.device == null)
		{
			new AlertDialog.Builder(DeviceSettingsVC.this).setTitle("Connection Error(B0)").setMessage("Error connecting, please try again").setPositiveButton("Got it", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { navigateTo(ScanForDevicesTVC.class); } } ).setIcon(android.R.drawable.ic_dialog_alert).show();
			return;
		}

		pb.setVisibility(View.VISIBLE);

		if (AppState.isConnected)
		{
			// Start reading the settings after a short delay
			delayHandler.postDelayed(initialQueryTask, 800);
		} else
		{
			// Not connected yet, so connect first
			SettingsStore.putBooleanValue("6", true, getApplicationContext());
			AppState.gattCallback.connectToDevice(getApplicationContext());
		}
	}

	/**
	 * Receives the outcome of the programming-page request. With what 1, the override is reset to
	 * false and set true only if the reply text contains "TRUE". With what 2, the override keeps
	 * its earlier value. Either way the Bluetooth read starts next, so the web answer never holds
	 * up reading the device.
	 */
	Handler httpsHandler = new Handler()
		  {
			  @Override
			  public void handleMessage(Message msg)
			  {
					 switch (msg.what)
					 {
					 case 1:
						 	AppState.programmingOverride = false;
							String str = (String) msg.obj;
							if (str.contains("TRUE"))
									AppState.programmingOverride = true;

						ensureConnected();
						break;
					 case 2:
						ensureConnected();
						break;
					 }
			  }
		  };

		  /**
		   * Same handling as httpsHandler; requestProgrammingPage gives this one to the request
		   * task on releases before Lollipop.
		   */
		  Handler preLollipopHandler = new Handler()
		  {
			  @Override
			  public void handleMessage(Message msg)
			  {
					 switch (msg.what)
					 {
					 case 1:
						 	AppState.programmingOverride = false;
							String str = (String) msg.obj;
							if (str.contains("TRUE"))
									AppState.programmingOverride = true;

						ensureConnected();
						break;
					 case 2:
						ensureConnected();
						break;
					 }
			  }
		  };
			
		  /**
		   * Builds the service URL from the unit number stored under key "4" (trimmed) plus the
		   * signature from RequestSigner, and runs it on a SecureRequestTask whose handler goes on
		   * to ensureConnected. The https scheme is added at execute, so urlString carries none.
		   */
		  void requestProgrammingPage(String deviceNumber)
			{
				String deviceString = SettingsStore.getCharValue("4", getApplicationContext());
				deviceString = deviceString.trim();
				String signature = RequestSigner.buildSignature(getApplicationContext());
				String urlString = "www.programming-service.example/services/MoreServices.aspx?func=em3programming&device="+deviceString+signature;	

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					SecureRequestTask t = new SecureRequestTask(httpsHandler);
					t.execute("https://"+urlString);
				} else 
				{
					SecureRequestTask t = new SecureRequestTask(preLollipopHandler);
					t.execute("https://" + urlString);
				}
			}		

		/**
		 * Swaps the seven setting buttons between the edit icon and the info icon to match
		 * programmingEnabled. The exit button is shown only when programming is on and the web
		 * override is off; when programming is off it is always hidden.
		 */
		void updateButtonStyles()
		{
			if (programmingEnabled)
			{
				buttonSmallPulses.setBackgroundResource(R.drawable.editiconnew);
				buttonLargePulses.setBackgroundResource(R.drawable.editiconnew);
				buttonSmallCoinsStart.setBackgroundResource(R.drawable.editiconnew);
				buttonOutputPulseLength.setBackgroundResource(R.drawable.editiconnew);
				buttonOverpayment.setBackgroundResource(R.drawable.editiconnew);
				buttonCoinSensors.setBackgroundResource(R.drawable.editiconnew);
				buttonOpticalSensor.setBackgroundResource(R.drawable.editiconnew);
				if (!AppState.programmingOverride) 
					btnExitProgrammingMode.setVisibility(View.VISIBLE);
			} else
			{
				buttonSmallPulses.setBackgroundResource(R.drawable.infoiconwhite);
				buttonLargePulses.setBackgroundResource(R.drawable.infoiconwhite);
				buttonSmallCoinsStart.setBackgroundResource(R.drawable.infoiconwhite);
				buttonOutputPulseLength.setBackgroundResource(R.drawable.infoiconwhite);
				buttonOverpayment.setBackgroundResource(R.drawable.infoiconwhite);
				buttonCoinSensors.setBackgroundResource(R.drawable.infoiconwhite);
				buttonOpticalSensor.setBackgroundResource(R.drawable.infoiconwhite);
				btnExitProgrammingMode.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Turns a hex string into bytes and writes them. For example, "40010A" becomes 0x40, 0x01,
		 * 0x0A in the first three of ten bytes, and the other seven stay zero. The string needs an
		 * even length of at most 20 characters. The reply and failure receivers are registered
		 * just for this write, and whichever fires first removes both. When the link is down it
		 * connects instead and writes nothing; the later "ConnectSuccess" then restarts the chain
		 * at "40010A" rather than resending this command.
		 */
		void sendCommand(String commandString)
		{
			Log.i("Auditing coin count", commandString);
			byte[] command = new byte[10];
			int commandIndex = 0;
			// Convert the hex string into bytes, two characters per byte
			for (int i = 0; i < commandString.length(); i+=2)
			{
				command[commandIndex] = (byte) Integer.parseInt(commandString.substring(i,i+2), 16);
				commandIndex++;
			}
			if (AppState.isConnected)
			{
				LocalBroadcastManager.getInstance(this).registerReceiver(replyReceiver, new IntentFilter("WriteSuccess"));
	            LocalBroadcastManager.getInstance(this).registerReceiver(writeFailedReceiver, new IntentFilter("WriteFailed"));
	    		AppState.gattCallback.writeValue(command, getApplicationContext());			
			} else
			{
				SettingsStore.putBooleanValue("6", true, getApplicationContext());
				AppState.gattCallback.connectToDevice(getApplicationContext());
			}
		}
		
	/**
	 * Runs initialQueryTask on the main thread; onDestroy removes a pending task so it cannot fire
	 * after the screen is gone.
	 */
	Handler delayHandler = new Handler();
		/**
		 * First read of the chain, posted by ensureConnected when the link is already up.
		 */
		Runnable initialQueryTask = new Runnable()
		{
			@Override
			public void run() {
				command = "40010A";
				sendCommand(command);
			}
		};

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Check which request we're responding to
			if (requestCode == 41)
			{
				// Every edit screen is started with request code 41; on return, a set
				// AppState.refreshNeeded re-reads everything as if Refresh were tapped.
				if (AppState.refreshNeeded)
					buttonRefresh.callOnClick();
			}
		}
	
	/**
	 * Handles one reply per write. It removes both write receivers first so the next sendCommand
	 * can register them again, reads the reply hex from setting "15", and decodes it by the
	 * command that produced it. Values are hex pairs: reply characters 6-7 are the fourth byte and
	 * 8-9 the fifth.
	 */
	private BroadcastReceiver replyReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        	pb.setVisibility(View.INVISIBLE);
            LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(replyReceiver);
            LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(writeFailedReceiver);
            String reply = SettingsStore.getCharValue("15", getApplicationContext());
            System.out.println("tempString=" + reply);
            switch(command)
            {
            case "40010A":
            	// The last byte is 01 when programming is enabled
            	if (reply.length() == 8)
            	{
	            	// An 8-character reply is four bytes, and this takes the fourth. The web
	            	// override forces programming on whatever the device reports.
	            	String hexString = reply.substring(6,8);
	            	if (hexString.equals("01") || AppState.programmingOverride)
	            	{
	            		programmingEnabled = true;
	            		programmingModeText.setText("PROGRAMMING MODE = ENABLED");
	            	} else
	            	{
	            		programmingEnabled = false;
		            	programmingModeText.setText("PROGRAMMING MODE = DISABLED");
	            	}
	            	updateButtonStyles();
            	} else
            	{
            		// A reply of the wrong length only shows a message; the chain still goes on to
            		// the next read, here and in every later case.
            		programmingModeText.setText("Unexpected reply length");
            	}
            	// Reads follow the fixed order 0A, 0D, 0F, 11, 13, 15, 17, each one sent only from
            	// the previous reply.
            	command = "40010D";
            	sendCommand(command);
            	break;
            case "40010D":
            	// This reply carries two values. For example, last four characters "0C14" give 12
            	// pulses per small coin from "0C" and 20 per large coin from "14".
            	if (reply.length() == 10)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.smallCoinPulses = number;
            		smallPulsesText.setText("Pulses per Small Coin = " + number);
            		hexString = reply.substring(8,10);
            		number = Integer.parseInt(hexString, 16);
            		AppState.largeCoinPulses = number;
            		largePulsesText.setText("Pulses per Large Coin = " + number);
            	} else
            	{
            		smallPulsesText.setText("Unexpected reply length");
            		largePulsesText.setText("Unexpected reply length");
            	}
            	command = "40010F";
            	sendCommand(command);
            	break;
            	
            case "40010F":
            	if (reply.length() == 8)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.smallCoinsToStart = number;
            		smallCoinsStartText.setText("Small Coins to Start = " + number);
            	} else
            	{
            		smallCoinsStartText.setText("Unexpected reply length");
            	}
            	command = "400111";
            	sendCommand(command);
            	break;
            case "400111":
            	if (reply.length() == 8)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.outputPulseLength = number;
            		outputPulseLengthText.setText("Output Pulse Length = " + number);
            	} else
            	{
            		outputPulseLengthText.setText("Unexpected reply length");
            	}
            	command = "400113";
            	sendCommand(command);
            	break;
            	
            case "400113":
            	if (reply.length() == 8)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.overpaymentMode = number;
            		// Only 0 shows STORED; any other value, such as 1 or 2, shows DELETED.
            		if (number == 0)
            			overpaymentText.setText("Overpayment = STORED");
            		else
            			overpaymentText.setText("Overpayment = DELETED");
            	} else
            	{
            		overpaymentText.setText("Unexpected reply length");
            	}
            	command = "400115";
            	sendCommand(command);
            	break;
            case "400115":
            	if (reply.length() == 8)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.coinSensorsMode = number;
            		// Only 1 shows SWAPPED; 0 and every other value show NORMAL.
            		if (number == 1)
            			coinSensorsText.setText("Coin Sensors = SWAPPED");
            		else
            			coinSensorsText.setText("Coin Sensors = NORMAL");
            	} else
            	{
            		coinSensorsText.setText("Unexpected reply length");
            	}
            	command = "400117";
            	sendCommand(command);
            	break;

            case "400117":
            	if (reply.length() == 8)
            	{
            		String hexString = reply.substring(6,8);
            		int number = Integer.parseInt(hexString, 16);
            		AppState.opticalSensorMode = number;
            		// Only 1 counts as enabled; any other value shows DISABLED.
            		if (number == 1)
            			opticalSensorText.setText("Optical Sensor = ENABLED");
            		else
            			opticalSensorText.setText("Optical Sensor = DISABLED");
            	} else
            	{
            		opticalSensorText.setText("Unexpected reply length");
            	}
            	// Last read: the chain ends here and Refresh is offered again. The progress bar
            	// was already hidden at the top of this reply.
            	buttonRefresh.setVisibility(View.VISIBLE);
            	break;
            // Reply to the exit-programming command: hides the controls and re-reads every setting
            // from "40010A", so the screen shows the mode the device now reports.
            case "40010B":
            	btnExitProgrammingMode.setVisibility(View.INVISIBLE);
            	buttonRefresh.setVisibility(View.INVISIBLE);
            	pb.setVisibility(View.VISIBLE);
            	programmingModeText.setText("READING DEVICE, PLEASE WAIT...");
            	ensureConnected();
            	break;
            	
            // A reply while command holds anything else, such as its empty start value, ends the
            // screen and returns to scan.
            default:
    	        navigateTo(ScanForDevicesTVC.class);            	
            }
        }
    };

    /**
     * Fires instead of replyReceiver when a write fails. It drops both write receivers and, once
     * the dialog is dismissed, sends the user back to scan.
     */
    private BroadcastReceiver writeFailedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(replyReceiver);
            LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(writeFailedReceiver);

            new AlertDialog.Builder(DeviceSettingsVC.this).setTitle("Write Failed").setMessage("Write CT string failed... returning back to scan").setPositiveButton("Got it", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { navigateTo(ScanForDevicesTVC.class); } } ).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    };

	   /**
	    * Registered for the screen's whole life, so every successful connect, including reconnects
	    * started by sendCommand, begins the reads from the first command.
	    */
	   private BroadcastReceiver connectSuccessReceiver = new BroadcastReceiver()
	    {

	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            command = "40010A";
	        	sendCommand(command);
	        }
	    };
	    
	    
	    /**
	     * Shown on any connect failure or disconnect broadcast while this screen listens; closing
	     * the dialog returns to scan.
	     */
	    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver()
	    {

	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            new AlertDialog.Builder(DeviceSettingsVC.this).setTitle("Disconnected").setMessage("Disconnected from device, please try again").setPositiveButton("Got it", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { navigateTo(ScanForDevicesTVC.class); } } ).setIcon(android.R.drawable.ic_dialog_alert).show();
	        }
	    };

	    /**
	     * Leaves this screen for cls. It drops the Bluetooth link, removes the connect receivers,
	     * opens the target with no transition animation and finishes this activity. The write
	     * receivers are removed later in onDestroy.
	     */
	    void navigateTo(Class<?> cls)
	    {
	    	if (AppState.gattCallback != null)
	    	{
	    		AppState.gattCallback.disconnect();	
	    	}
	    	LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(connectFailedReceiver);
	        LocalBroadcastManager.getInstance(DeviceSettingsVC.this).unregisterReceiver(connectSuccessReceiver);
	    	
	        startActivity(new Intent(getApplicationContext(), cls));
	        overridePendingTransition(0,0);
	        finish();
	    }

	    /**
	     * Back always disconnects and returns to scan, instead of going to whatever screen came
	     * before.
	     */
	    @Override
	    public void onBackPressed()
	    {
	        navigateTo(ScanForDevicesTVC.class);
	    }	

	    @Override
	    protected void onDestroy()
	    {
	    	// also when the screen ends without navigateTo, e.g. when the phone turns
	    	delayHandler.removeCallbacks(initialQueryTask);
	    	// LocalBroadcastManager ignores a receiver that is not registered, so all four can be
	    	// removed here whatever point the reads reached.
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(connectFailedReceiver);
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectSuccessReceiver);
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(replyReceiver);
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(writeFailedReceiver);
	        super.onDestroy();
	    }
	    
	/**
	 * Builds the screen and wires the buttons, then starts the whole read flow with the
	 * programming-page request at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_settings_vc);
		
		rootLayout = (RelativeLayout)findViewById(R.id.activity_device_settings_vc);
        String accentColor = SettingsStore.getCharValue("5", getApplicationContext());
        // The background follows the accent name stored under key "5"; an unknown name falls back
        // to the same blue as BLUE.
        switch (accentColor)
        {
            case "RED":
            	rootLayout.setBackgroundColor(Color.parseColor("#f44336"));
                break;
            case "GREEN":
            	rootLayout.setBackgroundColor(Color.parseColor("#4caf50"));
                break;
            case "BLUE":
            	rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
            case "AMBER":
            	rootLayout.setBackgroundColor(Color.parseColor("#cc9900"));
                break;
            case "PURPLE":
            	rootLayout.setBackgroundColor(Color.parseColor("#673ab7"));
                break;
            default:
            	rootLayout.setBackgroundColor(Color.parseColor("#03a9f4"));
                break;
        }
		// Key "6" is cleared on entry; ensureConnected and sendCommand set it to true just before
		// they start a connect.
		SettingsStore.putBooleanValue("6", false, getApplicationContext());

		unitNumberText = (TextView)findViewById(R.id.lblUnitNumber);
		unitNumberText.setText(SettingsStore.getCharValue("4", getApplicationContext()));
		
		programmingModeText = (TextView)findViewById(R.id.lblReadProgrammingMode);
		programmingModeText.setText("READING DEVICE, PLEASE WAIT...");

		smallPulsesText = (TextView)findViewById(R.id.lblSmallPulses);		
		largePulsesText = (TextView)findViewById(R.id.lblLargePulses);
		smallCoinsStartText = (TextView)findViewById(R.id.lblSmallCoinsStart);
		outputPulseLengthText = (TextView)findViewById(R.id.lblOutputPulseLength);
		overpaymentText = (TextView)findViewById(R.id.lblOverPayment);
		coinSensorsText = (TextView)findViewById(R.id.lblCoinSensors);
		opticalSensorText = (TextView)findViewById(R.id.lblOpticalSensor);
		
		pb = (ProgressBar)findViewById(R.id.pb);
		
		// The connect receivers are registered before the first request so a connect started by
		// ensureConnected is not missed; navigateTo and onDestroy remove them.
		LocalBroadcastManager.getInstance(this).registerReceiver(connectSuccessReceiver, new IntentFilter("ConnectSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectFailedReceiver, new IntentFilter("ConnectFailed"));
        
        buttonSmallPulses = (Button)findViewById(R.id.buttonSmallPulses);
        // Every setting button follows one rule. With programming on, it opens the edit screen
        // with request code 41 so onActivityResult can refresh; otherwise it opens a read-only
        // screen with no result.
        buttonSmallPulses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                {
                	startActivityForResult(new Intent(getApplicationContext(), EditPulsesSmallVC.class), 41);
                } else
                	startActivity(new Intent(getApplicationContext(), SmallCoinPulseVC.class));
                overridePendingTransition(0,0);
            }
        });

        buttonLargePulses = (Button)findViewById(R.id.buttonLargePulses);
        buttonLargePulses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                {
                	startActivityForResult(new Intent(getApplicationContext(), EditPulsesLargeVC.class), 41);
                } else
                	startActivity(new Intent(getApplicationContext(), LargeCoinPulseVC.class));
    
                overridePendingTransition(0,0);
            }
        });

        buttonSmallCoinsStart = (Button)findViewById(R.id.buttonSmallCoinsStart);
        buttonSmallCoinsStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                	startActivityForResult(new Intent(getApplicationContext(), EditSmallCoinsStartVC.class), 41);
                else
                	startActivity(new Intent(getApplicationContext(), SmallCoinStartVC.class));
                overridePendingTransition(0,0);
            }
        });

        buttonOutputPulseLength = (Button)findViewById(R.id.buttonOutputPulseLength);
        buttonOutputPulseLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                	startActivityForResult(new Intent(getApplicationContext(), EditOutputPulseLengthVC.class), 41);
                else
                	startActivity(new Intent(getApplicationContext(), OutputPulseVC.class));
                overridePendingTransition(0,0);
                
            }
        });

        buttonOverpayment = (Button)findViewById(R.id.buttonOverpayment);
        buttonOverpayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                	startActivityForResult(new Intent(getApplicationContext(), EditOverpaymentVC.class), 41);
                else
                	startActivity(new Intent(getApplicationContext(), OverpaymentVC.class));
                overridePendingTransition(0,0);
            }
        });

        buttonCoinSensors = (Button)findViewById(R.id.buttonCoinSensors);
        buttonCoinSensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                	startActivityForResult(new Intent(getApplicationContext(), EditCoinSensorsVC.class), 41);
                else
                	startActivity(new Intent(getApplicationContext(), CoinSensorsVC.class));
                overridePendingTransition(0,0);
            }
        });

        buttonOpticalSensor = (Button)findViewById(R.id.buttonOpticalSensor);
        buttonOpticalSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (programmingEnabled)
                	startActivityForResult(new Intent(getApplicationContext(), EditOpticalSensorVC.class), 41);
                else
                	startActivity(new Intent(getApplicationContext(), OpticalSensorVC.class));
                overridePendingTransition(0,0);
            }
        });
        
        btnExitProgrammingMode = (Button)findViewById(R.id.btnExitProgrammingMode);
        // Stays hidden until the programming read shows it through updateButtonStyles.
        btnExitProgrammingMode.setVisibility(View.INVISIBLE);
        btnExitProgrammingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	buttonRefresh.setVisibility(View.INVISIBLE);
            	pb.setVisibility(View.VISIBLE);
            	btnExitProgrammingMode.setVisibility(View.INVISIBLE);
            	// The reply to this command is handled by the "40010B" case, which restarts the
            	// reads.
            	command = "40010B";
            	sendCommand(command);
            }
        });
        
        buttonRefresh = (Button)findViewById(R.id.buttonRefresh);
        // Stays hidden until the last read in the chain shows it.
        buttonRefresh.setVisibility(View.INVISIBLE);
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Refresh repeats the full start-up, web override check included, not only the
            	// Bluetooth reads.
            	buttonRefresh.setVisibility(View.INVISIBLE);
            	pb.setVisibility(View.VISIBLE);
            	programmingModeText.setText("READING DEVICE, PLEASE WAIT...");
            	requestProgrammingPage(SettingsStore.getCharValue("4", getApplicationContext()));
            }
        });
        // The first read starts only after this web request returns, through the handler and
        // ensureConnected.
        requestProgrammingPage(SettingsStore.getCharValue("4", getApplicationContext()));
	}
}
