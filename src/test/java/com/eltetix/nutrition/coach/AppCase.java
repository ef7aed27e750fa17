package com.eltetix.nutrition.coach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and reads what its page and its user are shown. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    ActivityController<MainActivity> controller;
    MainActivity app;
    ShadowWebView page;
    NativeCapabilityBridge bridge;

    static Context context() { return RuntimeEnvironment.getApplication(); }

    void start() { start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())); }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controller.get();
        page = shadowOf(app.web);
        bridge = (NativeCapabilityBridge) page.getJavascriptInterface("NativeCapability");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until work that ends on another thread is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /** The payload of the page's last event, which must be the named one. */
    JSONObject event(String name) throws Exception {
        idle();
        String script = page.getLastEvaluatedJavascript(), call = "window.nativeCapabilityEvent&&nativeCapabilityEvent(" + JSONObject.quote(name) + ",";
        assertTrue(script, script != null && script.startsWith(call));
        return new JSONObject(script.substring(call.length(), script.length() - 1));
    }

    /** The next message shown to the user after the call. */
    static String message(Runnable call) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        call.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() { idle(); return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** The privacy lock's dialog: types the PINs into its fields, presses a button and waits for its answer. */
    static String press(AlertDialog dialog, int button, String... pins) throws InterruptedException {
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < pins.length; i++) ((TextView) box.getChildAt(i)).setText(pins[i]);
        TextView status = (TextView) box.getChildAt(box.getChildCount() - 1);
        status.setText("");
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing() || dialog.getButton(button).isEnabled());
        return status.getText().toString();
    }
}
