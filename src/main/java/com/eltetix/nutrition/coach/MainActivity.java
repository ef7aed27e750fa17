/*
 * Hosts the web app in a WebView that loads HOME, answering requests under HOME from LiveBundle
 * or, for index.html alone, from the app's assets. The page reaches native code through two
 * JavaScript interfaces: NativeCapability, which is the bridge, and TWJApp, which is this
 * activity. Native results go back to the page as bridge events. The WebView starts invisible, and
 * the PrivacyLock callback is what shows it; onStop locks and onResume resumes the lock. Incoming
 * intents may carry a health-settings flag, a notification action or an installer status, while
 * update checks and downloads run on worker threads that report through toasts.
 */
package com.eltetix.nutrition.coach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.json.JSONObject;

/** The app's screen: the web app in a WebView, with the native bridge, the privacy lock and self-update. */
public class MainActivity extends Activity {
    /**
     * The base of the URLs the page loads. shouldInterceptRequest answers only URLs that start
     * with it; for any other URL it returns null and the WebView handles the request itself.
     */
    static final String HOME = "https://coach.local/";
    WebView web;
    NativeCapabilityBridge bridge;
    PrivacyLock lock;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Stays hidden until the callback given to PrivacyLock below runs, which is the only place
        // in this class that makes it visible.
        web.setVisibility(View.INVISIBLE);
        web.setWebViewClient(new WebViewClient() {
            // Serves the page's files from the installed live bundle, else the bundled page.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!url.startsWith(HOME)) return null;
                String path = Uri.parse(url).getPath().substring(1);
                InputStream in = LiveBundle.open(MainActivity.this, path);
                // Only index.html falls back to the assets. Any other path that the live bundle
                // lacks stays null and is left to the WebView, and a failing asset open ends the
                // same way.
                try { if (in == null && path.equals("index.html")) in = getAssets().open(path); } catch (Exception ignored) { }
                // JS and CSS get fixed MIME types, and other names use URLConnection's guess,
                // which can be null for an unknown extension.
                return in == null ? null : new WebResourceResponse(path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css" : URLConnection.guessContentTypeFromName(path), "utf-8", in);
            }
            // Runs after every load, including reloads, so a notification action that arrived
            // before the page could listen is delivered once the page is ready.
            @Override public void onPageFinished(WebView view, String url) { action(getIntent()); }
        });
        bridge = new NativeCapabilityBridge(this, web);
        web.addJavascriptInterface(bridge, "NativeCapability");
        web.addJavascriptInterface(this, "TWJApp");
        lock = new PrivacyLock(this, () -> web.setVisibility(View.VISIBLE));
        setContentView(web);
        // The load comes before the update job and the reminder are scheduled. The notification
        // action is not sent from onCreate but from onPageFinished, once the page exists to
        // receive it.
        web.loadUrl(HOME + "index.html");
        UpdateJob.schedule(this);
        ReminderReceiver.schedule(this);
        opened(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a later onPageFinished sees the new
        // extras too.
        setIntent(intent);
        // The package installer asks for the user's confirmation through its status intent.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        opened(intent);
        // Here the action is sent at once, without waiting for a page load.
        action(intent);
    }

    private void opened(Intent intent) { if (intent.getBooleanExtra("open_health_settings", false)) bridge.openHealthSettings(); }

    /** Sends a tapped notification action to the page, once. */
    private void action(Intent intent) {
        String key = intent.getStringExtra("notify_key");
        if (key == null) return;
        // Removing the extra before sending makes delivery one-shot: a later page load on the same
        // intent finds no key and returns early.
        intent.removeExtra("notify_key");
        // notify_action may be missing. JSONObject.put with a null value removes the key, so the
        // page would then receive only key.
        try { bridge.event("notification_action", new JSONObject().put("key", key).put("actionId", intent.getStringExtra("notify_action"))); } catch (Exception ignored) { }
    }

    @Override protected void onResume() {
        super.onResume();
        lock.resume();
        // Refreshes the live bundle in the background, and its callback reloads the page on the UI
        // thread, because WebView calls must be made there.
        LiveBundle.refreshAsync(this, () -> runOnUiThread(web::reload));
    }

    /**
     * Locking on stop rather than on pause is why a pause followed by a stop leaves the WebView
     * hidden.
     */
    @Override protected void onStop() { super.onStop(); lock.lock(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request code 91 goes to the lock's recovery step, with RESULT_OK counting as success;
        // other codes are ignored here.
        if (request == 91) lock.recoveryResult(result == RESULT_OK);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        try {
            JSONObject granted = new JSONObject();
            // Pairs each permission with its result by index, so POST_NOTIFICATIONS with
            // PERMISSION_GRANTED gives granted {POST_NOTIFICATIONS: true}. Empty arrays still send
            // an event, with an empty granted object.
            for (int i = 0; i < permissions.length; i++) granted.put(permissions[i], results[i] == PackageManager.PERMISSION_GRANTED);
            bridge.event("permissions", new JSONObject().put("requestCode", request).put("granted", granted));
        } catch (Exception ignored) { }
    }

    @Override public void onBackPressed() {
        // Back first moves through the page's own history, and the close dialog appears only when
        // the WebView cannot go back. Its negative button does nothing.
        if (web.canGoBack()) { web.goBack(); return; }
        new AlertDialog.Builder(this).setMessage(UiLocale.t(this, "close_app")).setPositiveButton(UiLocale.t(this, "close"), (d, w) -> finish()).setNegativeButton(UiLocale.t(this, "stay"), null).show();
    }

    /**
     * Can be called from the update threads, because the toast is posted to the UI thread.
     */
    void updateMessage(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }

    /**
     * JavaScript interface calls do not arrive on the UI thread, so the dialog is posted there.
     */
    @JavascriptInterface public void privacySettings() { runOnUiThread(lock::settings); }
    @JavascriptInterface public void setLanguage(String code) { UiLocale.set(this, code); }
    @JavascriptInterface public void widgetHelp() { updateMessage(UiLocale.t(this, "widget")); }

    /** Keeps the page's fasting state (JSON with title, startMs and detail) for the widget, and refreshes it. */
    @JavascriptInterface public void setFastState(String json) {
        // commit writes synchronously, so the next line reads the new JSON. A string that is not
        // JSON makes state return an empty object, and the widget then shows --:--.
        getSharedPreferences(FastSurface.PREF, MODE_PRIVATE).edit().putString("state", json).commit();
        FastSurface.widget(this, FastSurface.state(this));
    }

    @JavascriptInterface public void checkUpdate() {
        new Thread(() -> {
            // A null release means nothing newer; otherwise the message shows version_name,
            // falling back to version_code. Any exception shows check_fail.
            try { JSONObject release = Updater.check(this); updateMessage(release == null ? UiLocale.t(this, "latest") : String.format(UiLocale.t(this, "available"), release.optString("version_name", release.optString("version_code")))); }
            catch (Exception e) { updateMessage(UiLocale.t(this, "check_fail")); }
        }).start();
    }

    @JavascriptInterface public void installUpdate() {
        // Without permission to install unknown apps, the user is sent to that settings page and
        // nothing is downloaded, so installUpdate has to be called again afterwards.
        if (!getPackageManager().canRequestPackageInstalls()) {
            updateMessage(UiLocale.t(this, "allow"));
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            return;
        }
        updateMessage(UiLocale.t(this, "downloading"));
        new Thread(() -> {
            // A download that returns false shows none. True means update.apk is in the cache
            // directory, and install reads it from there. An exception from either step shows
            // verify_fail.
            try { if (Updater.download(this)) install(new File(getCacheDir(), "update.apk")); else updateMessage(UiLocale.t(this, "none")); }
            catch (Exception e) { updateMessage(UiLocale.t(this, "verify_fail")); }
        }).start();
    }

    /** Hands the verified APK to the package installer; its status comes back through onNewIntent. */
    private void install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // The declared size is the file's length, and fsync flushes the written bytes into the
            // session before the commit.
            try (OutputStream out = session.openWrite("update.apk", 0, apk.length())) { Files.copy(apk.toPath(), out); session.fsync(out); }
            // Status comes back through a mutable PendingIntent to MainActivity with request code
            // 92. It must be mutable so the installer can add its status extras, which onNewIntent
            // then reads.
            session.commit(PendingIntent.getActivity(this, 92, new Intent(this, MainActivity.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        }
    }
}
