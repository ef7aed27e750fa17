/*
 * Runs the app once from launch under Robolectric and prints what it sees instead of asserting:
 * the page it loads, its two JavaScript interfaces, the capabilities, a Health Connect steps read,
 * an update check, and the paths the backend served with the live bundle version.
 */
package com.eltetix.nutrition.coach;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Mass;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Backend;
import standin.HealthConnectFake;

/** The README's start: plays the phone, opening MainActivity from the launcher with the stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        // Serves the tables and files under stubs/data over HTTPS.
        Backend backend = new Backend(Path.of("stubs/data"));
        Instant now = Instant.now();
        // Published before the activity is built, so its Health Connect manager reaches these two
        // records: 4200 steps from three to two hours ago, and 72.5 kg from a day ago.
        HealthConnectFake.publish(
            new StepsRecord.Builder(new Metadata.Builder().build(), now.minus(3, ChronoUnit.HOURS), now.minus(2, ChronoUnit.HOURS), 4200).build(),
            new WeightRecord.Builder(new Metadata.Builder().build(), now.minus(1, ChronoUnit.DAYS), Mass.fromGrams(72500)).build());
        // The launcher intent for the package, as a home screen would send it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.eltetix.nutrition.coach");
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowWebView page = shadowOf(app.web);
        String url = page.getLastLoadedUrl();
        // The page body is fetched through the app's own WebViewClient, by asking it to intercept
        // the loaded URL.
        System.out.println("Page loaded: " + url + "\n" + new String(page.getWebViewClient().shouldInterceptRequest(app.web, url).getData().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("JavaScript interfaces: NativeCapability=" + page.getJavascriptInterface("NativeCapability").getClass().getSimpleName() + ", TWJApp=" + page.getJavascriptInterface("TWJApp").getClass().getSimpleName());
        NativeCapabilityBridge bridge = (NativeCapabilityBridge) page.getJavascriptInterface("NativeCapability");
        System.out.println("Capabilities: " + bridge.capabilities());
        // The main looper is idled so that the reply is evaluated into the page before it is read.
        bridge.healthRead("steps", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Health read: " + page.getLastEvaluatedJavascript());
        app.checkUpdate();
        // Polls for a toast up to 200 times 50 ms, ten seconds in all, idling the main looper each
        // turn so that a toast posted from the background check can appear.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("Update check: " + ShadowToast.getTextOfLatestToast());
        // Waits two more seconds for other background requests before the served paths and the
        // bundle version are printed; stopping the backend afterwards frees its port.
        Thread.sleep(2000);
        System.out.println("Backend requests: " + backend.served + "; live bundle version: " + LiveBundle.version(app));
        backend.stop();
    }
}
