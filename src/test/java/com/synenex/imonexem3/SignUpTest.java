/*
 * Checks phone sign-up. enterPhone launches, taps Start (with no verified number this opens
 * PhoneNumberVC), types a number and sends it; verify types a code and taps Verify. Services
 * records the codes it issued by number, the validated numbers and a blacklist, and the tests read
 * or seed these. The tests cover the country code, a wrong digit count, right and wrong codes, a
 * blacklisted phone and stopped services.
 */
package com.synenex.imonexem3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;

import standin.Services;

public class SignUpTest extends AppTest {

    void enterPhone(String number) {
        phone.launch();
        phone.tap(R.id.buttonStart);
        phone.type(R.id.editTextNumber, number);
        phone.tap(R.id.buttonSend);
    }

    void verify(String code) {
        phone.type(R.id.editTextCode, code);
        phone.tap(R.id.buttonVerify);
    }

    @Test
    public void anAustralianNumberGetsItsCountryCodeAndACode() {
        // With the SIM country "au", the 9-digit 755551111 is sent as 61755551111.
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("au");
        enterPhone("755551111");
        assertTrue(Services.codes.containsKey("61755551111"));
        assertTrue(phone.screen() instanceof VerificationCodeVC);
        assertEquals("Number entered: 61755551111", text(R.id.textViewEntered));
    }

    @Test
    public void aWrongDigitCountIsRefusedAndNothingIsAsked() {
        // Eight digits are refused before any request, while the 10-digit PHONE is sent unchanged
        // when no SIM country is set.
        enterPhone("55512345");
        assertEquals("Invalid Phone Number", shadowOf(phone.dialog()).getTitle());
        assertTrue(phone.screen() instanceof PhoneNumberVC);
        assertTrue(Services.codes.isEmpty());
    }

    @Test
    public void theRightCodeVerifiesThePhoneAndOpensTheScan() {
        enterPhone(PHONE);
        // Enters the code that Services issued for this number.
        verify(Services.codes.get(PHONE));
        assertEquals(PHONE, SettingsStore.getCharValue("3", phone.app));
        assertTrue(Services.validated.contains(PHONE));
        assertTrue(phone.screen() instanceof ScanForDevicesTVC);
    }

    @Test
    public void aBlacklistedPhoneIsSuspended() {
        Services.blacklist.add(PHONE);
        enterPhone(PHONE);
        verify(Services.codes.get(PHONE));
        assertTrue(phone.screen() instanceof AccountSuspendedVC);
    }

    @Test
    public void aWrongCodeIsRefused() {
        enterPhone(PHONE);
        // Picks a code that always differs from the one issued.
        verify(Services.codes.get(PHONE).equals("0000") ? "1111" : "0000");
        assertEquals("Invalid Code", shadowOf(phone.dialog()).getTitle());
        assertTrue(phone.screen() instanceof VerificationCodeVC);
        // Key "3" stays "", as newAppProcess left it, so the phone is not verified.
        assertEquals("", SettingsStore.getCharValue("3", phone.app));
    }

    @Test
    public void withoutTheServicesTheAppReportsAnInternetIssueAndStartsAgain() {
        // With the services stopped, the request fails and the app shows InternetIssueVC.
        Services.stop();
        enterPhone(PHONE);
        assertTrue(phone.screen() instanceof InternetIssueVC);
        phone.tap(R.id.buttonTryAgain);
        assertTrue(phone.screen() instanceof InitialScreenVC);
    }
}
