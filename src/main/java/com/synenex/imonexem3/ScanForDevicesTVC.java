/*
 * Runs the device search screen: it starts a BLE scan through the shared GattCallback, shows a
 * spinning radar and lists each found device as a coloured circle labelled with its name. Names
 * arrive through the "found_device" local broadcast and are appended to devices, the adapter's
 * list, in the same order GattCallback fills AppState.devices, so a tapped row's position indexes
 * both lists. A 15-second timeout stops the scan and, if nothing was found, moves to
 * DeniedMessageVC. Tapping a row stores the name and a colour name in SettingsStore, sets
 * AppState.device and opens ConnectDeviceVC.
 */
package com.synenex.imonexem3;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanForDevicesTVC extends AppCompatActivity {

    ListView listView;
    SimpleAdapter adapter;

    ImageView radarForeground;
    ImageView radarBackground;
    ObjectAnimator radarAnimator;
    TextView messageView;
    ImageButton searchButton;
    Typeface font;

    /**
     * Backs the SimpleAdapter; each map holds only "ctNumber", the advertised device name.
     */
    List<HashMap<String,String>> devices;

    /**
     * Set by the first row tap and never reset while the screen lives, so further taps during the
     * switch to ConnectDeviceVC do nothing.
     */
    boolean itemClicked = false;
    int screenWidth;
    int screenHeight;

    Handler handler = new Handler();

    /**
     * Posted for 15000 ms by searchForDevices and removed on a row tap or in onDestroy; it does
     * nothing while the shared GattCallback is null.
     */
    Runnable scanTimeout = new Runnable() {

        @Override
        public void run() {

            if (AppState.gattCallback != null) {
                Log.i("ScanForDevices", "Runnable triggered");
                AppState.gattCallback.stopScan();
                stopRadar();

                // With an empty list the user is sent to the denial screen, with its message
                // stored under settings key "13"; with any results the list stays and the search
                // button returns.
                if(devices.size() == 0) {
                    SettingsStore.putCharValue("13", "Unable to locate any Clear Token devices within range.", getApplicationContext());
                    startActivity(new Intent(getApplicationContext(), DeniedMessageVC.class));
                    overridePendingTransition(0,0);
                    finish();
                }
            }
        }
    };

    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 2:{
                    Toast.makeText(getApplicationContext(), "Unable to update settings - internet connection issue.", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    };

    /**
     * Adds every broadcast name without checking, because GattCallback already drops names it has
     * listed in AppState.resultRows.
     */
    private BroadcastReceiver foundDeviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            HashMap<String, String> entry = new HashMap<>();
            entry.put("ctNumber", message);
            devices.add(entry);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The animator is built once and reused, so target only matters on the first call. ofFloat
     * with one value turns from the current rotation to 360 degrees, one turn every 1250 ms,
     * repeating until stopRadar ends it.
     */
    void startRadar(ImageView target) {

        radarBackground.setVisibility(View.VISIBLE);
        radarForeground.setVisibility(View.VISIBLE);
        messageView.setText("Searching for devices");
        searchButton.setVisibility(View.INVISIBLE);

        if(radarAnimator == null) {

            radarAnimator = ObjectAnimator.ofFloat(target, "rotation", 360);
            radarAnimator.setInterpolator(new LinearInterpolator());
            radarAnimator.setRepeatCount(Animation.INFINITE);
            radarAnimator.setDuration(1250);
        }

        radarAnimator.start();
        Log.i("ScanForDevices", "Radar Started");
    }

    void searchForDevices() {

        Log.i("ScanForDevices", "Entering searchForDevices()");
        // Fresh lists replace the shared ones and the screen list is emptied, so positions in both
        // start from zero together for the new scan.
        AppState.resultRows = new ArrayList<>();
        AppState.devices = new ArrayList<>();
        devices.clear();
        adapter.notifyDataSetChanged();

        // The first search creates GattCallback, whose constructor starts the scan or asks for
        // Bluetooth to be enabled; later searches only restart the scan.
        if(AppState.gattCallback == null)
            AppState.gattCallback = new GattCallback(getApplicationContext(), this);
        else
            AppState.gattCallback.startScan();

        startRadar(radarForeground);
        
        // The timeout is posted even while the enable prompt is showing, so the 15 s count starts
        // here, not when the scan actually begins.
        handler.postDelayed(scanTimeout, 15000);
    }

    void stopRadar() {
        radarBackground.setVisibility(View.INVISIBLE);
        radarForeground.setVisibility(View.INVISIBLE);
        messageView.setText("Search again");
        searchButton.setVisibility(View.VISIBLE);
        // end() jumps the rotation to its final value and stops the repeats.
        if(radarAnimator != null)
            radarAnimator.end();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 41 matches the request code GattCallback sends with the enable-Bluetooth intent; a
        // refusal leads to BluetoothRequiredVC and closes this screen.
        if(requestCode == 41) {
            if(resultCode == RESULT_OK) {
                searchForDevices();
            }
            else {
                startActivity(new Intent(getApplicationContext(), BluetoothRequiredVC.class));
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_for_devices_tvc);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        SettingsStore.getBooleanValue("6", getApplicationContext());
        // Clears the connection and response values in AppState before any new scan starts.
        AppState.token = "";
        AppState.isReady = false;
        AppState.isConnected = false;
        AppState.lastStatus = 0;
        AppState.packetLength = 0;
        AppState.rawData = "";
        AppState.responseText = "";
        AppState.bitmap = null;
        itemClicked = false;

        // resultRows and devices are always assigned together, so a non-null resultRows is taken
        // to mean devices is set too.
        if (AppState.resultRows != null) {
            AppState.resultRows.clear();
            AppState.devices.clear();
        } else {
            AppState.resultRows = new ArrayList<>();
            AppState.devices = new ArrayList<>();
        }

        // Registered before searchForDevices runs at the end of onCreate, so no "found_device"
        // broadcast from the new scan arrives unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(foundDeviceReceiver, new IntentFilter("found_device"));

        font = Typeface.createFromAsset(getAssets(), "fonts/rimouskisb.ttf");
        radarForeground = (ImageView) findViewById(R.id.imageViewRadarFG);
        radarBackground = (ImageView) findViewById(R.id.imageViewRadarBG);
        messageView = (TextView) findViewById(R.id.textViewMessage);
        messageView.setTypeface(font);
        searchButton = (ImageButton) findViewById(R.id.buttonSearch);
        searchButton.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.lvButtons);
        // The name is bound to both the text view and the circle image, so the ViewBinder below is
        // called for each.
        String[] from = {"ctNumber", "ctNumber"};
        devices = new ArrayList<>();
        adapter = new SimpleAdapter(this, devices, R.layout.row_layout_circles, from, new int[]{R.id.tvNumber, R.id.imageViewCircle});
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {

                int resource;

                // The colour comes from the fifth character of a five-character name: "I1237"
                // gives "7" and green. Any other length, or a non-digit fifth character, also
                // gives green.
                if (data.toString().trim().length() == 5) {

                    switch (data.toString().substring(4)) {
                        case "0":
                        case "5":
                            resource = R.drawable.button_amber;
                            break;
                        case "1":
                        case "6":
                            resource = R.drawable.button_purple;
                            break;
                        case "2":
                        case "7":
                            resource = R.drawable.button_green;
                            break;
                        case "3":
                        case "8":
                            resource = R.drawable.button_blue;
                            break;
                        case "4":
                        case "9":
                            resource = R.drawable.button_red;
                            break;
                        default:
                            resource = R.drawable.button_green;
                            break;
                    }

                } else {
                    resource = R.drawable.button_green;
                }

                // findViewById on a view returns the view itself when its id matches, so this is
                // true only for the circle image.
                if (view.equals(view.findViewById(R.id.imageViewCircle))) {
                    view.findViewById(R.id.imageViewCircle).setBackgroundResource(resource);
                }

                // Let the adapter bind the value as well
                return false;
            }
        };
        adapter.setViewBinder(viewBinder);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!itemClicked) {
                    itemClicked = true;
                    // The scan and timeout are stopped first so that the timeout cannot fire after
                    // the choice and send the user to the denial screen.
                    AppState.gattCallback.stopScan();
                    handler.removeCallbacks(scanTimeout);
                    stopRadar();

                    HashMap<String, String> deviceDetailsMap = devices.get(position);
                    String deviceButton = deviceDetailsMap.get("ctNumber");

                    SettingsStore.putCharValue("4", deviceButton, getApplicationContext());    // Selected Clear Token
                    // Correct only because AppState.devices and devices were filled in the same
                    // order.
                    AppState.device = AppState.devices.get(position); // This is the BLE device reference

                    // Uses the same digit mapping as the circle colour and stores a colour name
                    // under settings key "5" for later screens. A non-digit fifth character stores
                    // "BLUE", and names of any other length leave key "5" as it was.
                    if (deviceButton.trim().length() == 5) {

                        switch (deviceButton.substring(4)) {
                            case "0":
                            case "5":
                                SettingsStore.putCharValue("5", "AMBER", getApplicationContext());
                                break;
                            case "1":
                            case "6":
                                SettingsStore.putCharValue("5", "PURPLE", getApplicationContext());
                                break;
                            case "2":
                            case "7":
                                SettingsStore.putCharValue("5", "GREEN", getApplicationContext());
                                break;
                            case "3":
                            case "8":
                                SettingsStore.putCharValue("5", "BLUE", getApplicationContext());
                                break;
                            case "4":
                            case "9":
                                SettingsStore.putCharValue("5", "RED", getApplicationContext());
                                break;
                            default:
                                SettingsStore.putCharValue("5", "BLUE", getApplicationContext());
                                break;
                        }
                    }

                    startActivity(new Intent(getApplicationContext(), ConnectDeviceVC.class));
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
        });

        searchButton.setVisibility(View.INVISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForDevices();
            }
        });

        searchForDevices();
    }

    @Override
    protected void onDestroy() {
        // A scan still running ends with the screen, as its timeout would have ended it.
        handler.removeCallbacks(scanTimeout);
        // The null check covers a screen destroyed before any search created the shared callback.
        if (AppState.gattCallback != null)
            AppState.gattCallback.stopScan();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(foundDeviceReceiver);
        super.onDestroy();
    }
}
