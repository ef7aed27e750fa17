/*
 * Exposes native Android features to JavaScript in a WebView. Each @JavascriptInterface method
 * starts a permission prompt, a Health Connect read, a code scan, a Bluetooth LE operation or a
 * notification schedule. Results come back asynchronously through event(), which calls
 * window.nativeCapabilityEvent(name, payload) on the UI thread. Health records are turned into
 * JSON by calling their getters reflectively through recordJson and valueJson. Bluetooth state
 * lives in two fields: scanCb holds the running scan, which bleStop or the main-thread timer ends,
 * and gatt holds the single open connection that bleConnect must set before bleRead, bleWrite or
 * bleSubscribe can find a characteristic.
 */
package com.eltetix.nutrition.coach;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.Record;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCapabilityBridge {
    private final Activity activity;
    private final WebView web;
    /**
     * The one GATT connection shared by bleConnect, chr, bleRead, bleWrite, bleSubscribe and
     * bleDisconnect. bleConnect closes and replaces it, and bleDisconnect sets it to null.
     */
    private BluetoothGatt gatt;
    /**
     * Callback of the scan in progress, or null. It is kept because stopScan needs the same
     * instance that was passed to startScan.
     */
    private ScanCallback scanCb;
    /**
     * Handler on the main looper that posts the automatic bleStop after a scan. Clearing all of
     * its callbacks cancels an earlier scan's pending stop.
     */
    private final Handler bleTimer = new Handler(Looper.getMainLooper());

    /**
     * The activity supplies permissions, system services and the UI thread. The WebView is the
     * only place events are delivered.
     */
    NativeCapabilityBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Reports feature flags as JSON text. Only bluetoothLe and healthConnectPlatform are checked
     * at runtime; the other flags are constant. Because of the SDK_INT test, the
     * HealthConnectManager service is only looked up on API 34 and above. Any JSON failure yields
     * "{}".
     */
    @JavascriptInterface public String capabilities() {
        try {
            JSONObject o = new JSONObject();
            o.put("liveRuntime", true);
            o.put("codeScanner", true);
            o.put("scheduledNotifications", true);
            o.put("actionNotifications", true);
            o.put("bluetoothLe", activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            o.put("healthConnectPlatform", Build.VERSION.SDK_INT >= 34 && activity.getSystemService(HealthConnectManager.class) != null);
            o.put("activityRecognition", true);
            o.put("bodySensors", true);
            o.put("nativeVersionCode", 16);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Starts an Android permission prompt for a named capability. The name is trimmed and
     * lowercased first, so " BLE " matches "ble". Each prompt uses its own request code. Unknown
     * names, and notification or activity requests on API levels too old for those permissions, do
     * nothing and send no event.
     */
    @JavascriptInterface public void request(String type) {
        if (type == null) return;
        type = type.trim().toLowerCase(Locale.ROOT);
        if ("notifications".equals(type)) {
            if (Build.VERSION.SDK_INT >= 33) activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 310);
            return;
        }

        if ("ble".equals(type) || "bluetooth".equals(type)) {
            // On API 31 and above, scanning and connecting need BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT. Older versions gate BLE scans behind fine location instead.
            if (Build.VERSION.SDK_INT >= 31) {
                activity.requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, 311);
            } else {
                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 311);
            }
            return;
        }

        if ("activity".equals(type)) {
            if (Build.VERSION.SDK_INT >= 29) activity.requestPermissions(new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION}, 312);
            return;
        }

        if ("body_sensors".equals(type)) {
            activity.requestPermissions(new String[]{android.Manifest.permission.BODY_SENSORS}, 313);
            return;
        }

        // Anything starting with "health" is forwarded with the prefix and one optional underscore
        // removed. For example, "health_steps,weight" becomes "steps,weight", and a plain "health"
        // becomes "", which makes requestHealth use its default list.
        if (type.startsWith("health")) requestHealth(type.substring("health".length()).replaceFirst("^_", ""));
    }

    /**
     * Maps one lowercase token to a Health Connect permission string, or null for an unknown
     * token. The match is case-sensitive, so "Steps" arriving directly from requestHealth is
     * dropped.
     */
    private String healthPermission(String value) {
        switch (value) {
            case "steps": return "android.permission.health.READ_STEPS";
            case "weight": return "android.permission.health.READ_WEIGHT";
            case "sleep": return "android.permission.health.READ_SLEEP";
            case "heart_rate": return "android.permission.health.READ_HEART_RATE";
            case "active_calories": return "android.permission.health.READ_ACTIVE_CALORIES_BURNED";
            case "total_calories": return "android.permission.health.READ_TOTAL_CALORIES_BURNED";
            case "distance": return "android.permission.health.READ_DISTANCE";
            case "exercise": return "android.permission.health.READ_EXERCISE";
            case "nutrition": return "android.permission.health.READ_NUTRITION";
            case "hydration": return "android.permission.health.READ_HYDRATION";
            case "basal_metabolic_rate": return "android.permission.health.READ_BASAL_METABOLIC_RATE";
            case "body_fat": return "android.permission.health.READ_BODY_FAT";
            case "height": return "android.permission.health.READ_HEIGHT";
            case "write_weight": return "android.permission.health.WRITE_WEIGHT";
            case "write_nutrition": return "android.permission.health.WRITE_NUTRITION";
            case "write_hydration": return "android.permission.health.WRITE_HYDRATION";
            case "history": return "android.permission.health.READ_HEALTH_DATA_HISTORY";
            case "background": return "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
            default: return null;
        }
    }

    /**
     * Builds the permission list from a comma-separated list of tokens and asks for all of them in
     * one prompt. Tokens are trimmed but not lowercased here. Unknown tokens are skipped silently;
     * only a list with nothing valid left produces an error event.
     */
    @JavascriptInterface public void requestHealth(String typesCsv) {
        if (Build.VERSION.SDK_INT < 34) {
            event("health", obj("error", "Health Connect platform access requires Android 14+ on this bridge."));
            return;
        }
        java.util.ArrayList<String> permissions = new java.util.ArrayList<>();
        // The default set used for a null or blank argument covers only the read types in this
        // list. It excludes basal metabolic rate, the write permissions, history and background
        // access.
        String values = typesCsv == null || typesCsv.isBlank() ? "steps,weight,sleep,heart_rate,active_calories,total_calories,distance,exercise,nutrition,hydration,body_fat,height" : typesCsv;
        for (String part : values.split(",")) {
            String p = healthPermission(part.trim());
            if (p != null) permissions.add(p);
        }
        if (permissions.isEmpty()) {
            event("health", obj("error", "No supported Health Connect permission requested."));
            return;
        }
        activity.requestPermissions(permissions.toArray(new String[0]), 314);
    }

    /**
     * Tries the Health Connect permission screen first, then falls back to this app's system
     * details page. If both fail, the error event carries the first exception's message.
     */
    @JavascriptInterface public void openHealthSettings() {
        if (Build.VERSION.SDK_INT < 34) {
            event("health", obj("error", "Health Connect settings require Android 14+."));
            return;
        }
        try {
            Intent intent = new Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS");
            intent.setPackage("com.android.healthconnect.controller");
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e1) {
                event("health", obj("error", e.getMessage()));
            }
        }
    }

    /**
     * Reads one page of up to 500 records of a single type and emits them as a "health" event with
     * the type exactly as passed, the records and the next page token. Every failure, whether
     * synchronous or from the callback, is reported as a "health" error event instead of being
     * thrown back to JavaScript.
     */
    @JavascriptInterface public void healthRead(String type, long startMs, long endMs) {
        if (Build.VERSION.SDK_INT < 34) {
            event("health", obj("error", "Health Connect read requires Android 14+."));
            return;
        }
        try {
            HealthConnectManager hc = activity.getSystemService(HealthConnectManager.class);
            if (hc == null) throw new Exception("Health Connect unavailable");
            String simple = healthClass(type);
            if (simple == null) throw new Exception("Unsupported type");
            // The record class is loaded by name from the simple name that healthClass returns, so
            // only the types listed there can be read.
            Class<?> cls = Class.forName("android.health.connect.datatypes." + simple);
            // A start of zero or less defaults to seven days (604,800,000 ms) before now.
            Instant start = Instant.ofEpochMilli(startMs <= 0 ? System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 : startMs);
            // An end that does not come after the resolved start becomes now. For example,
            // healthRead("steps", 0, 0) reads the last seven days up to the present.
            Instant end = Instant.ofEpochMilli(endMs <= start.toEpochMilli() ? System.currentTimeMillis() : endMs);
            TimeInstantRangeFilter filter = new TimeInstantRangeFilter.Builder().setStartTime(start).setEndTime(end).build();
            ReadRecordsRequestUsingFilters req = new ReadRecordsRequestUsingFilters.Builder(cls).setTimeRangeFilter(filter).setPageSize(500).build();
            // Results arrive on the main executor, and event() hops to the UI thread again before
            // touching the WebView.
            hc.readRecords(req, activity.getMainExecutor(), new OutcomeReceiver<ReadRecordsResponse<Record>, HealthConnectException>() {
                @Override public void onResult(ReadRecordsResponse<Record> result) {
                    try {
                        JSONArray arr = new JSONArray();
                        for (Record r : result.getRecords()) arr.put(recordJson(r));
                        JSONObject payload = new JSONObject().put("type", type).put("records", arr).put("nextPageToken", result.getNextPageToken());
                        event("health", payload);
                    } catch (Exception e) { event("health", obj("error", e.getMessage())); }
                }
                @Override public void onError(HealthConnectException exception) { event("health", obj("error", String.valueOf(exception.getMessage()))); }
            });
        } catch (Exception e) {
            event("health", obj("error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Maps a type token, after trimming and lowercasing, to a record class simple name in
     * android.health.connect.datatypes. Null or unknown tokens give null, which healthRead reports
     * as "Unsupported type".
     */
    private String healthClass(String type) {
        if (type == null) return null;
        switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "steps": return "StepsRecord";
            case "weight": return "WeightRecord";
            case "sleep": return "SleepSessionRecord";
            case "heart_rate": return "HeartRateRecord";
            case "active_calories": return "ActiveCaloriesBurnedRecord";
            case "total_calories": return "TotalCaloriesBurnedRecord";
            case "distance": return "DistanceRecord";
            case "exercise": return "ExerciseSessionRecord";
            case "nutrition": return "NutritionRecord";
            case "hydration": return "HydrationRecord";
            case "basal_metabolic_rate": return "BasalMetabolicRateRecord";
            case "body_fat": return "BodyFatRecord";
            case "height": return "HeightRecord";
            default: return null;
        }
    }

    /**
     * Flattens a record into JSON by calling each public no-argument getter or is-method. The
     * prefix is removed and the next letter lowercased: getStartTime becomes "startTime" and isFoo
     * becomes "foo". "_type" holds the class simple name. A getter that throws is skipped, so the
     * record still converts with its other fields.
     */
    private JSONObject recordJson(Object record) throws Exception {
        JSONObject out = new JSONObject();
        out.put("_type", record.getClass().getSimpleName());
        for (Method m : record.getClass().getMethods()) {
            // Methods declared by Object are skipped, which keeps getClass and hashCode-style
            // methods out of the output.
            if (m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            if (!(n.startsWith("get") || n.startsWith("is")) || "getClass".equals(n)) continue;
            String key = n.substring(n.startsWith("get") ? 3 : 2);
            if (key.isEmpty()) continue;
            key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            // Values start at depth 1. A top-level collection therefore becomes an array whose
            // elements are converted at depth 2.
            try { out.put(key, valueJson(m.invoke(record), 1)); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * Converts a getter result into a JSON-friendly value. Numbers, booleans and strings pass
     * through unchanged; Instants become ISO-8601 text; collections become arrays only below depth
     * 2. Objects are expanded through their get-methods only at depth 0. In every other case the
     * value falls back to String.valueOf, so for example a list nested inside a list becomes a
     * string.
     */
    private Object valueJson(Object value, int depth) {
        if (value == null) return JSONObject.NULL;
        if (value instanceof Number || value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Instant) return value.toString();
        if (value instanceof java.util.Collection<?> col && depth < 2) {
            JSONArray arr = new JSONArray();
            for (Object child : col) arr.put(valueJson(child, depth + 1));
            return arr;
        }
        if (depth < 1) {
            JSONObject out = new JSONObject();
            for (Method m : value.getClass().getMethods()) {
                // Unlike recordJson, keys here keep the capital letter: getInCalories becomes
                // "InCalories". is-methods are not included.
                if (m.getParameterCount() != 0 || !m.getName().startsWith("get") || m.getDeclaringClass() == Object.class) continue;
                try { out.put(m.getName().substring(3), valueJson(m.invoke(value), depth + 1)); } catch (Throwable ignored) {}
            }
            // An object with no readable getters is not emitted as an empty object; it drops
            // through to its string form.
            if (out.length() > 0) return out;
        }
        return String.valueOf(value);
    }

    /**
     * Opens the Play services code scanner with auto-zoom on the UI thread. It emits exactly one
     * "code" event: the raw value and the numeric format on success, {cancelled:true} on cancel,
     * or an error.
     */
    @JavascriptInterface public void scanCode() {
        activity.runOnUiThread(() -> {
            try {
                GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().enableAutoZoom().build();
                GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(activity, options);
                scanner.startScan()
                    .addOnSuccessListener(barcode -> {
                        JSONObject o = new JSONObject();
                        try {
                            o.put("value", barcode.getRawValue());
                            o.put("format", barcode.getFormat());
                        } catch (Exception ignored) {}
                        event("code", o);
                    })
                    .addOnCanceledListener(() -> event("code", obj("cancelled", true)))
                    .addOnFailureListener(e -> event("code", obj("error", String.valueOf(e.getMessage()))));
            } catch (Exception e) {
                event("code", obj("error", String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Starts a BLE scan for a number of seconds. Each result becomes its own "ble_device" event,
     * so the same device can be reported many times. If the needed permission is missing, it
     * prompts, emits {permission:"requested"} and returns, so the caller has to call bleScan again
     * after the user answers.
     */
    @JavascriptInterface public void bleScan(int secs) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            event("ble", obj("permission", "requested"));
            return;
        }
        if (Build.VERSION.SDK_INT < 31 && activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            event("ble", obj("permission", "requested"));
            return;
        }
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            event("ble", obj("error", "Bluetooth unavailable or disabled"));
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            event("ble", obj("error", "BLE scanner unavailable"));
            return;
        }
        // A scan that is still running is stopped before its callback is replaced. Without this,
        // the old callback could no longer be stopped once scanCb is overwritten.
        if (scanCb != null) try { scanner.stopScan(scanCb); } catch (Exception ignored) {}
        scanCb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice d = result.getDevice();
                JSONObject o = new JSONObject();
                try {
                    o.put("address", d.getAddress());
                    // On API 31 and above, the device name is sent as null unless
                    // BLUETOOTH_CONNECT is granted, because reading the name needs that
                    // permission.
                    o.put("name", Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ? JSONObject.NULL : d.getName());
                    o.put("rssi", result.getRssi());
                } catch (Exception ignored) {}
                event("ble_device", o);
            }
            // Scan failures report the platform error code as text, for example "scan_failed_2".
            @Override public void onScanFailed(int errorCode) { event("ble", obj("error", "scan_failed_" + errorCode)); }
        };
        scanner.startScan(scanCb);
        event("ble", obj("scan", "started"));
        // Scan duration is clamped to 2..30 seconds; an earlier scan's pending stop is cancelled first.
        activity.getMainExecutor().execute(() -> { bleTimer.removeCallbacksAndMessages(null); bleTimer.postDelayed(this::bleStop, Math.max(2, Math.min(secs, 30)) * 1000L); });
    }

    /**
     * Ends the current scan, whether called from JavaScript or from the timer bleScan sets. The
     * platform stopScan is skipped when the adapter, scanner, callback or scan permission is
     * missing. scanCb is still cleared and a "stopped" event is still sent, even if no scan was
     * running.
     */
    @JavascriptInterface public void bleStop() {
        try {
            BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter != null && adapter.getBluetoothLeScanner() != null && scanCb != null && (Build.VERSION.SDK_INT < 31 || activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                adapter.getBluetoothLeScanner().stopScan(scanCb);
            }
        } catch (Exception ignored) {}
        scanCb = null;
        event("ble", obj("scan", "stopped"));
    }

    /**
     * Opens a GATT connection to a device address with autoConnect off, closing any earlier
     * connection first. Connection changes, discovered services and characteristic reads, writes
     * and notifications all arrive as events. A missing manager or a malformed address throws, and
     * the exception is reported as a "ble" error event.
     */
    @JavascriptInterface public void bleConnect(String address) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            return;
        }
        try {
            BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
            BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
            if (gatt != null) try { gatt.close(); } catch (Exception ignored) {}
            gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    // Any state other than connected, including connecting states, is reported as
                    // "disconnected".
                    event("ble", obj("connection", state == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected"));
                    // Services are discovered only after a successful connection. bleRead,
                    // bleWrite and bleSubscribe cannot find characteristics until this has
                    // completed.
                    if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) g.discoverServices();
                }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                    JSONArray services = new JSONArray();
                    // Each service is listed with its characteristic UUIDs and the numeric
                    // property bitmask. A service whose JSON fails to build is left out.
                    for (BluetoothGattService s : g.getServices()) {
                        JSONObject so = new JSONObject();
                        JSONArray chars = new JSONArray();
                        try {
                            so.put("uuid", s.getUuid().toString());
                            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                                chars.put(new JSONObject().put("uuid", c.getUuid().toString()).put("properties", c.getProperties()));
                            }
                            so.put("characteristics", chars);
                            services.put(so);
                        } catch (Exception ignored) {}
                    }
                    try { event("ble_services", new JSONObject().put("services", services)); } catch (Exception ignored) {}
                }
                // Result of bleRead, sent with the GATT status and the value read.
                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { emitChar("ble_read", c, status); }
                // Notifications carry no status, so GATT_SUCCESS is sent.
                @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { emitChar("ble_value", c, BluetoothGatt.GATT_SUCCESS); }
                // Result of bleWrite; the value is the one the characteristic holds when the
                // callback runs.
                @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { emitChar("ble_write", c, status); }
                // Sends the characteristic UUID, status and value as Base64 without line breaks.
                // If any field fails, the event is still sent with the fields filled so far.
                private void emitChar(String name, BluetoothGattCharacteristic c, int status) {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("uuid", c.getUuid().toString());
                        o.put("status", status);
                        o.put("base64", android.util.Base64.encodeToString(c.getValue(), android.util.Base64.NO_WRAP));
                    } catch (Exception ignored) {}
                    event(name, o);
                }
            });
        } catch (Exception e) {
            event("ble", obj("error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Looks up a characteristic on the current connection. A missing connection or service, a
     * malformed UUID string, or any other failure returns null, which callers report as
     * characteristic_not_found.
     */
    private BluetoothGattCharacteristic chr(String service, String chr) {
        try {
            if (gatt == null) return null;
            BluetoothGattService s = gatt.getService(java.util.UUID.fromString(service));
            return s == null ? null : s.getCharacteristic(java.util.UUID.fromString(chr));
        } catch (Exception e) { return null; }
    }

    /**
     * Starts an asynchronous read. The value arrives later as a "ble_read" event, not as a return
     * value.
     */
    @JavascriptInterface public void bleRead(String service, String characteristic) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            return;
        }
        BluetoothGattCharacteristic c = chr(service, characteristic);
        if (c == null || gatt == null) event("ble", obj("error", "characteristic_not_found"));
        else gatt.readCharacteristic(c);
    }

    /**
     * Decodes the Base64 argument and writes it to the characteristic. Invalid Base64 throws
     * inside the try, so it is reported as a "ble" error event. The outcome arrives as a
     * "ble_write" event.
     */
    @JavascriptInterface public void bleWrite(String service, String characteristic, String base64) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            return;
        }
        try {
            BluetoothGattCharacteristic c = chr(service, characteristic);
            if (c == null || gatt == null) throw new Exception("characteristic_not_found");
            c.setValue(android.util.Base64.decode(base64, android.util.Base64.DEFAULT));
            gatt.writeCharacteristic(c);
        } catch (Exception e) { event("ble", obj("error", String.valueOf(e.getMessage()))); }
    }

    /**
     * Turns notifications on or off in two steps. setCharacteristicNotification routes incoming
     * changes to this callback, and the descriptor write tells the peripheral to send them or
     * stop.
     */
    @JavascriptInterface public void bleSubscribe(String service, String characteristic, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            request("ble");
            return;
        }
        try {
            BluetoothGattCharacteristic c = chr(service, characteristic);
            if (c == null || gatt == null) throw new Exception("characteristic_not_found");
            gatt.setCharacteristicNotification(c, enabled);
            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor d = c.getDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // If the characteristic has no such descriptor, only the local registration changes
            // and no error is reported.
            if (d != null) {
                d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(d);
            }
        } catch (Exception e) { event("ble", obj("error", String.valueOf(e.getMessage()))); }
    }

    /**
     * Disconnects and releases the connection. gatt is cleared even if these calls throw, so a
     * later bleConnect starts fresh. No event is sent from here.
     */
    @JavascriptInterface public void bleDisconnect() {
        try {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception ignored) {}
        gatt = null;
    }

    /**
     * Delegates one-shot or repeating notifications to NativeNotifyReceiver, using the activity as
     * context. The key passed here is the same key that cancelNotification takes.
     */
    @JavascriptInterface public void scheduleNotification(String key, String title, String body, long atMs, long intervalMs) {
        NativeNotifyReceiver.schedule(activity, key, title, body, atMs, intervalMs);
    }
    @JavascriptInterface public void scheduleActionNotification(String key, String title, String body, long atMs, long intervalMs, String actionId, String actionLabel) {
        NativeNotifyReceiver.scheduleAction(activity, key, title, body, atMs, intervalMs, actionId, actionLabel);
    }
    @JavascriptInterface public void cancelNotification(String key) { NativeNotifyReceiver.cancel(activity, key); }

    /**
     * Builds a one-entry JSON object. If put throws, an empty object is returned instead, so
     * callers never have to handle JSONException.
     */
    private JSONObject obj(String k, Object v) {
        try { return new JSONObject().put(k, v); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Delivers an event to the page. Interface methods and platform callbacks may run off the UI
     * thread, so evaluateJavascript is always posted to it. The script calls the handler only if
     * window.nativeCapabilityEvent exists. The name is quoted as a string literal, and the
     * payload's JSON text is used as an object literal.
     */
    void event(String name, JSONObject payload) {
        activity.runOnUiThread(() -> web.evaluateJavascript("window.nativeCapabilityEvent&&nativeCapabilityEvent(" + JSONObject.quote(name) + "," + payload.toString() + ")", null));
    }
}
