/*
 * Finds nearby BLE peripherals and sends bytes to the connected one, while the GATT events
 * themselves are handled by GattCallbackProvider. The constructor registers the instance in
 * AppState.gattCallback, then either starts a scan or asks the activity to turn Bluetooth on. Scan
 * hits whose name starts with "I" are appended to AppState.resultRows and AppState.devices in the
 * same order and announced by a "found_device" local broadcast. connectToDevice opens a link to
 * AppState.device; writeValue and disconnect work on AppState.gatt, which the provider sets once
 * the link is up. Write failures go out as "WriteFailed" broadcasts.
 */
package com.synenex.imonexem3;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class GattCallback {

    /**
     * Reassigned to a fresh map for every accepted scan result, so a map already stored in
     * AppState.resultRows is not changed by later results.
     */
    HashMap<String, String> deviceEntry;
    BluetoothAdapter bluetoothAdapter;
    Activity activity;

    /**
     * AppState.gattCallback is set before the Bluetooth check, so when the enable request returns
     * to ScanForDevicesTVC.onActivityResult, its searchForDevices call finds this instance and
     * calls startScan instead of building another.
     */
    GattCallback(Context c, Activity a) {

        this.activity = a;
        BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        AppState.gattCallback = this;
        Log.i("BLEManager", "Constructor");

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 41 is the request code that ScanForDevicesTVC.onActivityResult checks; RESULT_OK
            // there starts the scan.
            a.startActivityForResult(enableBluetoothIntent, 41);
        }
        else {
            startScan();
        }
    }

    void startScan() {

        // Only devices advertising this service are reported; writeValue looks up the same service
        // UUID after connecting.
        UUID[] manualServiceUUIDs = {UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5")};
        bluetoothAdapter.startLeScan(manualServiceUUIDs, leScanCallback);
        Log.i("BLEManager", "startLeScan invoked");
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(BluetoothDevice rDevice, int rssi, byte[] scanRecord) {

            Log.i("onLeScan", rDevice.toString());
            Log.i("onLeScan", "" + rDevice.getName());

            // HashMap equality compares contents, so a repeat report from a device whose name is
            // already listed finds an equal map and is skipped. The two AppState lists grow
            // together, so one list position picks both the name and its BluetoothDevice.
            if (rDevice.getName() != null && rDevice.getName().startsWith("I")) {
                deviceEntry = new HashMap<>();
                deviceEntry.put("ctNumber", rDevice.getName());

                if (!AppState.resultRows.contains(deviceEntry)) {
                    AppState.resultRows.add(deviceEntry);
                    AppState.devices.add(rDevice);

                    Intent i = new Intent("found_device");
                    i.putExtra("message", rDevice.getName());
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
                }
            }
        }
    };

    void connectToDevice(Context c) {
        Log.i("BLEManager", "connectToDevice()");
        // autoConnect is false, so the platform makes one direct attempt; a fresh
        // GattCallbackProvider carries the context its broadcasts use.
        AppState.device.connectGatt(c, false, (new GattCallbackProvider(c)).gattCallback);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a connected, discovered client in AppState.gatt. Each lookup failure sends
     * "WriteFailed" with its reason and returns. An accepted write sends nothing here; success is
     * reported when the device answers through onCharacteristicChanged.
     */
    void writeValue(byte[] data, Context context) {

        BluetoothGattService rService;
        BluetoothGattCharacteristic rCharacteristic;

        rService = AppState.gatt.getService(UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5"));//RX_SERVICE_UUID
        if (rService == null) {
            Intent i = new Intent("WriteFailed");
            i.putExtra("message", "Service is null");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            return;
        }
        rCharacteristic = rService.getCharacteristic(UUID.fromString("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C"));//RX_CHAR_UUID
        if (rCharacteristic == null) {
            Intent i = new Intent("WriteFailed");
            i.putExtra("message", "Characteristic is null");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            return;
        }
        rCharacteristic.setValue(data);

        try {
            Thread.sleep(200);
            // writeCharacteristic returning false means the request was not queued; the thread is
            // held for 200 ms on each side of it.
            boolean writeResult = AppState.gatt.writeCharacteristic(rCharacteristic);
            Thread.sleep(200);

            if (!writeResult) {
                Intent i = new Intent("WriteFailed");
                i.putExtra("message", "FAILED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void stopScan() {

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("BLEManager", "stopScanning");
        }
    }

    void disconnect() {

        Log.i("BLEManager", "connectToDevice()");

        if(AppState.gatt != null) {
            AppState.gatt.disconnect();
            AppState.gatt.close();
            // Cleared so that a second disconnect call skips the block instead of closing the same
            // client again.
            AppState.gatt = null;
        }
    }
}
