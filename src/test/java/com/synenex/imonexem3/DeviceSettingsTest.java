/*
 * Checks the settings screen reached through openSettings. Each test seeds registers in the unit's
 * settings map before connecting, then checks the labels the screen builds from the unit's
 * replies; for example, 0x0D seeded as {3, 4} shows as 3 small and 4 large pulses. The tests cover
 * the programming flag at 0x0A against the Services override, leaving programming, Refresh, a
 * reply of the wrong length and a write the link refuses.
 */
package com.synenex.imonexem3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import java.time.Duration;

import standin.CoinPulseUnit;
import standin.Services;

public class DeviceSettingsTest extends AppTest {

    CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");

    @Test
    public void everyValueOfTheUnitShowsAndInfoScreensOpenWhenProgrammingIsOff() {
        unit.settings.put(0x0D, new byte[]{3, 4});
        unit.settings.put(0x0F, new byte[]{5});
        unit.settings.put(0x11, new byte[]{60});
        unit.settings.put(0x13, new byte[]{1});
        unit.settings.put(0x15, new byte[]{1});
        unit.settings.put(0x17, new byte[]{0});
        openSettings(unit);
        // The unit counts every command it answers; seven are expected once the screen's first
        // read is done.
        assertEquals(7, unit.commands);
        assertEquals("PROGRAMMING MODE = DISABLED", text(R.id.lblReadProgrammingMode));
        assertEquals("Pulses per Small Coin = 3", text(R.id.lblSmallPulses));
        assertEquals("Pulses per Large Coin = 4", text(R.id.lblLargePulses));
        assertEquals("Small Coins to Start = 5", text(R.id.lblSmallCoinsStart));
        assertEquals("Output Pulse Length = 60", text(R.id.lblOutputPulseLength));
        // Register 0x13 at 1 shows DELETED, 0x15 at 1 shows SWAPPED and 0x17 at 0 shows DISABLED.
        assertEquals("Overpayment = DELETED", text(R.id.lblOverPayment));
        assertEquals("Coin Sensors = SWAPPED", text(R.id.lblCoinSensors));
        assertEquals("Optical Sensor = DISABLED", text(R.id.lblOpticalSensor));

        // With the flag off, this button opens OverpaymentVC rather than the EditOverpaymentVC
        // that the edit tests reach.
        phone.tap(R.id.buttonOverpayment);
        assertTrue(phone.screen() instanceof OverpaymentVC);
        assertEquals("I0123", text(R.id.lblUnitNumber));
    }

    @Test
    public void theUnitsProgrammingFlagEnablesEditingAndTheExitButton() {
        // Register 0x0A is the unit's programming flag; 1 turns it on.
        unit.settings.put(0x0A, new byte[]{1});
        openSettings(unit);
        assertEquals("PROGRAMMING MODE = ENABLED", text(R.id.lblReadProgrammingMode));
        assertEquals(View.VISIBLE, phone.screen().findViewById(R.id.btnExitProgrammingMode).getVisibility());
        phone.tap(R.id.buttonSmallPulses);
        assertTrue(phone.screen() instanceof EditPulsesSmallVC);
    }

    @Test
    public void theServicesOverrideEnablesEditingWithoutTheExitButton() {
        // The override is keyed by the unit's name and leaves the flag at 0. Editing still shows
        // as enabled, but the exit button stays hidden.
        Services.override.add("I0123");
        openSettings(unit);
        assertEquals("PROGRAMMING MODE = ENABLED", text(R.id.lblReadProgrammingMode));
        assertEquals(View.INVISIBLE, phone.screen().findViewById(R.id.btnExitProgrammingMode).getVisibility());
    }

    @Test
    public void exitingProgrammingEndsItOnTheUnitAndReadsAgain() {
        unit.settings.put(0x0A, new byte[]{1});
        openSettings(unit);
        phone.tap(R.id.btnExitProgrammingMode);
        phone.pass(Duration.ofSeconds(2));
        // The unit clears 0x0A only when it gets the end-programming command, so a 0 here shows
        // the app sent it.
        assertEquals(0, unit.setting(0x0A, 0));
        assertEquals("PROGRAMMING MODE = DISABLED", text(R.id.lblReadProgrammingMode));
    }

    @Test
    public void refreshShowsAValueChangedOnTheUnit() {
        openSettings(unit);
        // The value is changed only after the first read, so 99 can appear only through a new read
        // started by Refresh.
        unit.settings.put(0x11, new byte[]{99});
        phone.tap(R.id.buttonRefresh);
        phone.pass(Duration.ofSeconds(2));
        assertEquals("Output Pulse Length = 99", text(R.id.lblOutputPulseLength));
    }

    @Test
    public void aReplyOfTheWrongLengthIsShownAsSuch() {
        // 0x0F normally gives one byte. Two bytes make only this label show the error, while the
        // next one, 0x11 at its default of 50, still reads normally.
        unit.settings.put(0x0F, new byte[]{5, 6});
        openSettings(unit);
        assertEquals("Unexpected reply length", text(R.id.lblSmallCoinsStart));
        assertEquals("Output Pulse Length = 50", text(R.id.lblOutputPulseLength));
    }

    @Test
    public void aRefusedWriteReturnsToTheScan() {
        openSettings(unit);
        // From here the shadow link gives 1 as its write result, so the writes behind Refresh
        // fail.
        shadowOf(AppState.gatt).setWriteCharacteristicResult(1);
        phone.tap(R.id.buttonRefresh);
        phone.pass(Duration.ofSeconds(2));
        assertEquals("Write Failed", shadowOf(phone.dialog()).getTitle());
        // Confirming the Write Failed dialog leaves the settings and goes back to the scan screen.
        phone.answer(true);
        assertTrue(phone.screen() instanceof ScanForDevicesTVC);
    }
}
