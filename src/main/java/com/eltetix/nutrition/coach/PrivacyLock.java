/*
 * Gates the activity's web content behind an optional six-digit PIN that is kept only as a salted
 * PBKDF2 hash in private preferences. Whether the lock is on depends only on the "hash" key, while
 * unlocked holds the in-memory state. lock() clears that state and hides the web view, and
 * resume() then either shows the unlock dialog or runs the ready callback. Hashing runs on worker
 * threads, and the results come back through runOnUiThread. Device-credential recovery sets
 * recovering before it starts the confirm activity, and recoveryResult must get that outcome to
 * wipe the PIN and reopen setup.
 */
package com.eltetix.nutrition.coach;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Optional on-device PIN lock for client information. */
final class PrivacyLock {
    final MainActivity activity; final SharedPreferences prefs; final Runnable ready;
    AlertDialog dialog; boolean unlocked, recovering;
    /**
     * unlocked starts true when no PIN is stored, so an install without a PIN never prompts.
     */
    PrivacyLock(MainActivity activity, Runnable ready) { this.activity = activity; this.prefs = activity.getSharedPreferences("client_privacy", Context.MODE_PRIVATE); this.ready = ready; unlocked = !enabled(); }
    /**
     * Only "hash" is checked, so the salt and the failure counters do not decide whether the lock
     * is on.
     */
    boolean enabled() { return prefs.contains("hash"); }
    boolean allowed() { return unlocked || !enabled(); }
    /**
     * When locked, ready is not run here; the successful unlock path runs it instead.
     */
    void resume() { if (!allowed()) showUnlock(false); else ready.run(); }
    /**
     * This hides the web view and closes any open PIN dialog. The unlock dialog appears later,
     * through resume().
     */
    void lock() { if (enabled()) { unlocked = false; activity.web.setVisibility(View.INVISIBLE); if (dialog != null) dialog.dismiss(); } }
    /**
     * With a PIN set, this goes through the unlock dialog in change mode, which removes the PIN on
     * success.
     */
    void settings() { if (enabled()) showUnlock(true); else setup(); }

    /**
     * The six-character cap sets only a maximum length; setup's regex enforces exactly six digits.
     */
    EditText input(String hint) { EditText e = new EditText(activity); e.setHint(hint); e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) }); return e; }
    /**
     * Converts 24 dp of padding to pixels, e.g. a density of 2.75 gives (int) 66.0 = 66 px.
     */
    LinearLayout box() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); int p = (int) (activity.getResources().getDisplayMetrics().density * 24); l.setPadding(p, p, p, p); return l; }
    /**
     * Produces a 256-bit (32-byte) key over 180,000 iterations, which is slow, so callers run it
     * off the UI thread; the finally clears the spec's password chars even when derivation throws.
     */
    static byte[] hash(String pin, byte[] salt) throws Exception { PBEKeySpec s = new PBEKeySpec(pin.toCharArray(), salt, 180_000, 256); try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(s).getEncoded(); } finally { s.clearPassword(); } }

    void setup() {
        LinearLayout layout = box(); EditText pinField = input("6-digit PIN"), repeatField = input("Repeat PIN"); layout.addView(pinField); layout.addView(repeatField); TextView status = new TextView(activity); layout.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Protect client information").setMessage("Locks client records, Home and Astra when you leave the app. Your PIN stays on this device.").setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Save PIN", null).create();
        // The positive listener is installed after show, replacing the default auto-dismiss, so a
        // validation error keeps the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = pinField.getText().toString();
            // Rejects input such as "12345" or "12a456", and any mismatch with the repeat field.
            if (!pin.matches("[0-9]{6}") || !pin.equals(repeatField.getText().toString())) { status.setText("Enter the same six digits in both fields."); return; }
            // Disabling the button stops a second save thread from starting while hashing runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // commit writes synchronously on this worker, so the salt, the hash and the reset
            // counters are stored before the dialog closes; on failure the button is re-enabled.
            new Thread(() -> { try { byte[] salt = new byte[24]; new SecureRandom().nextBytes(salt); String hashed = Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP); prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("hash", hashed).putInt("failures", 0).putLong("until", 0).commit(); activity.runOnUiThread(() -> { unlocked = true; dialog.dismiss(); activity.updateMessage("Client privacy PIN enabled."); }); } catch (Exception e) { activity.runOnUiThread(() -> { status.setText("PIN could not be saved. Try again."); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); }); } }).start();
        })); dialog.show();
    }

    void showUnlock(boolean change) {
        // Prevents repeated resume calls from stacking unlock dialogs.
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout layout = box(); EditText pinField = input("6-digit PIN"); layout.addView(pinField); TextView status = new TextView(activity); status.setTextColor(0xff9b3228); layout.addView(status);
        // In lock mode the dialog cannot be cancelled and Close finishes the activity, so only a
        // correct PIN or device-lock recovery gets past it.
        dialog = new AlertDialog.Builder(activity).setTitle(change ? "Change client privacy" : "Client information locked").setMessage(change ? "Enter your current PIN to turn off the lock. You can then create a new PIN." : "Enter your PIN to open your coaching workspace.").setView(layout).setCancelable(change).setNegativeButton(change ? "Cancel" : "Close", (d, w) -> { if (!change) activity.finish(); }).setNeutralButton("Use device lock", null).setPositiveButton(change ? "Turn off PIN" : "Unlock", null).create();
        dialog.setOnShowListener(d -> {
            // The intent is null when no device screen lock exists; recovering is set first, so
            // recoveryResult acts only on a confirmation started here.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { KeyguardManager km = activity.getSystemService(KeyguardManager.class); Intent i = km.createConfirmDeviceCredentialIntent("Reset client privacy PIN", "Confirm your device lock to reset the app PIN."); if (i == null) status.setText("Set up a device screen lock first. Your app PIN remains required."); else { recovering = true; activity.startActivityForResult(i, 91); } });
            // The remaining lockout is rounded up, so 1,500 ms gives (1500+999)/1000 = 2 seconds;
            // any decode or hash exception counts as a wrong PIN; failures 5–9 wait 60 s and 10 or
            // more wait 300 s, until a success resets the counter; success in change mode removes
            // the hash and salt.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { long wait = prefs.getLong("until", 0) - System.currentTimeMillis(); if (wait > 0) { status.setText("Try again in " + ((wait + 999) / 1000) + " seconds."); return; } String pin = pinField.getText().toString(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); new Thread(() -> { boolean ok = false; try { byte[] computed = hash(pin, Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT)); ok = MessageDigest.isEqual(computed, Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT)); } catch (Exception ignored) { } boolean success = ok; activity.runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); pinField.setText(""); if (success) { prefs.edit().putInt("failures", 0).putLong("until", 0).apply(); if (change) prefs.edit().remove("hash").remove("salt").apply(); unlocked = true; dialog.dismiss(); ready.run(); if (change) activity.updateMessage("Privacy PIN turned off."); } else { int failed = prefs.getInt("failures", 0) + 1; prefs.edit().putInt("failures", failed).putLong("until", failed >= 5 ? System.currentTimeMillis() + (failed >= 10 ? 300_000L : 60_000L) : 0).apply(); status.setText(failed >= 5 ? "Too many attempts. Wait before trying again." : "Incorrect PIN. Try again."); } }); }).start(); });
        }); dialog.show();
    }

    /**
     * On confirmation it clears the whole preferences file, including the counters, then unlocks,
     * runs ready and opens setup; a cancelled confirmation only clears the flag.
     */
    void recoveryResult(boolean confirmed) { if (!recovering) return; recovering = false; if (confirmed) { prefs.edit().clear().apply(); unlocked = true; if (dialog != null) dialog.dismiss(); ready.run(); setup(); } }
}
