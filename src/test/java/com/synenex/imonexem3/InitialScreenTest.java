/*
 * Checks the launch screen. Start goes to PhoneNumberVC until key "3" holds a verified number and
 * to ScanForDevicesTVC once it does; without the Bluetooth LE feature, a Not Supported dialog
 * appears and answering it finishes the screen.
 */
package com.synenex.imonexem3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;

public class InitialScreenTest extends AppTest {

    @Test
    public void startAsksForThePhoneNumberUntilOneIsVerified() {
        phone.launch();
        phone.tap(R.id.buttonStart);
        assertTrue(phone.screen() instanceof PhoneNumberVC);
    }

    @Test
    public void startScansWithAVerifiedPhone() {
        SettingsStore.putCharValue("3", PHONE, phone.app);
        phone.launch();
        phone.tap(R.id.buttonStart);
        assertTrue(phone.screen() instanceof ScanForDevicesTVC);
    }

    @Test
    public void withoutBluetoothLeTheAppSaysNotSupportedAndCloses() {
        // Phone's constructor turns the feature on, so it is turned off here before launch.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        phone.launch();
        assertEquals("Not Supported", shadowOf(phone.dialog()).getTitle());
        phone.answer(true);
        assertTrue(phone.screen().isFinishing());
    }
}
