package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * Stand-in for a coin-pulse unit, a device. Behind Robolectric's Bluetooth shadows it advertises its
 * name to the phone's LE scans while in range and the phone's Bluetooth is on (with it off, Android's
 * scan finds nothing), accepts a connection with the unit's service, keeps the unit's settings and
 * answers every command (0x40, length of the rest, register, data) by notification: a read register
 * gives its value(s); the register below it writes them, when the programming flag is on or a 4-byte
 * token follows; 0B ends programming.
 */
public class CoinPulseUnit extends BluetoothGattCallback {

    static final UUID SERVICE = UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5");
    static final UUID CHARACTERISTIC = UUID.fromString("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final int FLAG = 0x0A, END_PROGRAMMING = 0x0B;

    public final BluetoothDevice device;
    public boolean inRange = true;
    /**
     * Settings by the register that reads them: 0A programming flag, 0D small and large coin
     * pulses, 0F small coins to start, 11 output pulse length, 13 overpayment, 15 coin sensors,
     * 17 optical sensor.
     */
    public final Map<Integer, byte[]> settings = new HashMap<>();
    /** Commands answered so far. */
    public int commands;

    private BluetoothGattCallback phone;

    public CoinPulseUnit(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        settings.put(FLAG, new byte[]{0});
        settings.put(0x0D, new byte[]{1, 2});
        settings.put(0x0F, new byte[]{1});
        settings.put(0x11, new byte[]{50});
        settings.put(0x13, new byte[]{0});
        settings.put(0x15, new byte[]{0});
        settings.put(0x17, new byte[]{1});
    }

    public int setting(int register, int index) {
        return settings.get(register)[index] & 0xFF;
    }

    /** Advertises once to each LE scan that runs, while the phone's Bluetooth is on. */
    public void advertise() {
        if (!inRange || !BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
    }

    public void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        phone = link.getGattCallback();
        link.setGattCallback(this);
        if (!inRange) {
            // the link drops: supervision timeout
            phone.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(characteristic);
        link.notifyConnection(device.getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        phone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        phone.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        characteristic.setValue(answer(characteristic.getValue()));
        phone.onCharacteristicChanged(gatt, characteristic);
    }

    byte[] answer(byte[] command) {
        commands++;
        int register = command[2], shown = register;
        if (register == END_PROGRAMMING) {
            settings.put(FLAG, new byte[]{0});
            shown = FLAG;
        } else if (!settings.containsKey(register) && settings.containsKey(register + 1)) {
            shown = register + 1;
            int size = settings.get(shown).length, data = command[1] - 1;
            if (data >= size && (setting(FLAG, 0) == 1 || data == size + 4))
                settings.put(shown, Arrays.copyOfRange(command, 3, 3 + size));
        }
        byte[] value = settings.getOrDefault(shown, new byte[0]);
        byte[] reply = new byte[3 + value.length];
        reply[0] = 0x40;
        reply[1] = (byte) (1 + value.length);
        reply[2] = (byte) register;
        System.arraycopy(value, 0, reply, 3, value.length);
        return reply;
    }
}
