/*
 * Receives the GATT events for a link opened to AppState.device and turns them into local
 * broadcasts for the screens. A connect stores the client in AppState.gatt and starts service
 * discovery. Discovery then enables notifications and writes the notify descriptor of one
 * characteristic, and only a successful descriptor write sets AppState.isConnected and sends
 * "ConnectSuccess". Incoming notifications are stored as hex under settings key "15" and confirmed
 * with "WriteSuccess". A disconnect with status 133 closes the client and reconnects with a new
 * provider; other disconnects clear AppState.isConnected.
 */
package com.synenex.imonexem3;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class GattCallbackProvider{

    /**
     * Used by every broadcast and settings write in the callbacks, so it has to stay valid for as
     * long as the connection lasts.
     */
    Context context;

    GattCallbackProvider(Context c) {
        context = c;
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            if(data == null) {
                Intent i = new Intent("WriteFailed");
                i.putExtra("message", "FAILED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
            else {
                // Two upper-case hex digits per byte: bytes {0x0A, -1} give "0AFF", because %X on
                // a negative Byte adds 256 first.
                StringBuilder sb = new StringBuilder();
                for (byte b : data)
                    sb.append(String.format("%02X", b));

                System.out.println(sb.toString());
                SettingsStore.putCharValue("15", sb.toString(), context);

                Intent i = new Intent("WriteSuccess");
                i.putExtra("message", "SUCCESS");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // We have connected
                AppState.gatt = gatt;
                Log.i("mGattCallback", "STATE_CONNECTED");
                // discoverServices is called inside the log message, so deleting this log line
                // would also stop discovery, and onServicesDiscovered would never run.
                Log.i("mGattCallback", "Attempting to start service discovery:" + AppState.gatt.discoverServices());
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // We have disconnected
                if (status == 133) {
                    gatt.close(); // the failed link's client, before a new one
                    AppState.device.connectGatt(context, false, (new GattCallbackProvider(context)).gattCallback);
                } else {
                // We may have disconnected after a failed connection attempt
                    AppState.isConnected = false;
                    Log.i("mGattCallback", "STATE_DISCONNECTED");
                    // A clean disconnect with GATT_SUCCESS only clears the flag; any other status
                    // also tells the screens that the connection failed.
                    if(status != BluetoothGatt.GATT_SUCCESS) {
                        Intent i = new Intent("ConnectFailed");
                        i.putExtra("message", "DISCONNECTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    }
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : gatt.getServices()) {

                    for (BluetoothGattCharacteristic ch : gattService.getCharacteristics()) {

                        String chUUID = ch.getUuid().toString().toUpperCase();

                        // Local notification delivery is turned on for every characteristic found,
                        // but only the one matched below gets the descriptor write that asks the
                        // peripheral to send.
                        gatt.setCharacteristicNotification(ch, true);
                        if(chUUID.equals("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C")) {
                            int j = 0;
                            for(BluetoothGattDescriptor descriptor : ch.getDescriptors()) {

                                // j limits the write to the first descriptor of the matched
                                // characteristic; any later descriptors are skipped.
                                if(j == 0) {

                                    if(descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        // writeDescriptor returning true only means the write was
                                        // queued, and that is taken as ready. If the
                                        // characteristic has no descriptors or either call fails,
                                        // no broadcast is sent at all.
                                        if(gatt.writeDescriptor(descriptor)) {
                                            // write success
                                            AppState.isConnected = true;
                                            Log.i("onServicesDiscovered", "All steps completed");
                                            Intent i = new Intent("ConnectSuccess");
                                            i.putExtra("message", "CONNECTED");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                        }
                                    }
                                    j = 1;
                                }
                            }
                        }
                    }
                }
            }
            else {
                Log.i("onServicesDiscovered", "NOT GATT_SUCCESS");

                // Failed discovery is reported with the same action and message as a failed
                // disconnect.
                Intent i = new Intent("ConnectFailed");
                i.putExtra("message", "DISCONNECTED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
    };
}
