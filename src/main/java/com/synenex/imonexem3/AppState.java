/*
 * Holds process-wide state as static fields with no synchronization, so any class in the package
 * can read or overwrite a value from any thread. Nothing here resets the fields, so each value
 * lasts until it is reassigned or the process ends.
 */
package com.synenex.imonexem3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState
{
    /**
     * The list and object fields start as null until assigned elsewhere, so readers must check for
     * null before use.
     */
    static ArrayList<HashMap<String, String>> resultRows;
    static ArrayList<BluetoothDevice> devices;
    static int smallCoinPulses = 0;
    static int largeCoinPulses = 0;
    static int smallCoinsToStart = 0;
    static int outputPulseLength = 0;
    static int overpaymentMode = 0;
    static int coinSensorsMode = 0;
    static int opticalSensorMode = 0;
    static Bitmap bitmap;
    static boolean programmingOverride = false;
    static boolean refreshNeeded = false;
    static BluetoothDevice device;
    static BluetoothGatt gatt;
    static GattCallback gattCallback = null;
    static String deviceName = "";
    static String token = "";
    static String serviceUuid = "";
    static int lastStatus = 0;
    static String rawData = "";
    static String responseText = "";
    static String errorText = "";
    static int packetIndex = 0;
    static int packetLength = 0;
    static String sessionId = "";
    static String sessionKey = "";
    static boolean isReady = false;
    static boolean isConnected = false;
}
