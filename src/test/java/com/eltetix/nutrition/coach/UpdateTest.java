/*
 * Tests update checks, APK downloads, the update job and the live-bundle check against a local
 * HTTPS backend that is started before each test's activity. Tests change the backend's release
 * and bundle rows in place, so the next request sees the change, and they read the paths it
 * served. The download tests walk a check order backwards: every step breaks one more rule that is
 * checked earlier and expects that rule's refusal. Private LiveBundle state is reached by
 * reflection, to hold off or force its background check.
 */
package com.eltetix.nutrition.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

/** Updates and live bundles through the backend stand-in. */
public class UpdateTest extends AppCase {
    Backend backend;

    /** Sets when LiveBundle last checked: refreshAsync checks again only a minute after it. */
    static void liveCheckedAt(long time) throws Exception {
        Field last = LiveBundle.class.getDeclaredField("lastCheck");
        last.setAccessible(true);
        last.setLong(null, time);
    }

    @Before public void serve() throws Exception {
        // Set before start(), so launching the activity does not begin a live check.
        liveCheckedAt(Long.MAX_VALUE);
        backend = new Backend(Path.of("stubs/data"));
        start();
    }

    /**
     * Frees the port so that the next test's backend can bind it.
     */
    @After public void stop() { backend.stop(); }

    /**
     * The first row of each table; changing it changes what the backend answers next.
     */
    JSONObject release() throws Exception { return backend.tables.get("twj_nutrition_releases").getJSONObject(0); }
    JSONObject bundle() throws Exception { return backend.tables.get("twj_nutrition_coach_live_bundles").getJSONObject(0); }

    static void shows(String text) throws InterruptedException { waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /**
     * Gives null when the call succeeds, and otherwise the exception's message, which the tests
     * read as the name of the rule.
     */
    static String refusal(Callable<?> call) {
        try { call.call(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void checkUpdateSaysAvailableLatestOrFailed() throws Exception {
        // The release row's version 17 is newer than the app, but 16 is not, so the installed
        // version code is at least 16. A wrong key gets a 401 and a stopped backend gets no
        // answer, and both show the same failure.
        assertEquals("Update 1.1.0 is available. Tap Install update.", message(app::checkUpdate));
        release().put("version_code", 16);
        assertEquals("You have the latest published version.", message(app::checkUpdate));
        backend.key = "another key";
        assertEquals("Could not check updates. Please retry online.", message(app::checkUpdate));
        backend.stop();
        assertEquals("Could not check updates. Please retry online.", message(app::checkUpdate));
    }

    @Test public void installUpdateDownloadsAndIsRefusedAtTheSigner() throws Exception {
        // Without install permission, the first tap opens the unknown-sources settings.
        assertEquals("Allow updates from TWJ, return here and tap Install update.", message(app::installUpdate));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("Downloading and verifying update…", message(app::installUpdate));
        // Once installs are allowed, the APK is downloaded and then refused; the cached file is
        // deleted and no installer session is left behind.
        shows("Update could not be verified. Nothing was installed.");
        assertTrue(backend.served.contains("/files/coach-17.apk"));
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // At version 16, installing finds nothing newer.
        release().put("version_code", 16);
        app.installUpdate();
        shows("No newer published update.");
    }

    @Test public void downloadChecksEachRuleInTurn() throws Exception {
        // With no archive info registered for update.apk, the identity check refuses.
        assertEquals("identity", refusal(() -> Updater.download(app)));
        PackageInfo apk = new PackageInfo();
        apk.packageName = app.getPackageName();
        apk.setLongVersionCode(17);
        apk.applicationInfo = new ApplicationInfo();
        apk.signingInfo = new SigningInfo();
        // The right package at version 17 but with a foreign signature passes identity and stops
        // at the signature.
        shadowOf(apk.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "update.apk").getPath(), apk);
        assertEquals("signature", refusal(() -> Updater.download(app)));
        // A debuggable APK counts as an identity failure, so identity is checked before the
        // signature.
        apk.applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("identity", refusal(() -> Updater.download(app)));
        // From here each step breaks a rule that is checked earlier. A wrong hash is refused
        // before identity, and a redirect before the hash: the 302 was requested but not followed.
        // Plain HTTP is refused before any download, and a wrong signer row before everything
        // else.
        release().put("sha256", "0".repeat(64));
        assertEquals("hash", refusal(() -> Updater.download(app)));
        release().put("apk_url", "https://localhost:18443/moved/files/coach-17.apk");
        assertEquals("download", refusal(() -> Updater.download(app)));
        assertEquals("/moved/files/coach-17.apk", backend.served.get(backend.served.size() - 1));
        release().put("apk_url", "http://localhost:18443/files/coach-17.apk");
        assertEquals("HTTPS required", refusal(() -> Updater.download(app)));
        release().put("signer_sha256", "ab".repeat(32));
        assertEquals("signer", refusal(() -> Updater.download(app)));
        // No refusal leaves the file in the cache.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test public void updateJobNotifiesOncePerNewerVersion() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each run holds a version and the expected notification count: the first 17 notifies,
        // running again at 17 adds none, and 18 notifies again.
        for (int[] run : new int[][] {{17, 1}, {17, 0}, {18, 1}}) {
            release().put("version_code", run[0]);
            notifications.cancelAll();
            UpdateJob job = Robolectric.setupService(UpdateJob.class);
            ShadowJobService shadow = shadowOf(job);
            // Returning true means the work goes on in the background, so the test waits until the
            // job reports that it has finished.
            assertTrue(job.onStartJob(null));
            waitFor(shadow::getIsJobFinished);
            assertEquals(run[1], shadowOf(notifications).getAllNotifications().size());
        }
        assertEquals("TWJ update available", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Runs LiveBundle's check as refreshAsync does, and gives why it was refused. */
    String bundleRefusal() throws Exception {
        // checkAndInstall is private and static, hence the reflection and the null receiver. A
        // thrown exception arrives wrapped in InvocationTargetException, and its cause carries the
        // rule.
        Method check = LiveBundle.class.getDeclaredMethod("checkAndInstall", Context.class);
        check.setAccessible(true);
        try { return "installed: " + check.invoke(null, app); } catch (InvocationTargetException e) { return e.getCause().getMessage(); }
    }

    @Test public void liveBundleRefreshDownloadsAndIsRefusedAtTheSigner() throws Exception {
        // Clearing the last check time and pausing then resuming the activity lets refreshAsync
        // run. The wait ends once the zip was served and no thread is running LiveBundle code.
        liveCheckedAt(0);
        controller.pause().resume();
        waitFor(() -> backend.served.contains("/files/live-3.zip") && Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(LiveBundle.class.getName()))));
        // A direct run is refused with live_signer.der, and nothing was installed.
        assertEquals("live_signer.der", bundleRefusal());
        assertEquals(0, LiveBundle.version(app));
        assertFalse(new File(app.getFilesDir(), "twj-live/current").exists());
    }

    @Test public void liveBundleRules() throws Exception {
        // The same backwards order as for the APK: the signer row first, then the hash checked
        // before it, then HTTPS, then a redirect refused at the download.
        bundle().put("signer_sha256", "ab".repeat(32));
        assertEquals("signer-row", bundleRefusal());
        bundle().put("sha256", "0".repeat(64));
        assertEquals("hash", bundleRefusal());
        bundle().put("zip_url", "http://localhost:18443/files/live-3.zip");
        assertEquals("https", bundleRefusal());
        bundle().put("zip_url", "https://localhost:18443/moved/files/live-3.zip");
        assertEquals("download", bundleRefusal());
        // With version 3 already stored, the check returns false after only the table query, so
        // the version comparison comes before every URL rule.
        backend.served.clear();
        app.getSharedPreferences("twj-live-bundle", Context.MODE_PRIVATE).edit().putLong("version", 3).commit();
        assertEquals("installed: false", bundleRefusal());
        assertEquals(List.of("/rest/v1/twj_nutrition_coach_live_bundles"), backend.served);
    }
}
