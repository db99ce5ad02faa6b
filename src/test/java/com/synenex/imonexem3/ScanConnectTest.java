/*
 * Checks scanning and connecting. Units added to the phone advertise on every settle while in
 * range and while Bluetooth is on, and the scan screen lists them in rows with a coloured circle;
 * circle reads which drawable made a row's circle. The tests cover listing and connecting, a scan
 * that finds nothing in fifteen seconds, searching again, Bluetooth refused, a link that drops, a
 * connection that never answers, and status 133 followed by a retry.
 */
package com.synenex.imonexem3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.CoinPulseUnit;

public class ScanConnectTest extends AppTest {

    int circle(ListView list, int row) {
        // Builds the row's view from the adapter and returns the resource id that Robolectric
        // recorded for its circle's background.
        return shadowOf(list.getAdapter().getView(row, null, list).findViewById(R.id.imageViewCircle).getBackground()).getCreatedFromResId();
    }

    @Test
    public void unitsInRangeAreListedOnceByColourAndATapConnects() {
        scan(new CoinPulseUnit("I0125", "00:11:22:33:44:55"), new CoinPulseUnit("I0127", "00:11:22:33:44:57"));
        phone.pass(Duration.ofSeconds(1));
        ListView list = phone.screen().findViewById(R.id.lvButtons);
        // Each unit advertises on every settle, yet each is listed once.
        assertEquals(2, list.getCount());
        assertEquals(R.drawable.button_amber, circle(list, 0));
        assertEquals(R.drawable.button_green, circle(list, 1));

        phone.tapRow(R.id.lvButtons, 1);
        // Tapping a row stores the unit's name under key "4" and its colour word under key "5".
        assertEquals("I0127", SettingsStore.getCharValue("4", phone.app));
        assertEquals("GREEN", SettingsStore.getCharValue("5", phone.app));
        assertTrue(phone.screen() instanceof DeviceSettingsVC);
    }

    @Test
    public void noUnitInFifteenSecondsShowsTheDeniedMessage() {
        scan();
        // With no units, fifteen seconds of scanning lead to the denied screen.
        phone.pass(Duration.ofSeconds(15));
        assertTrue(phone.screen() instanceof DeniedMessageVC);
        assertEquals("Unable to locate any Clear Token devices within range.", text(R.id.lblDeniedMessage));
        phone.tap(R.id.btnBack);
        assertTrue(phone.screen() instanceof ScanForDevicesTVC);
    }

    @Test
    public void afterTheScanTheSearchButtonScansAgain() {
        scan(new CoinPulseUnit("I0123", "00:11:22:33:44:55"));
        // After fifteen seconds the scan has ended and the message offers a new search; the units
        // are then cleared, so the new scan starts with an empty list.
        phone.pass(Duration.ofSeconds(15));
        assertEquals("Search again", text(R.id.textViewMessage));
        phone.units.clear();
        phone.tap(R.id.buttonSearch);
        assertEquals("Searching for devices", text(R.id.textViewMessage));
        assertEquals(0, ((ListView) phone.screen().findViewById(R.id.lvButtons)).getCount());
    }

    @Test
    public void bluetoothRefusedOpensBluetoothRequired() {
        SettingsStore.putCharValue("3", PHONE, phone.app);
        phone.launch();
        phone.units.add(new CoinPulseUnit("I0123", "00:11:22:33:44:55"));
        phone.tap(R.id.buttonStart);
        // The enable request is held as bluetoothPrompt instead of being opened as a screen.
        assertEquals(41, phone.bluetoothPrompt.requestCode);
        // Declining cancels the prompt and leaves Bluetooth off.
        phone.answer(false);
        assertTrue(phone.screen() instanceof BluetoothRequiredVC);
        // Waiting past the fifteen-second scan time leaves BluetoothRequiredVC in place, because
        // no scan is running.
        phone.pass(Duration.ofSeconds(16));
        assertTrue(phone.screen() instanceof BluetoothRequiredVC);
        phone.tap(R.id.buttonTryAgain);
        assertTrue(phone.screen() instanceof InitialScreenVC);
        phone.tap(R.id.buttonStart);
        // Bluetooth is still off, so advertise sends nothing; the list stays empty and the timeout
        // leads to DeniedMessageVC.
        phone.pass(Duration.ofSeconds(1));
        assertEquals(0, ((ListView) phone.screen().findViewById(R.id.lvButtons)).getCount());
        phone.pass(Duration.ofSeconds(15));
        assertTrue(phone.screen() instanceof DeniedMessageVC);
    }

    @Test
    public void aLinkThatDropsWhileConnectingIsReported() {
        CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");
        scan(unit);
        // Out of range after being listed, so the unit's connect reports a disconnect with status
        // 8 at once.
        unit.inRange = false;
        phone.tapRow(R.id.lvButtons, 0);
        assertTrue(phone.screen() instanceof ConnectDeviceVC);
        assertEquals("I0123", text(R.id.textViewNumber));
        assertEquals("Disconnected", shadowOf(phone.dialog()).getTitle());
        phone.answer(true);
        // Answering the Disconnected dialog goes back to InitialScreenVC, not to the scan.
        assertTrue(phone.screen() instanceof InitialScreenVC);
    }

    @Test
    public void aUnitThatNeverAnswersTimesOutBackToTheScan() {
        CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");
        scan(unit);
        // With no interceptor the connection never completes.
        shadowOf(unit.device).setGattConnectionInterceptor(null);
        phone.tapRow(R.id.lvButtons, 0);
        // The connect screen is rebuilt while it waits; after 18 seconds exactly one Connection
        // Issue dialog has been shown.
        phone.rotate();
        phone.pass(Duration.ofSeconds(18));
        assertEquals("Connection Issue", shadowOf(phone.dialog()).getTitle());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        phone.answer(true);
        assertTrue(phone.screen() instanceof ScanForDevicesTVC);
    }

    @Test
    public void aLinkThatFailsWith133IsClosedAndTriedAgain() {
        CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");
        scan(unit);
        List<BluetoothGatt> links = new ArrayList<>();
        // The first link reports status 133 and disconnects; the second goes through the unit's
        // normal connect.
        shadowOf(unit.device).setGattConnectionInterceptor(gatt -> {
            links.add(gatt);
            if (links.size() > 1) unit.connect(gatt);
            else shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        });
        phone.tapRow(R.id.lvButtons, 0);
        assertTrue(phone.screen() instanceof DeviceSettingsVC);
        // The failed first link must be closed before the retry.
        assertTrue(shadowOf(links.get(0)).isClosed());
    }
}
