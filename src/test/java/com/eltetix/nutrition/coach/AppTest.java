/*
 * Drives MainActivity as the launcher starts it, with one test per feature: page serving,
 * capabilities, permissions, health settings, code scanning, Bluetooth LE, scheduled
 * notifications, the privacy PIN, the page language, the fasting widget, the old weigh-in reminder
 * and the back button. Each test makes the calls the page would make through the bridge or TWJApp.
 * It then reads the outcome from the page's last evaluated script, from Robolectric shadows of
 * system services, or from toasts and dialogs, using the helpers in AppCase.
 */
package com.eltetix.nutrition.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** One test a job, from the app's start. */
public class AppTest extends AppCase {
    /**
     * Calls the WebView client's interceptor as the WebView would and returns the body as UTF-8
     * text. The path must produce a response, or the chained getData throws.
     */
    String served(String path) throws Exception {
        return new String(page.getWebViewClient().shouldInterceptRequest(app.web, MainActivity.HOME + path).getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void startShowsThePageAndJoinsTheParts() throws Exception {
        start();
        // setup() runs the activity through resume. With no PIN set, the WebView is already
        // visible by the later assertion.
        assertTrue(app.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.HOME + "index.html", page.getLastLoadedUrl());
        assertTrue(served("index.html").contains("<h1>TWJ Nutrition Coach</h1>"));
        assertSame(app, page.getJavascriptInterface("TWJApp"));
        assertEquals(View.VISIBLE, app.web.getVisibility());
        // onCreate schedules the update job, which this test looks for under job id 700.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(700));
        // A file written under files/twj-live/current after start is served on the very next
        // request, so the interceptor consults the live bundle per request. The assets copy is
        // used only while no live copy exists.
        File live = new File(app.getFilesDir(), "twj-live/current/index.html");
        live.getParentFile().mkdirs();
        Files.writeString(live.toPath(), "live bundle");
        assertEquals("live bundle", served("index.html"));
    }

    @Test public void capabilitiesReportTheDevice() throws Exception {
        start();
        JSONObject before = new JSONObject(bridge.capabilities());
        assertFalse(before.getBoolean("bluetoothLe"));
        assertEquals(16, before.getInt("nativeVersionCode"));
        // The capability is read on each call, so turning the system feature on changes the next
        // report.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(new JSONObject(bridge.capabilities()).getBoolean("bluetoothLe"));
    }

    @Test public void permissionAnswerReachesThePage() throws Exception {
        start();
        bridge.request("notifications");
        // The notifications request uses code 310, which onRequestPermissionsResult sends back to
        // the page as requestCode.
        assertEquals(310, shadowOf(app).getLastRequestedPermission().requestCode);
        app.onRequestPermissionsResult(310, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject answer = event("permissions");
        assertEquals(310, answer.getInt("requestCode"));
        assertTrue(answer.getJSONObject("granted").getBoolean(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test public void healthRationaleOpensHealthConnectSettingsThroughMainActivity() throws Exception {
        // HealthRationaleActivity starts MainActivity with the health-settings flag. Starting with
        // that intent must open Health Connect's permission screen from onCreate, and delivering
        // it again through newIntent must open it again from onNewIntent.
        Intent main = shadowOf(Robolectric.setupActivity(HealthRationaleActivity.class)).getNextStartedActivity();
        start(main);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", settings.getAction());
        assertEquals("com.android.healthconnect.controller", settings.getPackage());
        controller.newIntent(main);
        assertEquals(settings.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test public void scanCodeSendsOneCodeEvent() throws Exception {
        start();
        // Renders a 160 by 160 QR code of client-42 with ZXing, where code.get is true for dark
        // modules, which become black pixels.
        BitMatrix code = new QRCodeWriter().encode("client-42", BarcodeFormat.QR_CODE, 160, 160);
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) for (int y = 0; y < 160; y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        File picture = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", picture);
        try {
            // The codescanner.picture property names the image the scanner reads. pom.xml is a
            // file that is not an image, so it yields an error event, and with the property
            // cleared the scan reports cancelled.
            System.setProperty("codescanner.picture", picture.getPath());
            bridge.scanCode();
            JSONObject scanned = event("code");
            assertEquals("client-42", scanned.getString("value"));
            assertEquals(256, scanned.getInt("format"));
            System.setProperty("codescanner.picture", new File("pom.xml").getAbsolutePath());
            bridge.scanCode();
            assertTrue(event("code").has("error"));
        } finally {
            System.clearProperty("codescanner.picture");
        }
        bridge.scanCode();
        assertTrue(event("code").getBoolean("cancelled"));
    }

    @Test public void bluetoothScansConnectsAndTalksToADevice() throws Exception {
        start();
        // Without the Bluetooth permissions, the first scan only requests them, with code 311, and
        // reports permission requested instead of starting.
        bridge.bleScan(5);
        assertEquals("requested", event("ble").getString("permission"));
        assertEquals(311, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bridge.bleScan(5);
        assertEquals("started", event("ble").getString("scan"));
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Each registered scan callback receives one result for the scale's address at RSSI -60,
        // which reaches the page as ble_device.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().forEach(callback -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(scale, null, -60, 0)));
        assertEquals("00:11:22:33:44:55", event("ble_device").getString("address"));
        // bleScan's argument is in seconds: advancing the main looper by 5 seconds produces the
        // stopped event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("stopped", event("ble").getString("scan"));

        String serviceId = "0000181d-0000-1000-8000-00805f9b34fb", weightId = "00002a9d-0000-1000-8000-00805f9b34fb";
        // Builds one primary service with one characteristic that can be read, written and
        // notified, plus the descriptor held in notifications, whose value the subscribe step
        // checks.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic weight = new BluetoothGattCharacteristic(UUID.fromString(weightId), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor notifications = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        weight.addDescriptor(notifications);
        service.addCharacteristic(weight);
        bridge.bleConnect("00:11:22:33:44:55");
        // bleConnect opens a GATT client on the device. Reporting that client as connected, with
        // the service discoverable, leads to a ble_services event that lists the characteristic.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55");
        assertEquals(weightId, event("ble_services").getJSONArray("services").getJSONObject(0).getJSONArray("characteristics").getJSONObject(0).getString("uuid"));
        // The value is set before the read, and the bytes come back base64-encoded, so {1, 2}
        // arrives as AQI=.
        weight.setValue(new byte[] {1, 2});
        bridge.bleRead(serviceId, weightId);
        assertEquals("AQI=", event("ble_read").getString("base64"));
        bridge.bleWrite(serviceId, weightId, "AwQ=");
        assertEquals("AwQ=", event("ble_write").getString("base64"));
        // Subscribing writes ENABLE_NOTIFICATION_VALUE into the descriptor. A later
        // onCharacteristicChanged then reaches the page as ble_value carrying the new bytes.
        bridge.bleSubscribe(serviceId, weightId, true);
        assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notifications.getValue()));
        weight.setValue(new byte[] {5});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, weight);
        assertEquals("BQ==", event("ble_value").getString("base64"));
        // After the disconnect, the characteristic can no longer be found, so the read reports
        // characteristic_not_found on the ble event.
        bridge.bleDisconnect();
        bridge.bleRead(serviceId, weightId);
        assertEquals("characteristic_not_found", event("ble").getString("error"));
    }

    @Test public void scheduledNotificationIsPostedRepeatedAndItsActionReachesThePage() throws Exception {
        start();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        long at = System.currentTimeMillis() + 60_000;
        // Key water fires one minute from now and repeats every 3,600,000 ms, with one action done
        // labelled Done.
        bridge.scheduleActionNotification("water", "Water", "Drink a glass", at, 3_600_000, "done", "Done");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(at, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());
        // Firing the alarm delivers the broadcast to NativeNotifyReceiver, and idle lets it run
        // before the notification is read.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        idle();
        Notification posted = shadowOf(notifications).getNotification("water", 0);
        assertEquals("Water", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Done", posted.actions[0].title.toString());
        // The repeat counts from the firing plus the interval, so it is compared with now plus an
        // hour, with 1000 ms of slack.
        assertEquals(System.currentTimeMillis() + 3_600_000, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs(), 1000);
        // The action's saved intent is delivered to the running activity as a new intent, which
        // sends notification_action at once.
        controller.newIntent(shadowOf(posted.actions[0].actionIntent).getSavedIntent());
        JSONObject tapped = event("notification_action");
        assertEquals("water", tapped.getString("key"));
        assertEquals("done", tapped.getString("actionId"));
        // Cancelling by key removes both the repeating alarm and the posted notification.
        bridge.cancelNotification("water");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification("water", 0));
    }

    @Test public void privacyPinLocksWhenTheAppIsLeftAndUnlocks() throws Exception {
        start();
        app.privacySettings();
        // Enabling the PIN takes it twice, typed into the dialog's first two fields.
        press(dialog(), AlertDialog.BUTTON_POSITIVE, "246810", "246810");
        assertEquals("Client privacy PIN enabled.", ShadowToast.getTextOfLatestToast());
        // Leaving the app runs onStop, which locks and hides the WebView. On return the unlock
        // dialog shows while the WebView stays hidden until the right PIN is pressed.
        controller.pause().stop();
        assertEquals(View.INVISIBLE, app.web.getVisibility());
        controller.restart().start().resume();
        AlertDialog unlock = dialog();
        assertEquals(View.INVISIBLE, app.web.getVisibility());
        press(unlock, AlertDialog.BUTTON_POSITIVE, "246810");
        assertFalse(unlock.isShowing());
        assertEquals(View.VISIBLE, app.web.getVisibility());
    }

    @Test public void pageLanguageSetsNativeTexts() throws Exception {
        start();
        // setLanguage changes the texts that native code looks up through UiLocale, so the next
        // toast is in Swedish.
        app.setLanguage("sv");
        assertEquals("Håll in hemskärmen, välj Widgets och sedan TWJ Fasting.", message(app::widgetHelp));
    }

    String widgetText(ShadowAppWidgetManager widgets, int widget, int view) { return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString(); }

    @Test public void widgetShowsThePagesFastFreshAtEachUpdate() throws Exception {
        start();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(FastWidget.class, R.layout.fasting_widget);
        // With nothing stored, startMs reads as 0, so the clock shows --:--.
        assertEquals("--:--", widgetText(widgets, widget, R.id.widget_clock));
        // A start 90 minutes ago gives 90 / 60 = 1 and 90 % 60 = 30, shown as 1:30.
        app.setFastState(new JSONObject().put("title", "16:8 fast").put("startMs", System.currentTimeMillis() - 90 * 60_000).put("detail", "Ends at 20:00").toString());
        assertEquals("16:8 fast", widgetText(widgets, widget, R.id.widget_title));
        assertEquals("1:30", widgetText(widgets, widget, R.id.widget_clock));
        assertEquals("Ends at 20:00", widgetText(widgets, widget, R.id.widget_detail));
        // The state is changed in preferences directly, bypassing setFastState, so only the update
        // broadcast redraws the widget. 125 minutes gives 2:05, which shows the clock is computed
        // at each update.
        app.getSharedPreferences(FastSurface.PREF, Context.MODE_PRIVATE).edit().putString("state", new JSONObject().put("startMs", System.currentTimeMillis() - 125 * 60_000).toString()).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, FastWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        idle();
        assertEquals("2:05", widgetText(widgets, widget, R.id.widget_clock));
        // A tap on the widget root starts MainActivity through the PendingIntent set in
        // FastSurface.widget.
        widgets.getViewFor(widget).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void startCancelsTheOldWeighInReminder() throws Exception {
        Context context = context();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Runnable old = () -> {
            // Recreates the old reminder: an alarm with request code 703 and action TWJ_WEIGH_IN,
            // plus notification 702. Starting the app, and later a broadcast to ReminderReceiver,
            // must each clear both.
            alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60_000, PendingIntent.getBroadcast(context, 703, new Intent(context, ReminderReceiver.class).setAction("TWJ_WEIGH_IN"), PendingIntent.FLAG_IMMUTABLE));
            notifications.notify(702, new Notification.Builder(context, "coach").setSmallIcon(R.drawable.ic_twj).build());
        };
        old.run();
        start();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(702));
        old.run();
        context.sendBroadcast(new Intent(context, ReminderReceiver.class));
        idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(702));
    }

    @Test public void backGoesBackInThePageElseAsksToClose() throws Exception {
        start();
        // With history available, back calls goBack once.
        page.setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        app.onBackPressed();
        // The Stay button leaves the activity running, while a second back followed by the
        // positive button finishes it.
        AlertDialog ask = dialog();
        assertEquals("Stay", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.isFinishing());
        app.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }
}
