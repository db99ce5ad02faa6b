/*
 * Runs each test as if the app were a new process. Before each test, newAppProcess resets the
 * app's static state and the broadcast manager's singleton, clears the lists kept by Services and
 * builds a new Phone. The helpers build on each other: scan stores a verified number, turns
 * Bluetooth on, launches and taps Start, and openSettings then taps the first listed unit and
 * waits for the settings reads. text reads a label on the top screen.
 */
package com.synenex.imonexem3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import standin.CoinPulseUnit;
import standin.Phone;
import standin.Services;

/** Each test runs the app as a new process on a phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String PHONE = "5551234567";

    Phone phone;

    @Before
    public void newAppProcess() throws Exception {
        // Resets every static field of AppState by its type: String to "", int to 0, boolean to
        // false, anything else to null; instance fields are skipped.
        for (Field field : AppState.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == String.class ? "" : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null);
        }
        // Clearing LocalBroadcastManager's cached instance drops receivers registered by
        // activities of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Services.blacklist.clear();
        Services.override.clear();
        Services.codes.clear();
        Services.validated.clear();
        // Phone's constructor starts Services, so the lists above are cleared before the new phone
        // uses them.
        phone = new Phone();
    }

    /** With a verified phone and Bluetooth on, from the start screen to the scan screen. */
    void scan(CoinPulseUnit... units) {
        // A number stored under key "3" is what makes Start go to the scan rather than the
        // phone-number screen (see InitialScreenTest).
        SettingsStore.putCharValue("3", PHONE, phone.app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phone.launch();
        // Units are added after launch, so they advertise only to scans started by Start.
        for (CoinPulseUnit unit : units) phone.units.add(unit);
        phone.tap(R.id.buttonStart);
    }

    /** Connects to the unit and lets the settings screen read it. */
    void openSettings(CoinPulseUnit unit) {
        scan(unit);
        phone.tapRow(R.id.lvButtons, 0);
        // Two seconds of simulated time, in 100 ms steps, let the settings screen finish reading
        // the unit.
        phone.pass(Duration.ofSeconds(2));
    }

    String text(int id) {
        return ((TextView) phone.screen().findViewById(id)).getText().toString();
    }
}
