/*
 * Checks the edit screens opened from the settings screen. The edit helper taps a button, checks
 * which screen opened, enters a value or flips the switch, taps Update and lets two seconds pass.
 * The unit stores a write only while its flag is on, or when exactly four token bytes follow the
 * value; reading its settings map shows whether a write landed. The tests cover every edit screen,
 * refused input, a failed write across a rotation and the token path under the override.
 */
package com.synenex.imonexem3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.CoinPulseUnit;
import standin.Services;

public class EditSettingsTest extends AppTest {

    CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");

    /** From the settings screen: opens an edit screen, enters a value (or flips the switch) and updates. */
    void edit(int button, Class<?> screen, int input, String value) {
        phone.tap(button);
        assertTrue(screen.isInstance(phone.screen()));
        // Switch screens take no text, so value is null for them and ignored.
        if (input == R.id.switchOnOff) phone.tap(input);
        else phone.type(input, value);
        phone.tap(R.id.buttonUpdate);
        // The two seconds cover the write, the unit's notification and the settings screen's new
        // read.
        phone.pass(Duration.ofSeconds(2));
    }

    @Test
    public void eachScreenWritesItsSettingAndTheSettingsScreenShowsIt() {
        unit.settings.put(0x0A, new byte[]{1});
        openSettings(unit);
        edit(R.id.buttonSmallPulses, EditPulsesSmallVC.class, R.id.etPulses, "7");
        edit(R.id.buttonLargePulses, EditPulsesLargeVC.class, R.id.etPulses, "8");
        edit(R.id.buttonSmallCoinsStart, EditSmallCoinsStartVC.class, R.id.etCoins, "9");
        edit(R.id.buttonOutputPulseLength, EditOutputPulseLengthVC.class, R.id.etLength, "200");
        // The three switches flip the unit's defaults of 0, 0 and 1 to 1, 1 and 0.
        edit(R.id.buttonOverpayment, EditOverpaymentVC.class, R.id.switchOnOff, null);
        edit(R.id.buttonCoinSensors, EditCoinSensorsVC.class, R.id.switchOnOff, null);
        edit(R.id.buttonOpticalSensor, EditOpticalSensorVC.class, R.id.switchOnOff, null);

        assertTrue(phone.screen() instanceof DeviceSettingsVC);
        // 0x0D holds both pulse counts, small in byte 0 and large in byte 1, so two separate edits
        // land in the same register.
        assertEquals(7, unit.setting(0x0D, 0));
        assertEquals(8, unit.setting(0x0D, 1));
        assertEquals(9, unit.setting(0x0F, 0));
        assertEquals(200, unit.setting(0x11, 0));
        assertEquals(1, unit.setting(0x13, 0));
        assertEquals(1, unit.setting(0x15, 0));
        assertEquals(0, unit.setting(0x17, 0));
        assertEquals("Pulses per Small Coin = 7", text(R.id.lblSmallPulses));
        assertEquals("Pulses per Large Coin = 8", text(R.id.lblLargePulses));
        assertEquals("Small Coins to Start = 9", text(R.id.lblSmallCoinsStart));
        assertEquals("Output Pulse Length = 200", text(R.id.lblOutputPulseLength));
        assertEquals("Overpayment = DELETED", text(R.id.lblOverPayment));
        assertEquals("Coin Sensors = SWAPPED", text(R.id.lblCoinSensors));
        assertEquals("Optical Sensor = DISABLED", text(R.id.lblOpticalSensor));
    }

    @Test
    public void anEmptyOrOutOfRangeValueIsRefusedAndNothingIsWritten() {
        unit.settings.put(0x0A, new byte[]{1});
        openSettings(unit);
        // An empty field raises Value Required before anything is sent.
        edit(R.id.buttonOutputPulseLength, EditOutputPulseLengthVC.class, R.id.etLength, "");
        assertEquals("Value Required", shadowOf(phone.dialog()).getTitle());
        phone.answer(true);
        // 4 is refused as out of range. The 11-digit value also exceeds int's largest value of
        // 2147483647, and it too must end in Invalid value.
        phone.type(R.id.etLength, "4");
        phone.tap(R.id.buttonUpdate);
        assertEquals("Invalid value", shadowOf(phone.dialog()).getTitle());
        phone.answer(true);
        phone.type(R.id.etLength, "99999999999");
        phone.tap(R.id.buttonUpdate);
        assertEquals("Invalid value", shadowOf(phone.dialog()).getTitle());
        assertTrue(phone.screen() instanceof EditOutputPulseLengthVC);
        // Still the default of 50, so none of the three attempts was written.
        assertEquals(50, unit.setting(0x11, 0));
        phone.back();
        // The same oversized entry on a pulses screen must also be refused; byte 1 of 0x0D keeps
        // its default of 2.
        edit(R.id.buttonLargePulses, EditPulsesLargeVC.class, R.id.etPulses, "99999999999");
        assertEquals("Invalid value", shadowOf(phone.dialog()).getTitle());
        assertEquals(2, unit.setting(0x0D, 1));
    }

    @Test
    public void aScreenTurnedAfterAFailedWriteNoLongerAnswersForItsOldSelf() {
        unit.settings.put(0x0A, new byte[]{1});
        openSettings(unit);
        // Every write now fails, so each Update ends in an error dialog.
        shadowOf(AppState.gatt).setWriteCharacteristicResult(1);
        // One typed screen and two switch screens go through the same loop.
        for (int button : new int[]{R.id.buttonLargePulses, R.id.buttonOverpayment, R.id.buttonCoinSensors}) {
            phone.tap(button);
            phone.tap(R.id.buttonUpdate);
            // The edit screen is rebuilt while its failure dialog is up. A second Update on the
            // new screen must still add exactly one dialog, and answering it must return to
            // DeviceSettingsVC.
            phone.rotate();
            int shown = ShadowDialog.getShownDialogs().size();
            phone.tap(R.id.buttonUpdate);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            phone.answer(true);
            assertTrue(phone.screen() instanceof DeviceSettingsVC);
        }
    }

    @Test
    public void withTheOverrideATokenLetsTheWriteThroughThoughProgrammingIsOff() {
        // With the override and the flag left at 0, the unit takes the write only if its data is 1
        // value byte plus 4 token bytes, a length of 5 for 0x0F.
        Services.override.add("I0123");
        openSettings(unit);
        edit(R.id.buttonSmallCoinsStart, EditSmallCoinsStartVC.class, R.id.etCoins, "9");
        assertEquals(0, unit.setting(0x0A, 0));
        assertEquals(9, unit.setting(0x0F, 0));
        assertEquals("Small Coins to Start = 9", text(R.id.lblSmallCoinsStart));
    }

    @Test
    public void aTokenOfTheWrongLengthIsACommunicationError() {
        Services.override.add("I0123");
        openSettings(unit);
        phone.tap(R.id.buttonSmallCoinsStart);
        phone.type(R.id.etCoins, "9");
        ((EditSmallCoinsStartVC) phone.screen()).handleToken("1234567");
        // settle runs the work handleToken posted and shows its dialog.
        phone.settle();
        assertEquals("Communication error", shadowOf(phone.dialog()).getTitle());
        assertEquals(1, unit.setting(0x0F, 0));
    }
}
