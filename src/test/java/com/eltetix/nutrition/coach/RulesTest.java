/*
 * Tests the app's rules after start(), reaching the app through the bridge, the activity's own
 * methods, its privacy preferences and LiveBundle. Permission groups map to fixed request codes
 * and permission lists, and BLE scans have a bounded length. The PIN lock wants six matching
 * digits, locks out after repeated failures, and can be reset through the device screen lock. The
 * UI language falls back to a supported code, and live files resolve only inside the installed
 * copy. The PIN tests write the preferences directly to jump the failure counter and lockout time,
 * rather than typing many wrong PINs.
 */
package com.eltetix.nutrition.coach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
public class RulesTest extends AppCase {
    /**
     * Asks the bridge for one group, then checks Robolectric's last recorded permission request:
     * its request code and the exact permissions in that order.
     */
    void assertRequest(String group, int code, String... permissions) {
        bridge.request(group);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    @Test public void permissionGroupsUseTheirOwnRequestCodes() throws Exception {
        start();
        // A padded, upper-case " BLE " is still accepted and gives the Bluetooth scan and connect
        // request.
        assertRequest(" BLE ", 311, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertRequest("activity", 312, Manifest.permission.ACTIVITY_RECOGNITION);
        assertRequest("body_sensors", 313, Manifest.permission.BODY_SENSORS);
        // Groups are comma-separated and share request code 314; vitamins adds no permission, so
        // only steps and weight are asked for.
        assertRequest("health_steps,weight,vitamins", 314, "android.permission.health.READ_STEPS", "android.permission.health.READ_WEIGHT");
        assertRequest("health_write_weight,history", 314, "android.permission.health.WRITE_WEIGHT", "android.permission.health.READ_HEALTH_DATA_HISTORY");
        bridge.request("health");
        // The bare health group asks for 12 permissions at once.
        assertEquals(12, shadowOf(app).getLastRequestedPermission().requestedPermissions.length);
        // A health group with nothing supported sends an error event instead of a request, so the
        // last request stays the 12 from above; camera likewise leaves that request unchanged.
        bridge.request("health_vitamins");
        assertEquals("No supported Health Connect permission requested.", event("health").getString("error"));
        bridge.request("camera");
        assertEquals(12, shadowOf(app).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test public void bleScanNeedsBluetoothOnAndStopsAfterTwoToThirtySeconds() throws Exception {
        start();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // With both permissions granted but the adapter disabled, the scan is refused with an
        // error event.
        bridge.bleScan(5);
        assertEquals("Bluetooth unavailable or disabled", event("ble").getString("error"));
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Each pair is the asked seconds and the expected stop: 1 is raised to 2, and 100 is
        // capped at 30. Idling 100 ms short of the stop still shows started, and 200 ms more
        // passes it; for the first pair that is 1.9 s, then 2.1 s.
        for (int[] scan : new int[][] {{1, 2}, {100, 30}}) {
            bridge.bleScan(scan[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scan[1] * 1000L - 100));
            assertEquals("started", event("ble").getString("scan"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("stopped", event("ble").getString("scan"));
        }
    }

    /**
     * The preferences file where the PIN lock keeps salt, hash, failures and until; the tests read
     * and write it directly.
     */
    static SharedPreferences privacy() { return context().getSharedPreferences("client_privacy", Context.MODE_PRIVATE); }

    /** Stores a PIN as its setup does, so that the app starts locked. */
    static void storePin(String pin) throws Exception {
        byte[] salt = new byte[24];
        // commit rather than apply writes synchronously, so the lock already sees the PIN when
        // start() runs next.
        privacy().edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("hash", Base64.encodeToString(PrivacyLock.hash(pin, salt), Base64.NO_WRAP)).commit();
    }

    @Test public void pinSetupWantsTheSameSixDigitsTwice() throws Exception {
        start();
        app.privacySettings();
        AlertDialog setup = dialog();
        // Five digits entered twice and six different digits are both refused with the same
        // message, and no hash is saved.
        assertEquals("Enter the same six digits in both fields.", press(setup, AlertDialog.BUTTON_POSITIVE, "12345", "12345"));
        assertEquals("Enter the same six digits in both fields.", press(setup, AlertDialog.BUTTON_POSITIVE, "123456", "654321"));
        assertFalse(privacy().contains("hash"));
    }

    @Test public void wrongPinsLockOutForOneMinuteThenFive() throws Exception {
        storePin("246810");
        start();
        AlertDialog unlock = dialog();
        // While the app is locked, the web view stays hidden.
        assertEquals(View.INVISIBLE, app.web.getVisibility());
        assertEquals("Incorrect PIN. Try again.", press(unlock, AlertDialog.BUTTON_POSITIVE, "111111"));
        // Jumping the counter to 4 makes the next wrong PIN the fifth failure, which starts the
        // lockout; even the right PIN is then refused, with 60 seconds left.
        privacy().edit().putInt("failures", 4).commit();
        assertEquals("Too many attempts. Wait before trying again.", press(unlock, AlertDialog.BUTTON_POSITIVE, "111111"));
        assertEquals("Try again in 60 seconds.", press(unlock, AlertDialog.BUTTON_POSITIVE, "246810"));
        // At 9 failures with the lockout cleared, a tenth wrong PIN sets until about five minutes
        // ahead. Adding 999 before dividing rounds the remaining milliseconds up, so 299,950 ms
        // reads as 300.
        privacy().edit().putInt("failures", 9).putLong("until", 0).commit();
        press(unlock, AlertDialog.BUTTON_POSITIVE, "111111");
        assertEquals(300, (privacy().getLong("until", 0) - System.currentTimeMillis() + 999) / 1000);
        // Clearing until lets the right PIN through, which closes the dialog, resets failures to 0
        // and shows the page.
        privacy().edit().putLong("until", 0).commit();
        press(unlock, AlertDialog.BUTTON_POSITIVE, "246810");
        assertFalse(unlock.isShowing());
        assertEquals(0, privacy().getInt("failures", -1));
        assertEquals(View.VISIBLE, app.web.getVisibility());
    }

    @Test public void deviceLockResetsThePinAndChangeTurnsItOff() throws Exception {
        storePin("246810");
        start();
        AlertDialog unlock = dialog();
        // A request-91 result that arrives before any reset flow was started leaves the PIN in
        // place.
        app.onActivityResult(91, Activity.RESULT_OK, null);
        assertTrue(privacy().contains("hash"));
        // The neutral button only refuses while the device has no secure screen lock.
        assertEquals("Set up a device screen lock first. Your app PIN remains required.", press(unlock, AlertDialog.BUTTON_NEUTRAL));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        press(unlock, AlertDialog.BUTTON_NEUTRAL);
        // Once the device is secure, the neutral button starts a confirmation for result under
        // request code 91; an OK result removes the hash and shows the page.
        ShadowActivity.IntentForResult confirm = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(91, confirm.requestCode);
        shadowOf(app).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertFalse(privacy().contains("hash"));
        assertEquals(View.VISIBLE, app.web.getVisibility());
        // A setup dialog follows the reset, and the new PIN entered twice is stored.
        press(dialog(), AlertDialog.BUTTON_POSITIVE, "135790", "135790");
        assertTrue(privacy().contains("hash"));
        // With a PIN set, privacy settings asks for it, and the right PIN turns the lock off.
        app.privacySettings();
        press(dialog(), AlertDialog.BUTTON_POSITIVE, "135790");
        assertEquals("Privacy PIN turned off.", ShadowToast.getTextOfLatestToast());
        assertFalse(privacy().contains("hash"));
    }

    @Test public void languageFallsBackToSupportedCodes() {
        Context context = context();
        Locale system = Locale.getDefault();
        try {
            // A blank saved choice follows the system language when that language is supported, as
            // Danish is here. French is not supported, so it falls back to English, and an
            // explicit fr does too.
            Locale.setDefault(new Locale("da", "DK"));
            UiLocale.set(context, " ");
            assertEquals("da", UiLocale.lang(context));
            Locale.setDefault(Locale.FRANCE);
            assertEquals("en", UiLocale.lang(context));
            UiLocale.set(context, "fr");
            assertEquals("en", UiLocale.lang(context));
            UiLocale.set(context, "pap");
            // pap is a supported code with its own text for close; an unknown key comes back
            // unchanged.
            assertEquals("Sera", UiLocale.t(context, "close"));
            assertEquals("no_such_text", UiLocale.t(context, "no_such_text"));
        } finally {
            // The default locale is JVM-wide, so it is restored for the tests that run after this
            // one.
            Locale.setDefault(system);
        }
    }

    @Test public void liveFilesAreServedOnlyFromInsideTheInstalledCopy() throws Exception {
        Context context = context();
        // root is the installed copy that LiveBundle.open reads from; secret lies outside it, next
        // to twj-live.
        File root = new File(context.getFilesDir(), "twj-live/current"), secret = new File(context.getFilesDir(), "secret.txt");
        new File(root, "js").mkdirs();
        Files.writeString(new File(root, "js/app.js").toPath(), "app");
        Files.writeString(secret.toPath(), "secret");
        // A link inside the copy that points at the outside file must be refused, just like a
        // plain escape.
        Files.createSymbolicLink(new File(root, "link.txt").toPath(), secret.toPath());
        assertNotNull(LiveBundle.open(context, "js/app.js"));
        // These are refused: null and blank paths, .. escapes, a leading slash, backslashes, a
        // directory, the root itself and the outside link. The path is passed as the assert
        // message, so a failure names it.
        for (String path : new String[] {null, " ", "../../secret.txt", "js/../../../secret.txt", "/js/app.js", "js\\app.js", "js", ".", "link.txt"}) {
            assertNull(path, LiveBundle.open(context, path));
        }
    }
}
