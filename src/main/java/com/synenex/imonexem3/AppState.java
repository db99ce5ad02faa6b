package com.synenex.imonexem3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState
{
    static ArrayList<HashMap<String, String>> resultRows;
    static ArrayList<BluetoothDevice> devices;
    static int scanState = 0;
    static int scanCount = 0;
    static int connectState = 0;
    static int writeState = 0;
    static int readState = 0;
    static int retryCount = 0;
    static int notifyCount = 0;
    static Bitmap bitmap;
    static boolean isScanning = false;
    static boolean isConnected = false;
    static BluetoothDevice device;
    static BluetoothGatt gatt;
    static GattCallback gattCallback = null;
    static String deviceName = "";
    static String deviceAddress = "";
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
    static boolean isBusy = false;
}
